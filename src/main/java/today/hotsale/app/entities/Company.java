package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A company (shop) of the companies grid and of the favourite shops. favorite is 1 when the
 * signed-in user keeps it among the favourite shops; type 1 marks an internet shop.
 */
public class Company {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("logo")
    @Expose
    private String logo;

    @SerializedName("favorite")
    @Expose
    private int favorite;

    @SerializedName("type")
    @Expose
    private int type;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLogo() {
        return logo;
    }

    public int getFavorite() {
        return favorite;
    }

    public int getType() {
        return type;
    }

}
