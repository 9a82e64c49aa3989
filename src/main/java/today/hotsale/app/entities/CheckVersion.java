package today.hotsale.app.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of checkversion: the current version of the app and whether the sent one needs an update (1).
 */
public class CheckVersion {
    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("need_update")
    @Expose
    private int needUpdate;

    public String getVersion() {
        return version;
    }

    public int getNeedUpdate() {
        return needUpdate;
    }

}
