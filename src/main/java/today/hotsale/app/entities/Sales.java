package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper for the "sales" array (one page of a list). It starts empty, so a missing key
 * leaves an empty list.
 */
public class Sales {
    @SerializedName("sales")
    @Expose
    private List<Sale> sales = new ArrayList<>();

    public List<Sale> getSales() {
        return sales;
    }

}
