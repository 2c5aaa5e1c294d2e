/*
 * Robolectric tests that drive the start-up screens: WelcomeActivity's two-page guide and the
 * splash that follows it, the splash's automatic login from credentials stored through
 * UserManager, MainActivity's drawer entries gated behind login, and the back key's staged exit.
 * Each test builds its activities with Robolectric.buildActivity(...).setup() and inspects what
 * they started through shadows and helpers inherited from AppTestBase. The splash tests set
 * UserManager's guided flag before building WelcomeActivity so the guide is skipped. The user id
 * and nick they expect come from the login answer for the saved account.
 */
package founder.com.xm;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.MainActivity;
import founder.com.xm.activity.UserCenterActivity;
import founder.com.xm.activity.WelcomeActivity;
import founder.com.xm.util.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Guide pages, splash and auto-login, the drawer and its login gate, leaving the app. */
public class StartJobsTest extends AppTestBase {
    /**
     * Application context from Robolectric, used to write UserManager's stored flags and
     * credentials before an activity is built.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Simulates a fling: a DOWN at x=from and an UP at x=to 50 ms later, both at y=100, with no
     * MOVE events between, so the pager sees only the distance and the time. swipe(pager, 300,
     * 100) moves 200 px to the left; swipe(pager, 300, 260) moves only 40 px.
     */
    private static void swipe(ViewPager pager, float from, float to) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 100, 0));
    }

    @Test
    public void guidePagesOnFirstStart() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.guidepager);
        // Only two guide pages exist, so item 1 below is the last one.
        assertEquals(2, pager.getAdapter().getCount());
        swipe(pager, 300, 100); // first page: the guide goes on
        // Jumps to the last page without animation, so the swipes that follow test the gesture
        // that leaves the guide rather than ordinary paging.
        pager.setCurrentItem(1, false);
        swipe(pager, 300, 260); // too short
        // A 40 px swipe on the last page must leave the guide in place.
        assertNotNull(welcome.findViewById(R.id.guidepager));
        swipe(pager, 300, 100);
        // A 200 px leftward swipe on the last page removes the pager from the view tree, and the
        // splash text shows instead.
        assertNull(welcome.findViewById(R.id.guidepager));
        assertTrue(texts(welcome.getWindow().getDecorView()).contains("书香"));
        // Waits until the welcome activity finishes itself before reading the intent it started.
        waitFor(welcome::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

        // A second build sees the guided flag stored during the first run, so no guide pager is
        // inflated.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(again.findViewById(R.id.guidepager));
    }

    @Test
    public void splashLogsInWithSavedAccount() {
        // Marks the guide as already seen, so WelcomeActivity goes straight to the splash and logs
        // in with the saved account and password.
        UserManager.setIsGuided(app, WelcomeActivity.class.getName());
        UserManager.saveAccount(app, "13800000001");
        UserManager.savePassword(app, "123456");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(texts(welcome.getWindow().getDecorView()).contains("书香"));
        // The login completes while the splash is still up, which the check on the next line
        // confirms.
        waitFor(UserManager::isLogin);
        assertFalse(welcome.isFinishing()); // the splash stays 2 s
        waitFor(welcome::isFinishing);
        assertEquals("10001", UserManager.currentUserInfo.getUserId());
        assertEquals("墨香书客", UserManager.currentUserInfo.getUserNick());
        assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void splashThirdPartyAndFailedLogin() {
        UserManager.setIsGuided(app, WelcomeActivity.class.getName());
        // No account or password is saved, only a third-party token, login name, nick and icon
        // URL, so the splash takes the third-party path. The user id is checked only for being
        // non-empty.
        UserManager.setOtherToken(app, "qq-token-1");
        UserManager.setOtherLoginName(app, "qq_7788");
        UserManager.setOtherNick(app, "扣扣书友");
        UserManager.setOtherIconUrl(app, "http://q.example.com/7788.png");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(welcome::isFinishing);
        assertEquals("qq_7788", UserManager.currentUserInfo.getUserAccount());
        assertEquals("扣扣书友", UserManager.currentUserInfo.getUserNick());
        assertFalse(UserManager.currentUserInfo.getUserId().isEmpty());

        // a saved password the server refuses: silently not logged in, the main screen all the same
        UserManager.currentUserInfo.clean();
        // Clears the in-memory user and the stored logged-in flag, so the earlier third-party
        // session cannot hide the refused login.
        UserManager.saveLogin(app, false);
        UserManager.saveAccount(app, "13800000001");
        UserManager.savePassword(app, "999999");
        WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(next::isFinishing);
        assertFalse(UserManager.isLogin());
        // No toast at all: the failed login stays silent.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextStarted(next).getComponent().getClassName());
    }

    @Test
    public void drawerItemsAndLoginGate() {
        // With no one logged in, each of the eight drawer entries must start the login screen for
        // a result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.importlocalbtn).performClick(); // the shelf's menu button
        // Lets the drawer finish opening before its state is read.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Order matters: the same index picks the expected screen from the screens array below.
        int[] items = {R.id.img_head, R.id.recharge, R.id.buy, R.id.collect, R.id.friend, R.id.point,
                R.id.setting, R.id.message};
        ShadowActivity shadow = shadowOf(main);
        // Every entry is gated for a guest: the started intent carries REQUEST_LOGIN and names
        // LoginFragment.
        for (int id : items) {
            main.findViewById(id).performClick();
            ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
            assertEquals(MainActivity.REQUEST_LOGIN, login.requestCode);
            assertEquals("LoginFragment", login.intent.getStringExtra("fragment"));
        }
        // After the gated clicks the drawer ends up closed.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Logs in through the inherited helper; from here the same entries open their real
        // screens.
        login("13800000001", "123456");
        // Each entry is either "UserCenterActivity:index" (the head image gives index -1, buy 1,
        // collect 2) or a fragment name shown by KindsFragmentActivity. split(":") gives two parts
        // for the first form and one for the second.
        String[] screens = {"UserCenterActivity:-1", "RechargeFragment", "UserCenterActivity:1",
                "UserCenterActivity:2", "BookFriendsFragment", "PointFragment", "SettingFragment", "MessageFragment"};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            Intent in = started.intent;
            String[] s = screens[i].split(":");
            if (s.length == 2) {
                assertEquals(UserCenterActivity.class.getName(), in.getComponent().getClassName());
                assertEquals(Integer.parseInt(s[1]), in.getIntExtra("index", -1));
            } else {
                assertEquals(KindsFragmentActivity.class.getName(), in.getComponent().getClassName());
                assertEquals(s[0], in.getStringExtra("fragment"));
                // Among the KindsFragmentActivity screens, only the setting entry asks for a
                // result, with REQUEST_SETTING. The others expect request code -1, which is what a
                // plain start records.
                assertEquals(items[i] == R.id.setting ? MainActivity.REQUEST_SETTING : -1, started.requestCode);
            }
        }
        // After every screen has been visited, the user's message field reads "0".
        assertEquals("0", UserManager.currentUserInfo.getMessage());
    }

    @Test
    public void backLeavesTheAppOnSecondPress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.importlocalbtn).performClick();
        settle(drawer);
        // The first back only closes the open drawer and shows no toast. The second shows the exit
        // prompt and keeps the activity, and the third finishes it.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
