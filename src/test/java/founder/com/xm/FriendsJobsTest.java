/*
 * Drives the book-friends, messages, points and recharge screens under Robolectric. Each test
 * starts from WelcomeActivity's auto-login and opens a screen through MainActivity's drawer.
 * startApp saves the account, runs WelcomeActivity until it finishes and builds MainActivity from
 * the intent it started. openFromDrawer then clicks a drawer item and builds the
 * KindsFragmentActivity that the intent names. Lists are read through waitForList, which polls
 * until the RecyclerView has an adapter and children, and pagerPage finds a ViewPager page by the
 * tag FragmentPagerAdapter gives it. Server data is changed with get, before or during a run.
 */
package founder.com.xm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.MainActivity;
import founder.com.xm.activity.OtherUCActivity;
import founder.com.xm.activity.WelcomeActivity;
import founder.com.xm.util.UserManager;
import pay.PayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book friends, square, nearby people, messages, points and recharge, from MainActivity's drawer. */
@Config(qualifiers = "h2000dp")
public class FriendsJobsTest extends AppTestBase {

    @Test
    public void friendsReviewsAndSquare() {
        // Once logged in, the friends screen opens on pager page 0, the friends' reviews.
        Activity page = openFromDrawer(startApp("13800000001", "123456"), R.id.friend);
        // 我的书友: reviews of the users I follow (夜读人 and 林间), not mine nor 青灯's
        RecyclerView friends = waitForList(pagerPage(page, 0), R.id.bookreviewlist);
        // Passing shown as the assertion message puts the whole list text in any failure report.
        String shown = texts(friends);
        assertTrue(shown, shown.contains("雨巷的味道写得真好，读完想去江南走走。"));
        assertTrue(shown, shown.contains("故事简单，但很温暖。"));
        assertTrue(shown, shown.contains("讲得清楚，孩子爱听。"));
        // These absence checks catch a friends list that falls back to showing every review.
        assertFalse(shown, shown.contains("适合和孩子一起读，插图很美。"));
        assertFalse(shown, shown.contains("让我想起小时候的夏天。"));
        // 广场: everybody's reviews
        page.findViewById(R.id.square).performClick();
        RecyclerView square = waitForList(pagerPage(page, 1), R.id.bookreviewlist);
        shown = texts(square);
        assertTrue(shown, shown.contains("适合和孩子一起读，插图很美。"));
        assertTrue(shown, shown.contains("让我想起小时候的夏天。"));
    }

    @Test
    public void friendsReviewsRefreshedToFewer() {
        // 夜读人 writes 20 more reviews: my friends' first page is full and ends in the load-more footer
        for (int i = 1; i <= 20; i++) {
            get("http://203.0.113.1/api_public/20.addrecord.php?loginName=reader@example.com&bookId=1001&content=r"
                    + i);
        }
        Activity page = openFromDrawer(startApp("13800000001", "123456"), R.id.friend);
        View friendsPage = pagerPage(page, 0);
        RecyclerView friends = waitForList(friendsPage, R.id.bookreviewlist);
        // 21 items are a full first page of 20 reviews plus the load-more footer row.
        waitFor(() -> friends.getAdapter().getItemCount() == 21);
        // I stop following 夜读人; a pull to refresh leaves 林间's two reviews, both shown, no footer
        get("http://203.0.113.1/api_public/19.modifyrelation.php?clickUser=13800000001&mainUser=reader@example.com");
        pull(friendsPage);
        // The wait only needs the count to drop below the full page; the content checks below pin
        // down what remains.
        waitFor(() -> friends.getAdapter().getItemCount() < 21);
        String shown = texts(friends);
        assertTrue(shown, shown.contains("故事简单，但很温暖。"));
        assertTrue(shown, shown.contains("讲得清楚，孩子爱听。"));
        // The footer shows R.string.loadmore, so its absence means no further page is offered.
        assertFalse(shown, shown.contains(page.getString(R.string.loadmore)));
    }

