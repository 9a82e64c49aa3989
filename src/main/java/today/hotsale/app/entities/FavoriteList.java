package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A favourite list of the user with the count of its sales and their total price.
 */
public class FavoriteList {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("sales_count")
    @Expose
    private int salesCount;

    @SerializedName("sales_price")
    @Expose
    private String salesPrice;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSalesCount() {
        return salesCount;
    }

    public String getSalesPrice() {
        return salesPrice;
    }

}
