/*
 * Gson wrapper that reads the JSON array under "openingweeks" into a list. The field starts as an
 * empty list, so a reply missing that key yields an empty list, not null.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Openingweeks {
    @SerializedName("openingweeks")
    @Expose
    private List<Openingweek> openingweeks = new ArrayList<  >();

    public List<Openingweek> getOpeningweeks() {
        return openingweeks;
    }

    public void setOpeningweeks(List<Openingweek> openingweeks) {
        this.openingweeks = openingweeks;
    }

}