    @Test
    public void friendsPagesAfterTheViewIsRebuiltAndSquareOffline() {
        // With the three seeded reviews this makes the 23 counted below.
        for (int i = 0; i < 20; i++) {
            get("http://203.0.113.10/api_public/20.addrecord.php?mainType=1&loginName=lin@example.com&bookId=1001"
                    + "&star=4&cid=&type=comment&title=t&DeviceOS=android&content=note" + i);
        }
        Activity page = openFromDrawer(startApp("13800000001", "123456"), R.id.friend);
        RecyclerView friends = waitForList(pagerPage(page, 0), R.id.bookreviewlist);
        // 23 reviews: the first page of 20 and the footer; load more brings the other 3
        friends.scrollToPosition(20);
        waitFor(() -> friends.findViewHolderForAdapterPosition(20) != null);
        friends.findViewHolderForAdapterPosition(20).itemView.performClick();
        // The test has already asserted that load more brings the other 3.
        waitFor(() -> friends.getAdapter().getItemCount() == 24);
        // through 广场 to 附近: the friends page's view is dropped; coming back loads the first page again
        page.findViewById(R.id.square).performClick();
        page.findViewById(R.id.nearby).performClick();
        // Two tabs away from page 0, the old list's adapter is emptied, so the reference kept from
        // before sees 0 items.
        waitFor(() -> friends.getAdapter().getItemCount() == 0);
        page.findViewById(R.id.myfriends).performClick();
        RecyclerView again = waitForList(pagerPage(page, 0), R.id.bookreviewlist);
        // The fresh list holds only the first page again: 20 reviews and the footer, not the 24
        // loaded before.
        assertEquals(21, again.getAdapter().getItemCount());
        // 广场 pulled down offline: the spinner stops
        page.findViewById(R.id.square).performClick();
        View square = pagerPage(page, 1);
        waitForList(square, R.id.bookreviewlist);
        // The network goes only after the list has loaded, so the first load succeeds and only the
        // pull meets the offline path.
        offline();
        SwipeRefreshLayout squareRefresh = pull(square);
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(squareRefresh.isRefreshing());
    }

