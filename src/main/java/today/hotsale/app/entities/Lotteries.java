package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper for the "lotteries" array (the archive). It starts empty.
 */
public class Lotteries {
    @SerializedName("lotteries")
    @Expose
    private List<Lottery> lotteries = new ArrayList<>();

    public List<Lottery> getLotteries() {
        return lotteries;
    }

}
