/*
 * Lets the user open one of three boxes, at most once per cooldown whose end date is stored in
 * preferences. A tap on a box locks the screen, starts a pulsing fade on that box and sends a
 * checkBox request. The reply swaps the image to a full or empty box and stores a next-allowed
 * date two days ahead; a second later a dialog appears whose OK closes the screen. On start,
 * runTimer reads that stored date and, while it is still ahead, keeps the boxes locked and counts
 * down on screen. The isLock flag, shared by the timer, the click handler and the request
 * callbacks, is what blocks further taps.
 */
package today.hotsale.app;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

import today.hotsale.app.api.ApiService;
import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;
import today.hotsale.app.entities.Coin;

public class BoxCoinActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = "BoxCoinActivity";

    /**
     * True while the cooldown is running or a box request is in flight; onClick ignores taps while
     * it is set.
     */
    private boolean isLock = false;
    private ImageView img1, img2, img3;

    private TextView txtTimer;

    private CountDownTimer countDownTimer;

    /**
     * Shared format for writing and reading strBoxNextDate in createRequest and runTimer; changing
     * it makes previously stored dates unparseable.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private ApiService service;
    private Subscription checkCoinSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_coin);

        initViews();

        service = RestAPIBuilder.buildRetrofitService();

        runTimer();
    }

    private void runTimer() {

        MainApp.getPreferences().loadPreferences();
        Calendar calendar = Calendar.getInstance();
        Calendar calendarTimerEnd = Calendar.getInstance();
        try {
            // A missing or unparseable stored date throws here and is only logged below, so no
            // timer starts and the boxes stay unlocked.
            calendarTimerEnd.setTime(sdf.parse(MainApp.getPreferences().strBoxNextDate));

            if (calendar.before(calendarTimerEnd)) {

                isLock = true;

                // Milliseconds left until the stored date; the timer ticks every second and calls
                // onFinish when it reaches zero.
                long diff = calendarTimerEnd.getTimeInMillis() - calendar.getTimeInMillis();

                countDownTimer = new CountDownTimer(diff, 1000) {
                    public void onTick(long millisUntilFinished) {

                        long day = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

                        // Turns cumulative totals into day, hour, minute and second parts: for
                        // 90,061,000 ms the totals are 1 d, 25 h, 1501 min and 90061 s, giving
                        // hours 25-24=1, minutes 1501-60-1440=1 and seconds 90061-3600-86400-60=1.
                        hours = hours - day * 24;
                        minutes = minutes - hours * 60 - day * 24 * 60;
                        seconds = seconds - hours * 60 * 60 - day * 24 * 60 * 60 - minutes * 60;

                        txtTimer.setText(String.format(" Будет доступно через %d д %d ч %d мин %d сек", day, hours, minutes, seconds));

                    }

                    public void onFinish() {
                        txtTimer.setVisibility(View.INVISIBLE);
                        // Hides the countdown and lets taps through again once the cooldown ends.
                        isLock = false;
                    }
                };

                countDownTimer.start();

            }
        }catch (Exception e){
            Log.e(LOG_TAG,e.toString());
        }

    }

    private void initViews(){
        img1 = (ImageView) findViewById(R.id.img1);
        img1.setOnClickListener(this);

        img2 = (ImageView) findViewById(R.id.img2);
        img2.setOnClickListener(this);

        img3 = (ImageView) findViewById(R.id.img3);
        img3.setOnClickListener(this);

        txtTimer = (TextView)findViewById(R.id.txtTimer);
    }

    @Override
    public void onClick(View view) {

        if(isLock){
            return;
        }

        // Setting isLock before imgClick means any further tap during the request is dropped by
        // the check above.
        switch (view.getId()){
            case R.id.img1:
                isLock = true;
                imgClick(img1);
                break;
            case R.id.img2:
                isLock = true;
                imgClick(img2);
                break;
            case R.id.img3:
                isLock = true;
                imgClick(img3);
                break;
            default:
                // Stops the pulse on all three boxes for any other view that reaches this
                // listener.
                img1.animate().cancel();
                img2.animate().cancel();
                img3.animate().cancel();
                break;
        }


    }

    private void imgClick(ImageView ivBox){
        fadeOut(ivBox);
        // The pulse starts before the request so it shows activity until the reply or the error
        // handler cancels it.
        createRequest(ivBox);
    }

    private void createRequest(final ImageView imageView){

        HashMap<String,String> map = new HashMap<>();
        // Sends an empty parameter map; the reply's status and coin count are read in the success
        // callback below.
        Observable<Coin> req = service.checkBox(map);

        checkCoinSubscription = NetworkRequest.performAsyncRequest(req, (data) -> {

            //проверяем
            if(data.getStatus().equals("good")){
                // Only a status of "good" counts as a win and shows the coin count; any other
                // status shows the empty box with zero coins.
                setBoxImg(imageView,false,data.getCoin());
            }else{
                setBoxImg(imageView,true,0);
            }

            //ставим таймер до
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE,2); //+2 дня к текущей дате
            MainApp.getPreferences().loadPreferences();
            // Written after either outcome, so runTimer on the next visit locks the boxes for two
            // days from now; it must use the sdf format to be parsed back.
            MainApp.getPreferences().strBoxNextDate = sdf.format(calendar.getTime());
            MainApp.getPreferences().savePreferences();


        }, (e) -> {

            // On failure the pulse stops, the box returns to full opacity and isLock is cleared so
            // the user may tap again; no cooldown date is stored.
            imageView.animate().cancel();
            imageView.setAlpha(1f);

            isLock = false;

            //Show snackbar
            showSnackBar("Произошла ошибка.");
            Log.e(LOG_TAG, "ERROR >> ", e);
        });

    }

    /**
     * Cancels the pulse and restores full opacity before swapping in the result image, then waits
     * 1000 ms before showing the dialog. Either dialog's OK finishes the activity, so isLock stays
     * set for the rest of this screen's life.
     */
    private void setBoxImg(ImageView imageView, boolean isEmpty, int coins){
        if(isEmpty){
            imageView.animate().cancel();
            imageView.setAlpha(1f);
            imageView.setImageDrawable(ContextCompat.getDrawable(this,R.mipmap.box_empty));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        new MaterialDialog.Builder(BoxCoinActivity.this)
                                .content("К сожалению в этом сундучке пусто. В cледующий раз обязательно повезет ;)")
                                .positiveText("OK")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        finish();
                                    }
                                })
                                .show();
                    }catch (Exception ex){
                        // Any exception from building or showing the dialog is logged instead of
                        // crashing the screen.
                        Log.e(LOG_TAG,ex.toString());
                    }
                }
            }, 1000);
        }else{
            imageView.animate().cancel();
            imageView.setAlpha(1f);
            imageView.setImageDrawable(ContextCompat.getDrawable(this,R.mipmap.box_full));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        new MaterialDialog.Builder(BoxCoinActivity.this)
                                .title("Поздравляем!")
                                .content("В этом сундучке оказалось " + String.valueOf(coins) + " монет :)")
                                .positiveText("OK")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        finish();
                                    }
                                })
                                .show();
                    }catch (Exception ex){
                        Log.e(LOG_TAG,ex.toString());
                    }
                }
            }, 1000);
        }
    }

    private void fadeOut(final ImageView img) {
        // fadeOut and fadeIn call each other from onAnimationEnd, 300 ms each, making a pulse that
        // runs until cancel(). cancel() calls onAnimationEnd too, so a cancelled fade starts no other.
        img.animate().alpha(0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            // Set by onAnimationCancel, which runs before onAnimationEnd, so the end callback can
            // tell a cancel from a normal finish.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) fadeIn(img);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void fadeIn(final ImageView img) {
        // Restores alpha to 1 over 300 ms, the second half of each pulse cycle.
        img.animate().alpha(1f).setDuration(300).setListener(new Animator.AnimatorListener() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) fadeOut(img);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribes a pending checkBox request so its reply is no longer delivered to this
        // destroyed screen.
        if (checkCoinSubscription != null && !checkCoinSubscription.isUnsubscribed()) {
            checkCoinSubscription.unsubscribe();
        }

        if (countDownTimer != null) {
            // Stops the countdown so onTick no longer writes to the timer text of the destroyed
            // screen.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void showSnackBar(String msg) {
        // The empty click listener only gives the snackbar an Ok action, which dismisses it when
        // tapped.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_box_coin), msg, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // The message view is looked up by the design library's id so its text can be recoloured
        // white to match the action on the primary-colour background.
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

}
