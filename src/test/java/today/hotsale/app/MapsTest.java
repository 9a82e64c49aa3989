/*
 * Opens the map screens and finds markers by scanning the map fragment's view tree for text views
 * whose text equals the company's title, waiting until the expected count appears. Clicking one
 * opens its info window, whose texts are collected from the same tree. The camera check gets the
 * GoogleMap through getMapAsync and reads its last camera target by reflection, expecting the
 * geo-IP latitude.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 8: a company's shops (MapsActivity) and an offer's shops (SpecialMapActivity) on the map. */
public class MapsTest extends AppTest {
    /** Where the stand-in's geo-IP table puts this machine (127.0.0.1, Moscow's centre). */
    private static final double GEO_IP_LATITUDE = 55.7558;

    /**
     * Company 1 has three shops, one of them outside Moscow, and all three become markers. The
     * second marker's window shows the company, region, address, phone, and hours after the
     * work-time label.
     */
    @Test
    public void aCompanysShopsAreMarkersWhoseInfoWindowShowsTheShop_theCameraOnTheGeoIpLocation() throws Exception {
        MapsActivity maps = start(MapsActivity.class, intent(MapsActivity.class, "1", null));
        List<TextView> markers = markers(maps, 3);   // all its shops, St Petersburg's too
        markers.get(1).performClick();
        View map = map(maps).getView();
        assertTrue(texts(map).containsAll(Arrays.asList("Модный квартал", "Москва и Московская обл., Москва",
                "г. Москва, пр. Мира, 33", maps.getString(R.string.sale_det_ac_work_time) + " 10:00 - 21:00", "+74950000102")));
        cameraOnTheGeoIpLocation(maps);
    }

    /**
     * The second of company 3's shops has no phone, so both the phone line and its label are GONE.
     * Company 6's only shop shows the round-the-clock text instead of hours. Company 999 has no
     * shops, so the screen shows no_shop_on_map.
     */
    @Test
    public void infoWindowsHideAnEmptyPhoneAndSayRoundTheClock_noShopsShowsAMessage() throws Exception {
        MapsActivity maps = start(MapsActivity.class, intent(MapsActivity.class, "3", null));
        markers(maps, 3).get(1).performClick();   // ул. Профсоюзная, 56 has no phone
        View map = map(maps).getView();
        assertTrue(texts(map).contains("г. Москва, ул. Профсоюзная, 56"));
        assertEquals(View.GONE, map.findViewById(R.id.phone).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.tel).getVisibility());

        MapsActivity cafe = start(MapsActivity.class, intent(MapsActivity.class, "6", null));
        markers(cafe, 1).get(0).performClick();
        assertTrue(texts(map(cafe).getView()).contains(cafe.getString(R.string.sale_det_ac_work_all_time)));

        MapsActivity none = start(MapsActivity.class, intent(MapsActivity.class, "999", null));
        idleUntil("the message", () -> shows(none, none.getString(R.string.no_shop_on_map)));
    }

    /**
     * Only the city is saved, with no sign-in. The offer loads once llCompat is visible, and its
     * map button starts SpecialMapActivity, whose intent carries the companyTitle that markers()
     * matches. With no window adapter, a clicked marker's default window repeats its title, so 3
     * markers plus the window give 4 matching views.
     */
    @Test
    public void anOffersShopsAreMarkersWithoutAnAccount() throws Exception {
        MainApp.getPreferences().strCityID = "4400";
        MainApp.getPreferences().savePreferences();
        SpecialofferActivity offer = start(SpecialofferActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SpecialofferActivity.class).putExtra("ID", 3));
        idleUntil("the offer", () -> offer.findViewById(R.id.llCompat).getVisibility() == View.VISIBLE);
        offer.findViewById(R.id.btnMap).performClick();
        SpecialMapActivity maps = follow(offer, SpecialMapActivity.class);
        List<TextView> markers = markers(maps, 3);
        assertEquals("ТехноМир", markers.get(0).getText().toString());
        markers.get(2).performClick();   // no window adapter: the marker's title
        assertEquals(4, titled(map(maps).getView(), "ТехноМир").size());
        cameraOnTheGeoIpLocation(maps);
    }

    /**
     * The title is picked by id: "3" and "6" get their own, and any other id, "1" or "999"
     * included, gets the first company's; specialofferId is added only when offerId is non-null.
     */
    private static Intent intent(Class<? extends Activity> type, String companyId, String offerId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("companyId", companyId)
                .putExtra("companyTitle", "3".equals(companyId) ? "ТехноМир" : "6".equals(companyId) ? "Вкусно рядом" : "Модный квартал");
        return offerId == null ? intent : intent.putExtra("specialofferId", offerId);
    }

    private static MapFragment map(Activity activity) {
        return (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
    }

    /** The marker rows, once there are that many. */
    private static List<TextView> markers(Activity activity, int count) {
        String title = activity.getIntent().getStringExtra("companyTitle");
        // The count must match exactly, so an extra view with the title, such as an open info
        // window, keeps it waiting.
        idleUntil(count + " markers", () -> titled(map(activity).getView(), title).size() == count);
        return titled(map(activity).getView(), title);
    }

    /**
     * Depth-first search that includes the view itself; a view matches only when its whole text
     * equals title.
     */
    private static List<TextView> titled(View view, String title) {
        List<TextView> out = new ArrayList<>();
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(titled(((ViewGroup) view).getChildAt(i), title));
        }
        return out;
    }

    /** The latitude the map's camera was last moved to (the stand-in keeps the last CameraUpdate). */
    private static double cameraLatitude(GoogleMap map) {
        // Reads GoogleMap's private camera field and then the target of the update held there; any
        // reflective failure becomes an AssertionError, so the test fails without a checked
        // exception.
        try {
            Field camera = GoogleMap.class.getDeclaredField("camera");
            camera.setAccessible(true);
            Object update = camera.get(map);
            Field target = update.getClass().getDeclaredField("target");
            target.setAccessible(true);
            return ((LatLng) target.get(update)).latitude;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void cameraOnTheGeoIpLocation(Activity activity) {
        // The one-element array carries the map out of the async callback; the latitude is
        // compared with ==, so the camera must sit exactly on GEO_IP_LATITUDE.
        GoogleMap[] map = new GoogleMap[1];
        map(activity).getMapAsync(m -> map[0] = m);
        idleUntil("the map", () -> map[0] != null);
        idleUntil("the camera on the geo-IP location", () -> cameraLatitude(map[0]) == GEO_IP_LATITUDE);
    }
}
