/*
 * Holds one address as Gson reads it from JSON. Every field, coordinates and times included, is
 * kept as the raw string the server sent; the class only exposes them through getters and does no
 * parsing or checks.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A shop of a company. coor_x is the latitude, coor_y the longitude; working times are "HH:mm:ss"
 * (00:00:00 to 00:00:00 or 23:59:00 means round the clock).
 */
public class Address {
    @SerializedName("address")
    @Expose
    private String address;

    @SerializedName("street")
    @Expose
    private String street;

    @SerializedName("city")
    @Expose
    private String city;

    @SerializedName("region")
    @Expose
    private String region;

    @SerializedName("phone")
    @Expose
    private String phone;

    /**
     * Read as a pair with workingTimeEnd; both strings must be parsed by the caller before they
     * can be compared.
     */
    @SerializedName("working_time_start")
    @Expose
    private String workingTimeStart;

    @SerializedName("working_time_end")
    @Expose
    private String workingTimeEnd;

    /**
     * Text, not a number, so a caller must parse it before using it as a coordinate and handle
     * null or malformed values.
     */
    @SerializedName("coor_x")
    @Expose
    private String coor_x;

    @SerializedName("coor_y")
    @Expose
    private String coor_y;

    @SerializedName("logo")
    @Expose
    private String logo;

    public String getAddress() {
        return address;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getPhone() {
        return phone;
    }

    public String getWorkingTimeStart() {
        return workingTimeStart;
    }

    public String getWorkingTimeEnd() {
        return workingTimeEnd;
    }

    public String getCoor_x() {
        return coor_x;
    }

    public String getCoor_y() {
        return coor_y;
    }

    public String getLogo() {
        return logo;
    }

}
