package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper for the "addresses" array of a sale. It starts empty.
 */
public class Addresses {
    @SerializedName("addresses")
    @Expose
    private List<Address> addresses = new ArrayList<>();

    public List<Address> getAddresses() {
        return addresses;
    }

}
