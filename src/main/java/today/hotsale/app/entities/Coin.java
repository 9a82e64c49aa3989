package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the coin calls: status "good" or "fail", the user's coin balance (for the box: the
 * coins found in it), a description of a refusal, and the active lotteries of getmycoins.
 */
public class Coin {
    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("coin")
    @Expose
    private int coin;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("lotteries")
    @Expose
    private List<Lottery> lotteries = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public int getCoin() {
        return coin;
    }

    public String getDescription() {
        return description;
    }

    public List<Lottery> getLoterries() {
        return lotteries;
    }

    @Override
    public String toString() {
        return "Coin{" +
                "status='" + status + '\'' +
                ", coin=" + coin +
                ", description='" + description + '\'' +
                ", lotteries=" + lotteries +
                '}';
    }

}
