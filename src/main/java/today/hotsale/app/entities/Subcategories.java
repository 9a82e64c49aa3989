package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper for the "subcategories" array. It starts empty, so a city without any gives an
 * empty list.
 */
public class Subcategories {
    @SerializedName("subcategories")
    @Expose
    private List<Subcategory> subcategories = new ArrayList<>();

    public List<Subcategory> getSubcategories() {
        return subcategories;
    }

}
