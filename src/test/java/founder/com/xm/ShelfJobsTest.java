/*
 * Exercises MainActivity's shelf page under Robolectric: syncing a user's books, grid and list
 * modes, the recently-read strip, downloads with pause and resume, deleting, search and per-user
 * rules. openShelf builds MainActivity and waits for a given title to show. restart tears that
 * activity down and calls openShelf again, so state that must outlive a screen lives in
 * preferences, the DbUtils database or the download manager. cell scrolls the grid until a title
 * is shown and returns its parent view, which tests click, long-press or drag. wifi() sets a
 * connected Wi-Fi network; without it, the shelf asks before downloading.
 */
package founder.com.xm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.http.HttpHandler.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.MainActivity;
import founder.com.xm.download.DownloadService;
import founder.com.xm.entities.DownloadInfo;
import founder.com.xm.entities.IndexBook;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.UserManager;
import rmkj.android.ggebook.reading.activity.EpubReadingActivity;
import rmkj.android.ggebook.reading.activity.TxtReadingActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bookshelf jobs from MainActivity's shelf page (page 0) against the stub server. */
public class ShelfJobsTest extends AppTestBase {

    /**
     * Base of the stub server's API, used to query and change server state directly.
     */
    private static final String API = "http://203.0.113.1/api_public/";

