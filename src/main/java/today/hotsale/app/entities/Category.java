package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A category header of the companies grid: its title and how many companies follow it.
 */
public class Category {
    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("count")
    @Expose
    private int count;

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

}
