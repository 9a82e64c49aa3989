/*
 * Gson fills one sale from the server's JSON, each field from the key named in its
 * @SerializedName. Most fields are read-only. like, quantity and favStatus also have setters, and
 * these change only this in-memory object and send nothing to the server. toString prints every
 * field, including the addresses list through its elements' own toString.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One sale (discount) of a company, as the sale lists, the sale details, a favourite list and
 * the sale notification show it. like is 0 when the signed-in user has not liked it; quantity and
 * fav_status (1 = bought) exist only in a favourite list; addresses come only with the sale details.
 */
public class Sale {
    /**
     * The sale's own id is an int, while the company id below is a string, so compare them only
     * after converting one.
     */
    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("company_id")
    @Expose
    private String companyId;

    @SerializedName("company_title")
    @Expose
    private String companyTitle;

    @SerializedName("company_logo")
    @Expose
    private String companyLogo;

    @SerializedName("company_site")
    @Expose
    private String companySite;

    @SerializedName("company_phone")
    @Expose
    private String companyPhone;

    @SerializedName("short_description")
    @Expose
    private String shortDescription;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("date_start")
    @Expose
    private String dateStart;

    @SerializedName("date_end")
    @Expose
    private String dateEnd;

    @SerializedName("pic_normal")
    @Expose
    private String picNormal;

    @SerializedName("pic_big")
    @Expose
    private String picBig;

    /**
     * percent and both prices stay the server's strings, so any arithmetic or formatting needs
     * parsing first.
     */
    @SerializedName("percent")
    @Expose
    private String percent;

    @SerializedName("old_price")
    @Expose
    private String oldPrice;

    @SerializedName("new_price")
    @Expose
    private String newPrice;

    /**
     * Gson leaves 0 when the key is missing, so a sale without it reads as not liked.
     */
    @SerializedName("like")
    @Expose
    private int like;

    /**
     * Outside a favourite list these keys are absent, and quantity and favStatus both read 0.
     */
    @SerializedName("quantity")
    @Expose
    private int quantity;

    @SerializedName("fav_status")
    @Expose
    private int favStatus;

    @SerializedName("share_link")
    @Expose
    private String shareLink;

    /**
     * Starts as an empty list, so a sale fetched without its addresses gives an empty list rather
     * than null.
     */
    @SerializedName("addresses")
    @Expose
    private List<Address> addresses = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyTitle() {
        return companyTitle;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public String getCompanySite() {
        return companySite;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getDescription() {
        return description;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public String getPicNormal() {
        return picNormal;
    }

    public String getPicBig() {
        return picBig;
    }

    public String getPercent() {
        return percent;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public String getNewPrice() {
        return newPrice;
    }

    public int getLike() {
        return like;
    }

    /**
     * The value is stored as given; no check keeps it to 0 or 1.
     */
    public void setLike(int like) {
        this.like = like;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * The value is stored as given, with no range check.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getFavStatus() {
        return favStatus;
    }

    /**
     * Stored as given; 1 marks the sale as bought in the favourite list.
     */
    public void setFavStatus(int favStatus) {
        this.favStatus = favStatus;
    }

    public String getShareLink() {
        return shareLink;
    }

    /**
     * Returns the live list, not a copy, so changes to it change this sale.
     */
    public List<Address> getAddresses() {
        return addresses;
    }

    @Override
    public String toString() {
        // Strings print inside quotes and show as 'null' when unset; the addresses print through
        // List.toString.
        return "Sale{" +
                "id=" + id +
                ", companyId='" + companyId + '\'' +
                ", companyTitle='" + companyTitle + '\'' +
                ", companyLogo='" + companyLogo + '\'' +
                ", companySite='" + companySite + '\'' +
                ", companyPhone='" + companyPhone + '\'' +
                ", shortDescription='" + shortDescription + '\'' +
                ", description='" + description + '\'' +
                ", dateStart='" + dateStart + '\'' +
                ", dateEnd='" + dateEnd + '\'' +
                ", picNormal='" + picNormal + '\'' +
                ", picBig='" + picBig + '\'' +
                ", percent='" + percent + '\'' +
                ", oldPrice='" + oldPrice + '\'' +
                ", newPrice='" + newPrice + '\'' +
                ", like=" + like +
                ", quantity=" + quantity +
                ", favStatus=" + favStatus +
                ", shareLink='" + shareLink + '\'' +
                ", addresses=" + addresses +
                '}';
    }

}
