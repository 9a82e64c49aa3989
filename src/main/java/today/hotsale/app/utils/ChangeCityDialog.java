package today.hotsale.app.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import today.hotsale.app.MainApp;
import today.hotsale.app.R;
import today.hotsale.app.db.DBContenetProvider;

/**
 * Single-choice list of the cities in the local database, sorted by title, with the current city
 * checked. getSelectedIndex() gives the chosen city's _id rather than its place in the list, so
 * the caller can store it as the city id.
 */
public class ChangeCityDialog extends MaterialDialog {

    private final int[] cityIds;

    protected ChangeCityDialog(Builder builder) {
        super(builder);
        cityIds = builder.cityIds;
    }

    /**
     * The _id of the checked city, or -1 when none is checked.
     */
    @Override
    public int getSelectedIndex() {
        int index = super.getSelectedIndex();
        if (index < 0 || index >= cityIds.length) return -1;
        return cityIds[index];
    }

    public static class Builder extends MaterialDialog.Builder {

        private int[] cityIds;

        public Builder(Context context) {
            super(context);
            int currentCityId = getCurrentCityId(context);
            int selected = -1;

            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            Cursor cursor = context.getContentResolver().query(DBContenetProvider.CITIES_CONTENT_URI,
                    new String[]{"_id", "title"}, null, null, "title");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(0) == currentCityId) selected = ids.size();
                    ids.add(cursor.getInt(0));
                    titles.add(cursor.getString(1));
                }
                cursor.close();
            }
            cityIds = new int[ids.size()];
            for (int i = 0; i < cityIds.length; i++) {
                cityIds[i] = ids.get(i);
            }

            title(R.string.drawer_item_cities);
            items(titles);
            // Returning true keeps the choice; the caller reads it in onPositive.
            itemsCallbackSingleChoice(selected, (dialog, itemView, which, text) -> true);
            positiveText(android.R.string.ok);
            negativeText(android.R.string.cancel);
        }

        @Override
        public MaterialDialog build() {
            return new ChangeCityDialog(this);
        }

        /**
         * The city the app uses now: the account's with an account, else the saved one.
         */
        private static int getCurrentCityId(Context context) {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("today.hotsale.app");
            String cityId;
            if (accounts.length > 0) {
                cityId = accountManager.getUserData(accounts[0], "cityId");
            } else {
                MainApp.getPreferences().loadPreferences();
                cityId = MainApp.getPreferences().strCityID;
            }
            try {
                return Integer.parseInt(cityId);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
