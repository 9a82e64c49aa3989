/*
 * Gson wrapper that reads the JSON array under "specialoffers" into a list of Specialoffer. The
 * list starts empty, so a reply without that key gives an empty list instead of null.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Specialoffers {
    @SerializedName("specialoffers")
    @Expose
    private List<Specialoffer> specialoffers = new ArrayList<Specialoffer>();

    public List<Specialoffer> getSpecialoffers() {
        return specialoffers;
    }

    public void setSpecialoffers(List<Specialoffer> specialoffers) {
        this.specialoffers = specialoffers;
    }

}
