package today.hotsale.app.utils;

import android.net.Uri;

import today.hotsale.app.db.DBContenetProvider;

/**
 * Shared constants.
 */
public class Constants {

    /**
     * The regions table of the local database provider.
     */
    public static final Uri REGIONS_URI = DBContenetProvider.REGIONS_CONTENT_URI;
}
