package today.hotsale.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import today.hotsale.app.entities.Data;
import today.hotsale.app.entities.Sale;

/**
 * Turns a push message into a notification. The message's data holds "type" and "payload":
 * "sale" with the JSON of a Sale, "company" or "info" with the JSON of a Data (the same JSON
 * names as the server's answers). Other messages are ignored.
 */
public class PushService extends FirebaseMessagingService {

    private static final String LOG_TAG = "PushService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        String payload = data.get("payload");
        if (type == null || payload == null) return;

        Gson gson = new Gson();
        try {
            switch (type) {
                case "sale":
                    SaleNotification.notifySale(this, gson.fromJson(payload, Sale.class));
                    break;
                case "company":
                    SaleNotification.notifyCompany(this, gson.fromJson(payload, Data.class));
                    break;
                case "info":
                    SaleNotification.notifyInfo(this, gson.fromJson(payload, Data.class));
                    break;
                default:
                    Log.d(LOG_TAG, "unknown type " + type);
                    break;
            }
        } catch (JsonSyntaxException e) {
            Log.e(LOG_TAG, "bad payload", e);
        }
    }
}
