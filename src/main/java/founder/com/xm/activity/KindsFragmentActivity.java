package founder.com.xm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import founder.com.xm.R;

/**
 * Shows one fragment at a time: first the one the intent's "fragment" extra names (a simple class
 * name in founder.com.xm.fragment), then the ones pushed with switchContent, which back pops.
 */
public class KindsFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kinds_fragment);
        String name = getIntent().getStringExtra("fragment");
        // The profile screen saves by itself and never sets a result, while UserCenterActivity
        // refreshes the avatar and nick only on RESULT_OK: leaving it always answers RESULT_OK.
        if ("UserDataFragment".equals(name)) {
            setResult(RESULT_OK);
        }
        // Only on a first start. After a restart the fragment manager restores the shown fragments
        // itself, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            // A missing or unknown extra names no class, so instantiate throws and the screen
            // never opens.
            Fragment fragment = Fragment.instantiate(this, "founder.com.xm.fragment." + name);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * Shows the fragment over the current one, which is kept (hidden) on the back stack.
     */
    public void switchContent(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment current = fm.findFragmentById(R.id.fragment_container);
        if (current != null) {
            transaction.hide(current);
        }
        transaction.add(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        // Allows state loss so a switch after onSaveInstanceState does not throw; such a switch
        // may be missing after a restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Pops one pushed fragment; the first fragment is never on the back stack, so with none
        // pushed the activity closes.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fragment's own request (index in the high bits) was handed to it by super; the
        // activity's own requests (photo album, camera, reader) go to the fragment on top.
        if ((requestCode >> 16) == 0) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (current != null) {
                current.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