    /**
     * Current run's controller, activity and grid; openShelf replaces all three, so views from
     * before a restart must not be reused.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GridView grid;

    @Test
    public void shelfSyncsTheUsersBooksInGridAndList() {
        login("13800000001", "123456");
        openShelf("海风来信");
        String shown = texts(grid);
        for (String name : new String[]{"雨巷旧事", "山居笔记", "江湖夜雨", "长街灯火", "海风来信"}) {
            assertTrue(name, shown.contains(name));
        }
        assertFalse(shown.contains("星图与少年"));
        // Three columns means grid mode.
        assertEquals(3, grid.getNumColumns());
        // the red dot of a book with new chapters (grid only)
        assertEquals(View.VISIBLE, cell("长街灯火").findViewById(R.id.red_tip).getVisibility());
        assertEquals(View.GONE, cell("雨巷旧事").findViewById(R.id.red_tip).getVisibility());

        // button1_gol switches between grid and list; list rows also show the author, so an author
        // name appearing marks the switch.
        main.findViewById(R.id.button1_gol).performClick();
        waitFor(() -> texts(grid).contains("沈青"));
        assertEquals(1, grid.getNumColumns());
        // The mode is kept in the shelfmode preference: false for list, true for grid.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("shelfmode", true));

        // After a restart, list mode is read back from that preference.
        restart("雨巷旧事");
        assertEquals(1, grid.getNumColumns());
        assertTrue(texts(grid).contains("周远山"));
        main.findViewById(R.id.button1_gol).performClick();
        waitFor(() -> !texts(grid).contains("周远山"));
        assertEquals(3, grid.getNumColumns());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("shelfmode", false));
    }

    @Test
    public void recentlyReadStrip() {
        wifi();
        login("13800000001", "123456");
        openShelf("山居笔记");
        assertTrue(texts(grid).contains("暂无最近阅读"));
        download("山居笔记", "1002");
        download("雨巷旧事", "1001");
        cell("山居笔记").performClick();
        // One second apart, so the two reads get different read times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cell("雨巷旧事").performClick();
        // Each tap started a reader; both intents are taken off, so later nextStarted calls see
        // only new ones.
        nextStarted(main);
        nextStarted(main);

        restart("山居笔记");
        assertFalse(texts(grid).contains("暂无最近阅读"));
        // lastread4 holds the book read last and lastread3 the one before; lastread2 stays empty,
        // so its performClick returns false.
        ImageView last = (ImageView) main.findViewById(R.id.lastread4);
        waitFor(() -> last.getDrawable() != null);
        last.performClick();
        assertEquals("1001", startedBook(main, EpubReadingActivity.class).getBookId());
        main.findViewById(R.id.lastread3).performClick();
        assertEquals("1002", startedBook(main, EpubReadingActivity.class).getBookId());
        assertFalse(main.findViewById(R.id.lastread2).performClick());

        // deleting the book read last leaves one cover, and the emptied slot opens nothing
        dragToDeleteZone(cell("雨巷旧事"));
        waitFor(() -> find(decor(), "删除") != null);
        find(decor(), "删除").performClick();
        waitFor(() -> find(grid, "雨巷旧事") == null);
        assertNull(((ImageView) main.findViewById(R.id.lastread3)).getDrawable());
        assertFalse(main.findViewById(R.id.lastread3).performClick());
        main.findViewById(R.id.lastread4).performClick();
        assertEquals("1002", startedBook(main, EpubReadingActivity.class).getBookId());
    }

    // an index record whose book is gone from the database: the strip shows only the books it finds
    @Test
    public void recentlyReadStripWithABookGoneFromTheDatabase() throws Exception {
        IndexBook gone = new IndexBook();
        gone.setBookId("1003");
        gone.setReadTime(System.currentTimeMillis());
        // An index record with a read time but no ShelfBook row behind it.
        DbUtils.create(RuntimeEnvironment.getApplication()).saveBindingId(gone);
        login("13800000001", "123456");
        openShelf("山居笔记");
        // The strip stays at its empty text rather than failing on the missing book.
        assertTrue(texts(grid).contains("暂无最近阅读"));
    }

    @Test
    public void downloadWithRingPauseResumeAndOpen() {
        login("13800000001", "123456");
        openShelf("雨巷旧事");
        // The progress ring shows on a book that is not yet downloaded.
        View ring = cell("雨巷旧事").findViewById(R.id.progresspercent);
        assertEquals(View.VISIBLE, ring.getVisibility());

        cell("雨巷旧事").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("当前非wifi网络，有可能产生流量费用，是否继续？", shadowOf(dialog).getMessage().toString());
        // Idled first, so the dialog's posted work is done before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the dialog's click, and nothing of the download yet
        DownloadInfo info = DownloadService.getDownloadManager(main).getDownloadInfo("1001");
        // WAITING: the download is queued but has not started.
        assertEquals(State.WAITING, info.getState());

        cell("雨巷旧事").performClick(); // pause
        waitFor(() -> true);
        // The pause cancels the download, and the ring stays because the file is incomplete.
        assertEquals(State.CANCELLED, info.getState());
        assertEquals(View.VISIBLE, ring.getVisibility());

        cell("雨巷旧事").performClick(); // resume, after the same question
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> info.getState() == State.SUCCESS);
        File file = new File(info.getFileSavePath());
        // bytes gives what the stub server serves at that URL, so the saved file must match it
        // byte for byte.
        assertArrayEquals(bytes(info.getDownloadUrl()), read(file));
        assertEquals(View.GONE, ring.getVisibility());

        // A downloaded book opens in EpubReadingActivity with the saved file as its local path.
        cell("雨巷旧事").performClick();
        ShelfBook opened = startedBook(main, EpubReadingActivity.class);
        assertEquals("1001", opened.getBookId());
        assertEquals(file.getPath(), opened.getBookLocalPath());
    }

    @Test
    public void deleteByDragInGridAndByActionSheetInList() {
        wifi();
        login("13800000001", "123456");
        openShelf("山居笔记");
        DownloadInfo info = download("山居笔记", "1002");
        File file = new File(info.getFileSavePath());

        dragToDeleteZone(cell("山居笔记"));
        View decor = main.getWindow().getDecorView();
        waitFor(() -> find(decor, "删除") != null);
        // A drag from the grid offers only a plain delete, not the shelf-only choice.
        assertNull(find(decor, "仅从书架删除"));
        find(decor, "删除").performClick();
        // The server's book list loses the id, so the delete reached the server as well as the
        // file and download record.
        waitFor(() -> !get(API + "3.booklist.php?loginName=13800000001&pageIndex=0").contains("\"1002\""));
        assertNull(find(grid, "山居笔记"));
        assertFalse(file.exists());
        assertNull(DownloadService.getDownloadManager(main).getDownloadInfo("1002"));

        // a local book in the list: the sheet offers to delete its file too
        File local = localBook();
        // The restart makes the shelf load the new ShelfBook row from the database.
        restart("本地小说");
        main.findViewById(R.id.button1_gol).performClick();
        waitFor(() -> texts(grid).contains("沈青"));
        // In list mode, a long press opens an action sheet instead of starting a drag.
        cell("本地小说").performLongClick();
        waitFor(() -> find(decor(), "删除书架及本地文件") != null);
        assertNotNull(find(decor(), "仅从书架删除"));
        find(decor(), "删除书架及本地文件").performClick();
        waitFor(() -> find(grid, "本地小说") == null);
        assertFalse(local.exists());
    }

    @Test
    public void searchShelfByTitle() {
        wifi();
        login("13800000001", "123456");
        openShelf("山居笔记");
        main.findViewById(R.id.search_btn).performClick();
        waitFor(() -> main.findViewById(R.id.search_et) != null);
        EditText et = (EditText) main.findViewById(R.id.search_et);
        ListView results = (ListView) main.findViewById(R.id.search_list);
        View noResult = main.findViewById(R.id.no_result);

        // Titles match by substring: one character matches two books, two characters match one.
        et.setText("雨");
        waitFor(() -> results.getChildCount() == 2);
        assertTrue(texts(results).contains("雨巷旧事") && texts(results).contains("江湖夜雨"));
        et.setText("夜雨");
        waitFor(() -> results.getChildCount() == 1);
        assertTrue(texts(results).contains("江湖夜雨"));
        et.setText("没有这本书");
        waitFor(() -> results.getChildCount() == 0);
        assertEquals(View.VISIBLE, noResult.getVisibility());

        et.setText("山居");
        waitFor(() -> results.getChildCount() == 1);
        ((View) find(results, "山居笔记").getParent()).performClick();
        DownloadInfo info = DownloadService.getDownloadManager(main).getDownloadInfo("1002");
        assertNotNull(info);
        waitFor(() -> info.getState() == State.SUCCESS);

        // et_clean empties the search text; back then closes the search view.
        main.findViewById(R.id.et_clean).performClick();
        assertEquals("", et.getText().toString());
        main.onBackPressed();
        waitFor(() -> main.findViewById(R.id.search_et) == null);
        assertTrue(texts(grid).contains("山居笔记"));
    }

    // the search kept open while the shelf page is rebuilt (a guest logging in from the drawer) still searches
    @Test
    public void searchAfterTheShelfPageIsRebuilt() {
        // No saved login, so the shelf opens as a guest with the empty-strip text.
        openShelf("暂无最近阅读");
        main.findViewById(R.id.search_btn).performClick();
        waitFor(() -> main.findViewById(R.id.search_et) != null);
        // For a guest, the setting item leads to the login screen.
        main.findViewById(R.id.setting).performClick();
        Intent login = nextStarted(main);
        KindsFragmentActivity kf = kinds(login);
        ((EditText) kf.findViewById(R.id.et_account)).setText("13800000001");
        ((EditText) kf.findViewById(R.id.et_password)).setText("123456");
        kf.findViewById(R.id.btn_login).performClick();
        waitFor(kf::isFinishing);
        // The login's own result code and intent are handed back, as the framework would on
        // return.
        shadowOf(main).receiveResult(login, shadowOf(kf).getResultCode(), shadowOf(kf).getResultIntent());
        // Both must hold: the rebuilt shelf shows the user's books, and the search field is still
        // open.
        waitFor(() -> texts(main.findViewById(R.id.bookshelf_grid)).contains("雨巷旧事")
                && main.findViewById(R.id.search_et) != null);
        ListView results = (ListView) main.findViewById(R.id.search_list);
        ((EditText) main.findViewById(R.id.search_et)).setText("雨");
        // Two matches show the kept search now runs against the new shelf's books.
        waitFor(() -> results.getChildCount() == 2);
    }

    @Test
    public void rules_booksPerUserFinishedDownloadsAndLocalBooks() {
        wifi();
        login("13800000001", "123456");
        openShelf("山居笔记");
        download("山居笔记", "1002");

        // another user: his own books, plus the finished download
        login("lin@example.com", "lin888888");
        // The other user's shelf has his own books and also the file downloaded under the first
        // account.
        restart("古城营造记");
        String shown = texts(grid);
        assertTrue(shown.contains("星图与少年") && shown.contains("给孩子的天文课") && shown.contains("山居笔记"));
        assertFalse(shown.contains("雨巷旧事") || shown.contains("江湖夜雨") || shown.contains("长街灯火"));

        // logged out: finished downloads and local books only
        UserManager.currentUserInfo.clean();
        File local = localBook();
        restart("本地小说");
        shown = texts(grid);
        assertTrue(shown.contains("山居笔记"));
        assertFalse(shown.contains("星图与少年") || shown.contains("雨巷旧事"));
        // A local book has no ring, since there is nothing to download.
        assertEquals(View.GONE, cell("本地小说").findViewById(R.id.progresspercent).getVisibility());
        cell("本地小说").performClick();
        // A txt file opens in TxtReadingActivity at the path the ShelfBook row gives.
        assertEquals(local.getPath(), startedBook(main, TxtReadingActivity.class).getBookLocalPath());
        // Opening a local book creates no download record.
        assertNull(DownloadService.getDownloadManager(main).getDownloadInfo("local1"));
    }

    @Test
    public void rules_trialCopyGoesWhenTheBookIsBought() {
        wifi();
        login("13800000001", "123456");
        openShelf("江湖夜雨");
        DownloadInfo trial = download("江湖夜雨", "1005");
        // Before the purchase, the download URL points at the trial file.
        assertTrue(trial.getDownloadUrl().endsWith("1005_trial.txt"));
        File file = new File(trial.getFileSavePath());
        assertArrayEquals(bytes(trial.getDownloadUrl()), read(file));
        cell("江湖夜雨").performClick();
        startedBook(main, TxtReadingActivity.class);
        // Reading the trial copy put the book into the recently-read strip.
        assertFalse(texts(grid).contains("暂无最近阅读"));

        // bought (30.buyBook, as the detail page asks), then back on the shelf page: the trial copy goes
        assertTrue(get(API + "30.buyBook.php?type=1&loginName=13800000001&bookIds=1005").contains("购买成功"));
        // Leaving to page 1 and coming back to page 0 makes the shelf page check again; that is
        // when the bought book's trial copy is dropped.
        main.getmViewPager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.getmViewPager().setCurrentItem(0);
        waitFor(() -> DownloadService.getDownloadManager(main).getDownloadInfo("1005") == null);
        waitFor(() -> texts(grid).contains("暂无最近阅读"));
        assertFalse(file.exists());
        // With the download gone, the ring returns, ready for the full copy.
        assertEquals(View.VISIBLE, cell("江湖夜雨").findViewById(R.id.progresspercent).getVisibility());

        DownloadInfo full = download("江湖夜雨", "1005");
        assertTrue(full.getDownloadUrl().endsWith("/1005.txt"));
        // The full copy is saved at the same path the trial copy used.
        assertArrayEquals(bytes(full.getDownloadUrl()), read(file));
    }

    @Test
    public void rules_tapOnSerialBookMissingFileAndOffline() {
        login("13800000001", "123456");
        openShelf("长街灯火");
        // an unfinished book is read online
        assertEquals(View.GONE, cell("长街灯火").findViewById(R.id.progresspercent).getVisibility());
        cell("长街灯火").performClick();
        Intent html = nextStarted(main);
        assertEquals(KindsFragmentActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("ReadingHtmlFragment", html.getStringExtra("fragment"));
        assertEquals("1007", html.getStringExtra("bookId"));

        // a finished download whose file is gone
        wifi();
        File file = new File(download("山居笔记", "1002").getFileSavePath());
        // Deleting the file behind a finished download sets up the missing-file case.
        assertTrue(file.delete());
        cell("山居笔记").performClick();
        assertEquals("书籍文件不存在,请删除书籍", ShadowToast.getTextOfLatestToast());
        // The toast takes the place of a reader: nothing is started.
        assertNull(nextStarted(main));

        // offline: the shelf from the database, and no download
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        restart("雨巷旧事");
        cell("雨巷旧事").performClick();
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        // No download record is created while offline.
        assertNull(DownloadService.getDownloadManager(main).getDownloadInfo("1001"));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts MainActivity (its page 0 is the shelf) and waits until the shelf shows the text. */
    private void openShelf(String text) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        grid = (GridView) main.findViewById(R.id.bookshelf_grid);
        // This waits on a title rather than a fixed time, since the shelf fills from the server
        // asynchronously.
        waitFor(() -> texts(grid).contains(text));
    }

    private void restart(String text) {
        // The old activity runs its full teardown, so the new one starts only from saved state.
        controller.pause().stop().destroy();
        openShelf(text);
    }

    private View decor() {
        return main.getWindow().getDecorView();
    }

    /** The shelf cell (grid) or row (list) that shows this book name. */
    private View cell(String name) {
        // GridView makes views only for visible positions. The selection moves one position at a
        // time, idling after each, until the title's view exists or every position has been tried.
        for (int i = 0; find(grid, name) == null && i < grid.getCount(); i++) {
            grid.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView tv = find(grid, name);
        assertNotNull(name, tv);
        // The title's parent is the whole cell or row, which takes the clicks.
        return (View) tv.getParent();
    }

    private void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so taps download without the metered-network question.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps a book not yet downloaded (on Wi-Fi) and waits until its file is there. */
    private DownloadInfo download(String name, String bookId) {
        cell(name).performClick();
        // Records are keyed by book id and exist as soon as the tap queues the download.
        DownloadInfo info = DownloadService.getDownloadManager(main).getDownloadInfo(bookId);
        assertNotNull(info);
        waitFor(() -> info.getState() == State.SUCCESS);
        return info;
    }

    /** A local book as the shelf stores it: a ShelfBook row marked local, with its file. */
    private File localBook() {
        try {
            // The file sits in the app's files dir, and the row below points at it and is marked
            // local, so the shelf opens it and never downloads it.
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local.txt");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write("第一章\n本地的书。\n".getBytes(StandardCharsets.UTF_8));
            }
            ShelfBook b = new ShelfBook();
            b.setBookId("local1");
            b.setBookName("本地小说");
            b.setBookFileType("txt");
            b.setBookLocalPath(f.getPath());
            b.setLocal(true);
            DbUtils.create(RuntimeEnvironment.getApplication()).saveBindingId(b);
            return f;
        } catch (Exception e) {
            // Any file or database failure fails the test.
            throw new AssertionError(e);
        }
    }

    /** Long-presses a grid cell (in touch mode, as a finger does) and drops it on the drag layer's delete bar. */
    private void dragToDeleteZone(View cell) {
        // ensureTouchModeLocally on the ViewRootImpl, reached by reflection, puts the window into
        // touch mode as a finger would.
        Object root = ReflectionHelpers.callInstanceMethod(decor(), "getViewRootImpl");
        ReflectionHelpers.callInstanceMethod(root, "ensureTouchModeLocally", ClassParameter.from(boolean.class, true));
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        int[] layer = new int[2];
        main.findViewById(R.id.drag_layer).getLocationInWindow(layer);
        // Pressing at the cell's centre and holding for one second starts the drag.
        touch(MotionEvent.ACTION_DOWN, at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The delete bar's text shows only during a drag.
        assertTrue(texts(main.findViewById(R.id.drag_layer)).contains("拖到这里删除"));
        // Moves to 10 px below the drag layer's top, at the cell's left edge, and releases there.
        touch(MotionEvent.ACTION_MOVE, at[0], layer[1] + 10);
        touch(MotionEvent.ACTION_UP, at[0], layer[1] + 10);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same uptime; meta state is 0.
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        main.dispatchTouchEvent(ev);
        // Recycled after dispatch, since obtain takes the event from a pool.
        ev.recycle();
    }

    private static byte[] read(File f) {
        try {
            // Any read failure becomes an AssertionError, so callers need no checked exception.
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
