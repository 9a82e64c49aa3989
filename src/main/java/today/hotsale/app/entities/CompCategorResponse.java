/*
 * Gson response wrapper that maps the JSON object under "companiescategories" into its one field.
 * The field stays null when the reply lacks that key.
 */
package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompCategorResponse {
    /**
     * Gson reads this key from the JSON, not the field name.
     */
    @SerializedName("companiescategories")
    @Expose
    private Companiescategories companiescategories;

    public Companiescategories getCompaniescategories() {
        return companiescategories;
    }

    public void setCompaniescategories(Companiescategories companiescategories) {
        this.companiescategories = companiescategories;
    }
}
