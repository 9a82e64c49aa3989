/*
 * Displays one picture full screen from an address passed in the launching intent, with Picasso
 * showing a loading image until it arrives and a fallback image if it fails. The toolbar's back
 * arrow and the system back key both end the activity through onBackPressed, which also plays a
 * slide-out transition.
 */
package today.hotsale.app;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the picture at the "picBig" extra whole, under a toolbar titled by the "companyTitle"
 * extra.
 */
public class ViewImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_action_back));
        toolbar.setTitle(getIntent().getStringExtra("companyTitle"));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the arrow gets the same finish and slide
                // animation as the back key.
                onBackPressed();
            }
        });

        Picasso.with(this)
                .load(getIntent().getStringExtra("picBig"))
                .error(R.mipmap.no_image)
                .placeholder(R.mipmap.loading)
                .into((ImageView) findViewById(R.id.viewImage));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Called right after finish() so these two animations replace the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
