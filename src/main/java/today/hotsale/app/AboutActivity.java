/*
 * Shows a contact screen with a back toolbar, a button that opens FeedbackActivity and three image
 * buttons that each open a fixed web address. Those three buttons go through openLink, which hands
 * the address to one of three known social apps when one of them can open it. The toolbar arrow
 * and the system back key both end in onBackPressed, which plays the slide animation that reverses
 * the one used when opening feedback.
 */
package today.hotsale.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.List;

public class AboutActivity extends AppCompatActivity {

    private final static String VK_APP_PACKAGE_ID = "com.vkontakte.android";
    private final static String FACEBOOK_APP_PACKAGE_ID = "com.facebook.katana";
    private final static String OK_APP_PACKAGE_ID = "ru.ok.android";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        loadToolbar();
        //open feedback screen
        ((Button)findViewById(R.id.btnWrite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent contentIntent = new Intent(AboutActivity.this, FeedbackActivity.class);
                startActivity(contentIntent);

                // Must come after startActivity to take effect; the new screen slides in from the
                // right, the reverse of the transition in onBackPressed.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        //vk
        ((ImageButton)findViewById(R.id.vkBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(AboutActivity.this, "https://vk.com/shop.example");
            }
        });

        //ok
        ((ImageButton)findViewById(R.id.okBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(AboutActivity.this, "https://ok.ru/group/00000000000000");
            }
        });

        //facebook
        ((ImageButton)findViewById(R.id.fbBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(AboutActivity.this, "https://www.facebook.com/shop.example");
            }
        });
    }

    //load toolbar
    private void loadToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this,R.mipmap.ic_action_back));
        toolbar.setTitle(getString(R.string.drawer_item_contact));
        setSupportActionBar(toolbar);
        //click toolbar back button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the toolbar arrow down the same exit path as the system back key, so both
                // play the closing animation.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

        // Applied after finish so the closing screen slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Opens url with ACTION_VIEW and returns silently when no activity can handle it, which keeps
     * startActivity from throwing ActivityNotFoundException. Otherwise it pins the intent to the
     * first resolved handler whose package matches one of the three constants. For example, if a
     * browser and the FACEBOOK_APP_PACKAGE_ID app both resolve, the intent goes straight to that
     * app. With no match the intent stays implicit and the system picks the handler.
     */
    public static void openLink(Activity activity, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final PackageManager packageManager = activity.getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.isEmpty()) {
            return;
        }
        for (ResolveInfo resInfo : list) {
            if (resInfo.activityInfo != null && (VK_APP_PACKAGE_ID.equals(resInfo.activityInfo.packageName) || FACEBOOK_APP_PACKAGE_ID.equals(resInfo.activityInfo.packageName) || OK_APP_PACKAGE_ID.equals(resInfo.activityInfo.packageName))) {
                intent.setPackage(resInfo.activityInfo.packageName);
                break;
            }
        }
        activity.startActivity(intent);
    }
}
