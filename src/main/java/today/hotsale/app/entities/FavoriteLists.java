package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper for the "favoritelists" array: the user's favourite lists. It starts empty.
 */
public class FavoriteLists {
    @SerializedName("favoritelists")
    @Expose
    private List<FavoriteList> favoriteLists = new ArrayList<>();

    public List<FavoriteList> getFavoriteLists() {
        return favoriteLists;
    }

}
