package founder.com.xm;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.download.DownloadService;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.entities.UserInfo;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.FileSystem;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import pay.PayStandIn;
import rmkj.android.ggebook.reading.data.ReadingSetting;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Starts the stub server for each test and points the JVM's HTTP proxy at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() {
        // Port 0 takes a free port, so parallel JVMs do not collide.
        server = StubServer.start(0);
        // The app's plain HTTP requests, and URL.openStream here, go through this proxy, so the
        // stub answers whatever host a URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // A fresh user, so no login of an earlier test carries over.
        UserManager.currentUserInfo = new UserInfo();
        PayStandIn.setNextPaymentPaid(false);
        ReadingSetting.initNewInstance(RuntimeEnvironment.getApplication());
        // FileSystem and BitmapHelp keep the first application's objects for the whole JVM: each test gets its own
        ReflectionHelpers.setStaticField(FileSystem.class, "instance", null);
        ReflectionHelpers.setStaticField(BitmapHelp.class, "bitmapUtils", null);
        FileSystem.initNewInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // no download or callback of this test may reach the next one
        try {
            // A DbException fails the test rather than leaving downloads running.
            DownloadService.getDownloadManager(RuntimeEnvironment.getApplication()).stopAllDownload();
        } catch (DbException e) {
            throw new AssertionError(e);
        }
        // Runs the callbacks posted by the stop before the server goes away.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Logs in as the app does: the server's login answer through JsonParser.prepareLogin. */
    protected static void login(String account, String password) {
        // Account and password go into the query unencoded, so callers pass text already fit for a
        // URL.
        assertTrue(JsonParser.prepareLogin(get(Urls.loginUrl + "loginName=" + account + "&passWord=" + password
                + "&deviceID=test&deviceOS=android&lon=0&lat=0")));
    }

    /** login, then the password kept and the login saved, as the login screen does. */
    protected static void loginSaved(String account, String password) {
        login(account, password);
        // The password is set before saveLogin so the saved login holds it.
        UserManager.currentUserInfo.setUserPassWord(password);
        UserManager.saveLogin(RuntimeEnvironment.getApplication(), true);
    }

    /** GETs the URL (the proxy is the stub server). */
    protected static byte[] bytes(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** GETs the URL, the answer as UTF-8 text. */
    protected static String get(String url) {
        return new String(bytes(url), StandardCharsets.UTF_8);
    }

    /** Builds the KindsFragmentActivity the intent starts and runs the main looper. */
    protected static KindsFragmentActivity kinds(Intent intent) {
        KindsFragmentActivity a = Robolectric.buildActivity(KindsFragmentActivity.class, intent).setup().get();
        // The condition holds at once, so only waitFor's final idle runs: the tasks posted while
        // the activity was set up.
        waitFor(() -> true);
        return a;
    }

    /** The book the last activity started from this one (a reader of this class) was given. */
    protected static ShelfBook startedBook(Activity from, Class<?> reader) {
        Intent intent = nextStarted(from);
        assertNotNull(intent);
        assertEquals(reader.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra("activity_book_key");
    }

    /** Lets the drawer's slide run: under Robolectric it advances only through computeScroll. */
    protected static void settle(DrawerLayout drawer) {
        // 60 steps of 16 ms give about a second of looper time.
        for (int i = 0; i < 60; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /** Pulls a list down as a finger does: its spinner shows and its refresh listener runs. */
    protected static SwipeRefreshLayout pull(View list) {
        SwipeRefreshLayout sfl = (SwipeRefreshLayout) list.findViewById(R.id.swipeRefresh);
        // setRefreshing only shows the spinner and does not call the listener, so the listener is
        // taken from the field and called by hand.
        sfl.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(sfl, "mListener").onRefresh();
        waitFor(() -> true);
        return sfl;
    }

    /** A server that answers every request with this body; the app's requests go to it until the test ends. */
    protected static HttpServer answering(String body) throws IOException {
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        bad.start();
        // Only the port changes; proxyHost stays as startServer set it. The caller stops the
        // returned server.
        System.setProperty("http.proxyPort", String.valueOf(bad.getAddress().getPort()));
        return bad;
    }

    /** The threads that run xUtils' requests. */
    protected static ThreadPoolExecutor requests() {
        return ReflectionHelpers.getStaticField(HttpUtils.class, "EXECUTOR");
    }

    /** Waits until the latest toast shows exactly this text. */
    protected static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of that class in the tree, or null. */
    protected static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The first shown TextView in the tree whose text is exactly this, or null. */
    protected static TextView find(View v, String text) {
        // contentEquals compares a styled CharSequence by its characters.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, or fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            // Each round moves the looper clock 100 ms so delayed tasks run, and sleeps 10 ms of
            // real time so request threads can answer.
            looper.idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs the tasks posted by whatever made the condition true.
        looper.idle();
    }

    /** The next activity the given one started, or null. */
    public static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** All the texts a view tree shows, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so no blank lines appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
