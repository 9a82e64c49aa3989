package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of a push message that is not a sale: a company's news ("company") or an information
 * message ("info"). Only one of the two is set.
 */
public class Data {
    @SerializedName("company")
    @Expose
    private Company company;

    @SerializedName("info")
    @Expose
    private Info info;

    public Company getCompany() {
        return company;
    }

    public Info getInfo() {
        return info;
    }

    /**
     * The company the message is about, with the text to show.
     */
    public static class Company {
        @SerializedName("company_id")
        @Expose
        private int companyId;

        @SerializedName("company_title")
        @Expose
        private String companyTitle;

        @SerializedName("company_logo")
        @Expose
        private String companyLogo;

        @SerializedName("text")
        @Expose
        private String text;

        public int getCompanyId() {
            return companyId;
        }

        public String getCompanyTitle() {
            return companyTitle;
        }

        public String getCompanyLogo() {
            return companyLogo;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * An information message: title and text.
     */
    public static class Info {
        @SerializedName("title")
        @Expose
        private String title;

        @SerializedName("text")
        @Expose
        private String text;

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }
    }
}
