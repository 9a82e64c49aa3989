/*
 * Gson fills the coordinates from the lat and lon keys. A key absent from the answer leaves 0.0,
 * which looks like a real coordinate.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the geo-IP look-up: the caller's location.
 */
public class GeoIp {
    @SerializedName("lat")
    @Expose
    private double lat;

    @SerializedName("lon")
    @Expose
    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

}