    @Test
    public void nearbyPeopleFromTheLoginScreensFix() {
        // The device is in Shanghai; the fix is recorded while the login screen is open.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2310);
        here.setLongitude(121.4740);
        here.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // The fix is set before the app starts, so any read of the GPS last known location finds
        // these coordinates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // No saved account, so the drawer's friends item leads to the login screen instead.
        MainActivity main = startApp(null, null);
        main.findViewById(R.id.friend).performClick();
        Intent loginIntent = nextStarted(main);
        assertEquals("LoginFragment", loginIntent.getStringExtra("fragment"));
        KindsFragmentActivity login = kinds(loginIntent);
        ((EditText) login.findViewById(R.id.et_account)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // Robolectric does not deliver the login activity's result by itself; this hands RESULT_OK
        // back to MainActivity.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);

        Activity page = openFromDrawer(main, R.id.friend);
        page.findViewById(R.id.nearby).performClick();
        RecyclerView grid = waitForList(page, R.id.bookfanslist);
        // Only 林间 lives near Shanghai; my own entry (I am there now too) is left out.
        assertEquals(texts(grid), "lin@example.com\n", texts(grid));
        // Tapping the first cell opens that user's page, with the account in the "name" extra.
        grid.getChildAt(0).performClick();
        Intent other = nextStarted(page);
        assertEquals(OtherUCActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("lin@example.com", other.getStringExtra("name"));
    }

    @Test
    public void messages() {
        Activity page = openFromDrawer(startApp("13800000001", "123456"), R.id.message);
        RecyclerView list = waitForList(page, R.id.list_message);
        String shown = texts(list);
        // The sender's name on its own line is a separate text from the message bodies checked
        // next.
        assertTrue(shown, shown.contains("青灯\n"));
        assertTrue(shown, shown.contains("青灯 想借阅你的《海风来信》"));
        assertTrue(shown, shown.contains("夜读人 关注了你"));
        assertEquals(3, list.getAdapter().getItemCount());
        // listing them marked them read on the server
        assertEquals(0, server.unreadMessages("13800000001"));
    }

    @Test
    public void messagesLeftWhileLoadingAndOffline() {
        MainActivity main = startApp("13800000001", "123456");
        // a slow network: the screen is closed while its request waits, then the request fails
        long done = requests().getCompletedTaskCount();
        CountDownLatch slow = new CountDownLatch(1);
        // Three tasks block on the latch and keep the request executor busy, so the message
        // screen's request waits behind them.
        for (int i = 0; i < 3; i++) {
            requests().execute(() -> {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        main.findViewById(R.id.message).performClick();
        // The message screen is built, paused, stopped and destroyed while its request is still
        // waiting.
        Robolectric.buildActivity(KindsFragmentActivity.class, nextStarted(main)).setup().pause().stop().destroy();
        // The server is stopped before the latch is released, so the waiting request fails after
        // its screen is gone.
        server.stop();
        slow.countDown();
        // Nothing may be running or queued, so no late callback can reach the next part of the
        // test.
        waitFor(() -> requests().getCompletedTaskCount() >= done + 4 && requests().getActiveCount() == 0
                && requests().getQueue().isEmpty());
        // pulled down offline: the spinner stops
        offline();
        Activity page = openFromDrawer(main, R.id.message);
        // Toasts from the failed request are cleared, so the check below sees only the pull's
        // toast.
        ShadowToast.reset();
        SwipeRefreshLayout pageRefresh = pull(page.getWindow().getDecorView());
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(pageRefresh.isRefreshing());
    }

    @Test
    public void points() {
        Activity page = openFromDrawer(startApp("13800000001", "123456"), R.id.point);
        RecyclerView list = waitForList(page, R.id.listView);
        String shown = texts(list);
        // 100 for registering, 10 for a purchase, 5 for a review; more than all four others
        assertTrue(shown, shown.startsWith("我的积分\n115\n您的积分已击败100%的书友\n"));
        // Each history row shows its amount, then its reason on the next line.
        assertTrue(shown, shown.contains("+5\n发表书评"));
        assertTrue(shown, shown.contains("+10\n购买书籍"));
        assertTrue(shown, shown.contains("+100\n注册奖励"));
    }

    @Test
    public void rechargeCoins() {
        Activity page = openFromDrawer(startApp("13800000001", "123456"), R.id.recharge);
        RecyclerView tiers = waitForList(page, R.id.recyclerView);
        // Starting balance; the payment's outcome comes from PayStandIn, not from a real payment.
        assertEquals("500.00", UserManager.currentUserInfo.getBalance());
        // This must be set before the click, because it decides the answer to the next payment.
        PayStandIn.setNextPaymentPaid(true);
        tiers.getChildAt(0).performClick();
        toast("支付成功");
        // The first tier adds 505.00 to the 500.00 starting balance.
        assertEquals("1005.00", UserManager.currentUserInfo.getBalance());
    }

    @Test
    public void nearbyRules() {
        // No fix ever recorded: the code's default place (central Beijing) is sent.
        Activity page = openFromDrawer(startApp("13800000001", "123456"), R.id.friend);
        page.findViewById(R.id.nearby).performClick();
        RecyclerView grid = waitForList(page, R.id.bookfanslist);
        String shown = texts(grid);
        assertTrue(shown, shown.contains("reader@example.com\n"));
        assertTrue(shown, shown.contains("13900000003\n"));
        // my own entry is in the server's answer but left out of the grid
        assertFalse(shown, shown.contains("13800000001"));
        // Two cells: the two users shown, with the logged-in user's own entry removed from the
        // answer.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void rechargeRules() {
        Activity page = openFromDrawer(startApp("13800000001", "123456"), R.id.recharge);
        RecyclerView tiers = waitForList(page, R.id.recyclerView);
        // an unpaid answer changes nothing
        tiers.getChildAt(4).performClick();
        toast("支付未完成");
        assertEquals("500.00", UserManager.currentUserInfo.getBalance());
        // each tier after a paid answer: coins plus the bonus
        String[] expected = {"1510.00", "3530.00", "6560.00", "11610.00"};
        for (int tier = 1; tier <= 4; tier++) {
            // Resetting lets toast() see this tier's toast and not the one before.
            ShadowToast.reset();
            PayStandIn.setNextPaymentPaid(true);
            tiers.getChildAt(tier).performClick();
            toast("支付成功");
            assertEquals(expected[tier - 1], UserManager.currentUserInfo.getBalance());
        }
    }

    /** The app's start; with an account, the saved login that WelcomeActivity's auto-login uses. */
    private MainActivity startApp(String account, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // This is set before WelcomeActivity is built; with it set, WelcomeActivity goes on to
        // MainActivity, as LaunchApp asserts.
        UserManager.setIsGuided(app, WelcomeActivity.class.getName());
        if (account != null) {
            UserManager.saveAccount(app, account);
            UserManager.savePassword(app, password);
        }
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // WelcomeActivity finishing means the intent for the next screen has been started.
        waitFor(welcome::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(welcome)).setup().get();
        // The condition is true at once; the call lets MainActivity's queued start-up work run
        // before returning.
        waitFor(() -> true);
        return main;
    }

    private static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is what the app reads as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Clicks a drawer item and starts the screen it asks for. */
    private Activity openFromDrawer(MainActivity main, int item) {
        main.findViewById(item).performClick();
        Intent intent = nextStarted(main);
        // Every drawer screen used here is hosted by KindsFragmentActivity, so any other target
        // fails at once.
        assertEquals(KindsFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return kinds(intent);
    }

    private RecyclerView waitForList(Activity page, int id) {
        return waitForList(page.getWindow().getDecorView(), id);
    }

    private RecyclerView waitForList(View root, int id) {
        waitFor(() -> {
            RecyclerView list = root.findViewById(id);
            // Requiring a laid-out child keeps an empty list from passing before its data arrives.
            return list != null && list.getAdapter() != null && list.getChildCount() > 0;
        });
        return root.findViewById(id);
    }

    /** The view of the book-friends pager's page at this position. */
    private View pagerPage(Activity page, int position) {
        // The book-friends fragment fills R.id.fragment_container, and its pager pages are child
        // fragments of it.
        Fragment friends = ((FragmentActivity) page).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A page exists only once the pager has created it, so the lookup is polled.
        waitFor(() -> friends.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position) != null);
        return friends.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }
}
