package today.hotsale.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import today.hotsale.app.utils.Constants;

public class SplashActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    // The query result is not read here. Only the call itself runs before MainActivity starts,
    // and its cursor is closed at once.
    Cursor cursor = getContentResolver().query(Constants.REGIONS_URI, null, null, null, null);
    if (cursor != null) cursor.close();

    Intent openMain = new Intent(this, MainActivity.class);
    startActivity(openMain);
    finish();
  }
}
