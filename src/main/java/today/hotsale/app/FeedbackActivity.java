/*
 * Sends a feedback message and the user's email to the server. onCreate loads Preferences and
 * fills the email field from them, and the send button calls send. send refuses a blank message,
 * then posts the email and the message. When the answer's status is "good" it shows a thanks toast
 * and closes; any other status, or a failed request, shows an error bar and keeps the text for
 * another try. onDestroy releases the request's subscription.
 */
package today.hotsale.app;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;

import today.hotsale.app.api.NetworkRequest;
import today.hotsale.app.api.RestAPIBuilder;

/**
 * Sends the user's message (and email, filled from Preferences when known) through
 * ApiService.feedback. The answer "good" thanks the user and closes the screen.
 */
public class FeedbackActivity extends AppCompatActivity {

    private static final String LOG_TAG = "FeedbackActivity";

    private EditText edtEmail;
    private EditText edtMessage;
    private Subscription feedbackSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_action_back));
        toolbar.setTitle(getString(R.string.feedback_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        edtEmail = (EditText) findViewById(R.id.edtFeedbackEmail);
        edtMessage = (EditText) findViewById(R.id.edtFeedbackMessage);

        // loadPreferences runs first so that strEmail reflects what is stored now.
        MainApp.getPreferences().loadPreferences();
        edtEmail.setText(MainApp.getPreferences().strEmail);

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    private void send() {
        // Trimmed, so a message of only spaces counts as empty and nothing is sent.
        String message = edtMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            showSnackBar(getString(R.string.feedback_empty));
            return;
        }

        Map<String, String> map = new HashMap<>();
        // The email is not checked: an empty field is sent as an empty string.
        map.put("email", edtEmail.getText().toString().trim());
        map.put("message", message);

        feedbackSubscription = NetworkRequest.performAsyncRequest(RestAPIBuilder.buildRetrofitService().feedback(map),
                (result) -> {
                    // Comparing from the literal makes a null status count as failure instead of
                    // throwing.
                    if ("good".equals(result.getResponse().getStatus())) {
                        // The toast stays on screen after finish closes the activity, so the
                        // thanks is still seen.
                        Toast.makeText(this, getString(R.string.feedback_thanks), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        showSnackBar(getString(R.string.feedback_error));
                    }
                }, (error) -> {
                    showSnackBar(getString(R.string.feedback_error));
                    Log.e(LOG_TAG, "ERROR >> ", error);
                });
    }

    private void showSnackBar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.feedbackCoordinatorLayout), message, Snackbar.LENGTH_SHORT)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a request still running is stopped, so no callback runs on a destroyed screen.
        if (feedbackSubscription != null && !feedbackSubscription.isUnsubscribed()) {
            feedbackSubscription.unsubscribe();
        }
    }
}
