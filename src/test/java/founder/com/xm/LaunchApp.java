/*
 * Runs the app's start under Robolectric with the guide flag set and checks that WelcomeActivity
 * finishes by starting MainActivity. It then builds MainActivity from that intent and prints the
 * text its window shows. Only the handoff is asserted; the printed text is for a person reading
 * the output.
 */
package founder.com.xm;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import founder.com.xm.activity.MainActivity;
import founder.com.xm.activity.WelcomeActivity;
import founder.com.xm.util.UserManager;

import static org.junit.Assert.assertEquals;

/** The launch command: the app's start, WelcomeActivity to MainActivity, against the stub server. */
public class LaunchApp extends AppTestBase {
    @Test
    public void launch() {
        UserManager.setIsGuided(org.robolectric.RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> welcome.isFinishing());
        Intent next = nextStarted(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor(() -> true);
        System.out.println("=== MainActivity shows:");
        System.out.println(texts(main.get().getWindow().getDecorView()));
    }
}
