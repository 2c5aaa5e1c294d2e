package founder.com.xm.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import founder.com.xm.util.SystemExit;

/**
 * Base of MainActivity: a support activity (its pages are support fragments) that is put on the
 * list of open activities, as the other screens put themselves.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listed only after super.onCreate has run, so every subclass instance is listed once it
        // exists.
        SystemExit.addActivity(this);
    }
}
