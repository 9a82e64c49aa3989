package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The companies of a city in category order, and the categories with the count of their
 * companies, so that the grid can put a header before each category's first company.
 */
public class Companiescategories {
    @SerializedName("categories")
    @Expose
    private List<Category> categories = new ArrayList<>();

    @SerializedName("companies")
    @Expose
    private List<Company> companies = new ArrayList<>();

    public List<Category> getCategories() {
        return categories;
    }

    public List<Company> getCompanies() {
        return companies;
    }

}
