/*
 * Gson wrapper that reads the JSON array under "expertadvices" into a list. The list starts empty,
 * so a reply without the key leaves an empty list rather than null.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Expertadvices {
    @SerializedName("expertadvices")
    @Expose
    private List<Expertadvice> expertadvices = new ArrayList<>();

    public List<Expertadvice> getExpertadvices() {
        return expertadvices;
    }

    public void setExpertadvices(List<Expertadvice> expertadvices) {
        this.expertadvices = expertadvices;
    }
}
