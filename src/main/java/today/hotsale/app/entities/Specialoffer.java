/*
 * Gson reads one special offer from the server's JSON, and every field has only a getter. The ids
 * are strings, and the addresses list starts empty, so an offer fetched without addresses gives an
 * empty list rather than null.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A special (personal) offer of a company. code, barcode, phone and site may be null; addresses
 * come only with one offer.
 */
public class Specialoffer {
    /**
     * The id is a string here, unlike the int id of Sale.
     */
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("company_id")
    @Expose
    private String companyId;

    @SerializedName("company_title")
    @Expose
    private String companyTitle;

    @SerializedName("pic_normal")
    @Expose
    private String picNormal;

    @SerializedName("description")
    @Expose
    private String description;

    /**
     * Null when the server omits it or sends null, so check it before use.
     */
    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("barcode")
    @Expose
    private String barcode;

    /**
     * phone and site follow the same rule: either can be null.
     */
    @SerializedName("phone")
    @Expose
    private String phone;

    @SerializedName("site")
    @Expose
    private String site;

    @SerializedName("addresses")
    @Expose
    private List<Address> addresses = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyTitle() {
        return companyTitle;
    }

    public String getPicNormal() {
        return picNormal;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getPhone() {
        return phone;
    }

    public String getSite() {
        return site;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

}
