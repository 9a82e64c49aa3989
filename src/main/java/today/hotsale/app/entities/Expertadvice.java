/*
 * Holds one expert advice as Gson reads it from the server's JSON, each field filled from the key
 * named in its @SerializedName. Only getters are offered, so the values stay as they were
 * received.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One expert advice: the list shows title, description, date, views and picture; the
 * view screen shows the whole text.
 */
public class Expertadvice {
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("text")
    @Expose
    private String text;

    /**
     * The creation date stays the server's string and is neither parsed nor formatted here.
     */
    @SerializedName("created")
    @Expose
    private String created;

    /**
     * A missing views key leaves 0.
     */
    @SerializedName("views")
    @Expose
    private int views;

    @SerializedName("image")
    @Expose
    private String image;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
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

    public String getImage() {
        return image;
    }

}
