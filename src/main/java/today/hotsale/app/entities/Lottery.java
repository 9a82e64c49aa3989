/*
 * Gson reads each lottery from the server's JSON into these read-only fields. Lists of them arrive
 * inside the Lotteries and Coin answers, and toString prints every field, nulls included, as
 * Lottery{...}.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A lottery that costs coins to enter. registered is true when the signed-in user has entered it.
 */
public class Lottery {
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("description")
    @Expose
    private String description;

    /**
     * The draw date stays the server's string and is not parsed.
     */
    @SerializedName("date_of_draw")
    @Expose
    private String dateOfDraw;

    /**
     * Cost arrives as a string, so comparing it with a coin balance means parsing it first.
     */
    @SerializedName("cost")
    @Expose
    private String cost;

    /**
     * The participant count is also kept as the server's string, not as an int.
     */
    @SerializedName("participants_count")
    @Expose
    private String participantsCount;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("vk_link")
    @Expose
    private String vkLink;

    /**
     * This is a JSON boolean. When the key is absent, Gson leaves false, so the lottery reads as
     * not entered.
     */
    @SerializedName("registered")
    @Expose
    private boolean registered;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDateOfDraw() {
        return dateOfDraw;
    }

    public String getCost() {
        return cost;
    }

    public String getParticipantsCount() {
        return participantsCount;
    }

    public String getImage() {
        return image;
    }

    public String getVkLink() {
        return vkLink;
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public String toString() {
        return "Lottery{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", dateOfDraw='" + dateOfDraw + '\'' +
                ", cost='" + cost + '\'' +
                ", participantsCount='" + participantsCount + '\'' +
                ", image='" + image + '\'' +
                ", vkLink='" + vkLink + '\'' +
                ", registered=" + registered +
                '}';
    }

}
