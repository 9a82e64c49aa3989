/*
 * Shows one expert advice item. onCreate reads the "id" and "title" extras, wires the toolbar and
 * views, then loadExpertAdvice requests that item through NetworkRequest and the Retrofit service.
 * While the request runs, showLoadingView hides the image and the three cards behind a progress
 * bar. A non-null reply goes to setViewsData, which fills the image, title, text, date and view
 * count before the content is revealed. The subscription is kept in a field so onDestroy can
 * cancel a reply still pending.
 */
package today.hotsale.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Expertadvice;
import today.hotsale.app.utils.Utils;

public class ExpertAdviceViewActivity extends AppCompatActivity {

    private static final String LOG_TAG = "ExpertAdviceViewActivity";
    private Account[] accounts;
    private AccountManager mAccountManager;
    private ProgressBar progressBar;
    private ImageView imageView;
    private CardView cardView1,cardView2,cardView3;
    private TextView txtTitle,txtText,txtDate,txtView;

    private Subscription getExpertAdviceSubscription;
    private ApiService service;

    /**
     * Item id sent as the "id" request option; onCreate overwrites this default with the extra
     * that ExpertAdvicesActivity fills from the tapped row.
     */
    private String id = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_advice_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_action_back));
        // The title comes from the list screen's extra, so the toolbar shows it before the reply
        // arrives.
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        // The toolbar arrow goes through onBackPressed, so it gets the same finish and slide-out
        // animation as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        imageView = (ImageView) this.findViewById(R.id.image);
        cardView1 = (CardView) this.findViewById(R.id.cardView1);
        cardView2 = (CardView) this.findViewById(R.id.cardView2);
        cardView3 = (CardView) this.findViewById(R.id.cardView3);
        txtTitle = (TextView) this.findViewById(R.id.txtTitle);
        txtText = (TextView) this.findViewById(R.id.txtText);
        txtDate = (TextView) this.findViewById(R.id.txtDate);
        txtView = (TextView) this.findViewById(R.id.txtViews);

        mAccountManager = AccountManager.get(ExpertAdviceViewActivity.this);
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");

        service = RestAPIBuilder.buildRetrofitService();
        int count = accounts.length;

        // Must be set before loadExpertAdvice runs, because the request reads this field when it
        // builds its options.
        id = getIntent().getStringExtra("id");

        loadExpertAdvice();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Iconics process the views this activity inflates.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    /**
     * Starts in the loading state, then hands the Retrofit observable to NetworkRequest with one
     * callback for the item and one for failures; the returned subscription is stored for
     * onDestroy.
     */
    private void loadExpertAdvice(){
        showLoadingView(true);

        Map<String, String> options = new HashMap<>();
        options.put("id", id);

        getExpertAdviceSubscription = NetworkRequest.performAsyncRequest(service.getExpertadviceWithout(options),
                new Action1<Expertadvice>() {
                    @Override
                    public void call(Expertadvice expertadvice) {
                        // A null item skips both setViewsData and showLoadingView(false), so the
                        // image and cards stay invisible and only the progress bar is hidden
                        // below.
                        if(expertadvice != null){
                            setViewsData( expertadvice );
                            showLoadingView(false);
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the content views are left invisible; the user sees only the
                        // error snackbar.
                        showSnackBar(getString(R.string.sales_fr_error));
                        Log.e(LOG_TAG, "ERROR>>", throwable);
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );
    }

    /**
     * INVISIBLE keeps the hidden views' space in the layout, so revealing them does not shift the
     * screen, while GONE drops the finished progress bar from the layout.
     */
    private void showLoadingView(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            cardView1.setVisibility(View.INVISIBLE);
            cardView2.setVisibility(View.INVISIBLE);
            cardView3.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            cardView1.setVisibility(View.VISIBLE);
            cardView2.setVisibility(View.VISIBLE);
            cardView3.setVisibility(View.VISIBLE);
        }
    }

    private void setViewsData( Expertadvice expertadvice ) {
        // Any exception thrown while starting the image load is only logged, so the text fields
        // below are still filled.
        try {
            Picasso.with(this)
                    .load(expertadvice.getImage())
                    .error(R.mipmap.no_image)
                    .placeholder(R.mipmap.loading)
                    .into(imageView);
        }catch (Exception e){Log.d(LOG_TAG,e.toString());}

        txtTitle.setText(expertadvice.getTitle());
        txtText.setText(expertadvice.getText());

        // Produces a two-digit day and month and a four-digit year separated by dots, using the
        // app's own date symbols.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Utils.myDateFormatSymbols);
        String dateString = formatter.format(Utils.convertToDate(expertadvice.getCreated()));
        txtDate.setText(dateString);

        // The view count is an int, so it is converted to text before it is set.
        txtView.setText(Integer.toString(expertadvice.getViews()));
    }

    /**
     * Anchored on the coordinator layout; the Ok action has an empty listener, so tapping it only
     * dismisses the snackbar.
     */
    private void showSnackBar(String text) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarCoordinatorLayout), text, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition override has to follow finish so the closing screen slides out to the
        // right.
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a late reply from touching this activity's views after it is
        // destroyed.
        if (getExpertAdviceSubscription != null && !getExpertAdviceSubscription.isUnsubscribed()) {
            getExpertAdviceSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account list is read again each time the activity returns to the foreground.
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");
    }
}
