/*
 * Holds one opening week as Gson reads it from JSON, with only getters offered. A string field
 * stays null and an int stays 0 when its key is missing.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One opening week (a new shop's opening offers).
 */
public class Openingweek {
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("text")
    @Expose
    private String text;

    /**
     * The creation date is kept as the server's string and is not parsed.
     */
    @SerializedName("created")
    @Expose
    private String created;

    /**
     * Views read 0 when the key is absent.
     */
    @SerializedName("views")
    @Expose
    private int views;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getCreated() {
        return created;
    }

    public int getViews() {
        return views;
    }

}
