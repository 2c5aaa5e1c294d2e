/*
 * Robolectric tests of the book store tab in MainActivity and of the book detail screen it opens,
 * run against StubServer, whose state the tests read back over HTTP to check what the app changed.
 * The store's WebView renders nothing. tapLink fetches the page it loaded, finds a link's onclick
 * payload and hands it to the page's JavaScript bridge, and the app then shows a detail or another
 * screen in the store's child fragment container. openStore must run before detail, find, text or
 * click, because those helpers work on the top fragment of that container. Several tests restart
 * the server or point http.proxyPort elsewhere to see how screens cope with lost, silent or
 * malformed answers.
 */
package founder.com.xm;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lidroid.xutils.http.HttpHandler.State;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.MainActivity;
import founder.com.xm.activity.UserCenterActivity;
import founder.com.xm.download.DownloadService;
import founder.com.xm.entities.DownloadInfo;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.fragment.BookBuyFragment;
import founder.com.xm.fragment.BookCollectionFragment;
import founder.com.xm.fragment.BookDetailFragment;
import founder.com.xm.fragment.BookStoreFragment;
import founder.com.xm.util.Urls;
import rmkj.android.ggebook.reading.activity.EpubReadingActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store page, the book detail and what it leads to, against the stub server. */
public class StoreJobsTest extends AppTestBase {
    /**
     * Base of the stub API paths used by info and by direct get calls that change the server's
     * state behind the app.
     */
    private static final String API = "http://203.0.113.10/api_public/";
    /**
     * Set by openStore. store is the BookStoreFragment found among MainActivity's fragments, and
     * top() reads its child container.
     */
    private MainActivity main;
    private BookStoreFragment store;

    @Test
    public void storePageOpensDetailPopsItAndTogglesDrawer() throws Exception {
        // After openStore the WebView must have loaded the store's choice page.
        openStore();
        assertEquals("http://203.0.113.10/app_html5/choiceness.php?app=1", shadowOf(webView()).getLastLoadedUrl());
        // detail returns the detail's view once its book name is filled in.
        assertTrue(texts(detail("1001")).contains("雨巷旧事"));
        // Back pops the detail, and the wait holds until the store's container is empty.
        main.onBackPressed();
        waitFor(() -> top() == null);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The page's menu link toggles the drawer, so two taps open and then close it.
        tapLink("menu");
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        tapLink("menu");
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void storePageOpensShoppingCart() throws Exception {
        openStore();
        tapLink("cart");
        // open checks that the intent targets KindsFragmentActivity with ShoppingCartFragment
        // before building it.
        KindsFragmentActivity cart = open(nextStarted(main), "ShoppingCartFragment");
        assertTrue(texts(cart.getWindow().getDecorView()).contains("购物车里还没有书"));
        // The cart's back view finishes its activity.
        cart.findViewById(R.id.back).performClick();
        assertTrue(cart.isFinishing());
    }

    @Test
    public void detailShowsTheBook() throws Exception {
        // loginSaved runs before openStore so the detail loads for this account.
        loginSaved("13800000001", "123456");
        openStore();
        detail("1003");
        String shown = shown();
        // Title, part of the size line, the price, part of the summary and one comment text. The
        // assertion message prints everything shown, so a missing piece can be seen at once.
        for (String s : new String[]{"星图与少年", "全书共", "25 吸墨币", "少年在祖父的阁楼里", "适合和孩子一起读，插图很美。"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
    }

    @Test
    public void buyBookPaidRefusedOrFree() throws Exception {
        loginSaved("reader@example.com", "abc12345");
        openStore();
        detail("1011");
        click(R.id.btn_buy);
        // The buy button puts BookBuyFragment over the detail, showing this account's balance of
        // 20.00. Paying for 1011 is refused with a top-up toast, and the server still reports
        // isBuy 0.
        assertTrue(texts(top().getView()).contains("剩余吸墨币:20.00"));
        click(R.id.btn_pay);
        toast("余额不足，请先充值");
        assertEquals("0", info("1011", "reader@example.com").getString("isBuy"));

        // Book 1004 is affordable: after payment the button shows the download label, the server
        // marks the book bought, and the login answer's balance falls from 20.00 to 2.00.
        detail("1004");
        click(R.id.btn_buy);
        assertTrue(top() instanceof BookBuyFragment);
        click(R.id.btn_pay);
        toast("购买成功");
        assertEquals("下载书籍", text(R.id.btn_buy));
        assertEquals("1", info("1004", "reader@example.com").getString("isBuy"));
        assertEquals("2.00", loginAnswer("reader@example.com", "abc12345").getString("balance"));

        // A free book is added to the shelf instead of bought, after which the server reports
        // isAddShelf 1.
        detail("1002");
        assertEquals("加入书房", text(R.id.btn_buy));
        click(R.id.btn_buy);
        toast("加入书房成功");
        assertEquals("1", info("1002", "reader@example.com").getString("isAddShelf"));
        assertEquals("下载书籍", text(R.id.btn_buy));
    }

    @Test
    public void boughtBookGoesBackOnShelf() throws Exception {
        // The server is told directly to take 1003 off this account's shelf, so the book, though
        // bought, shows the add-to-shelf label.
        loginSaved("lin@example.com", "lin888888");
        get(API + "18.deleteInshelf.php?loginName=lin@example.com&bookId=1003");
        openStore();
        detail("1003");
        assertEquals("加入书房", text(R.id.btn_buy));
        click(R.id.btn_buy);
        toast("加入成功");
        assertEquals("下载书籍", text(R.id.btn_buy));
        assertEquals("1", info("1003", "lin@example.com").getString("isAddShelf"));
    }

    @Test
    public void boughtBookRefusedByTheShelfStaysOff() throws Exception {
        // Buys 1004 and removes it from the shelf directly on the server, so the detail opens with
        // the add-to-shelf label.
        loginSaved("reader@example.com", "abc12345");
        get(API + "30.buyBook.php?type=1&loginName=reader@example.com&bookIds=1004");
        get(API + "18.deleteInshelf.php?loginName=reader@example.com&bookId=1004");
        openStore();
        detail("1004");
        assertEquals("加入书房", text(R.id.btn_buy));
        // a server started afresh since the detail showed: it knows no purchase, and refuses the shelf
        server.stop();
        server = StubServer.start(0);
        // The restarted server listens on a new port, and the proxy property must follow it or the
        // click would reach nothing.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        click(R.id.btn_buy);
        // The refused shelf request leaves the button's label as it was.
        toast("本书暂无试读");
        assertEquals("加入书房", text(R.id.btn_buy));
    }

    @Test
    public void trialIsDownloadedThenRead() throws Exception {
        loginSaved("reader@example.com", "abc12345");
        openStore();
        detail("1001");
        // Tapping trial downloads the free trial. The wait needs both the buy button enabled and
        // the download manager's record for 1001 in SUCCESS.
        click(R.id.btn_try);
        waitFor(() -> top().getView().findViewById(R.id.btn_buy).isEnabled() && downloaded("1001"));
        assertEquals("免费试读", text(R.id.btn_try));
        // A second tap on trial opens the downloaded file in EpubReadingActivity. Its bytes must
        // equal what bytes() returns for the server's free-download path.
        click(R.id.btn_try);
        ShelfBook book = startedBook(main, EpubReadingActivity.class);
        assertArrayEquals(bytes(info("1001", "reader@example.com").getString("bookFreeDownLoadPath")),
                Files.readAllBytes(new File(book.getBookLocalPath()).toPath()));
    }

    @Test
    public void boughtBookIsDownloadedThenRead() throws Exception {
        loginSaved("13800000001", "123456");
        openStore();
        detail("1001");
        assertEquals("下载书籍", text(R.id.btn_buy));
        click(R.id.btn_buy);
        // The download is done when the button reads the read label, and the next tap opens the
        // reader on the full download.
        waitFor(() -> "阅读书籍".equals(text(R.id.btn_buy)));
        click(R.id.btn_buy);
        ShelfBook book = startedBook(main, EpubReadingActivity.class);
        assertArrayEquals(bytes(info("1001", "13800000001").getString("bookDownLoadPath")),
                Files.readAllBytes(new File(book.getBookLocalPath()).toPath()));
    }

    @Test
    public void unfinishedBookIsReadOnline() throws Exception {
        loginSaved("13800000001", "123456");
        openStore();
        detail("1007");
        // An unfinished book is read online rather than downloaded. The click starts
        // ReadingHtmlFragment, whose web view URL carries the book id, an empty chapter id and the
        // saved account and password.
        assertEquals("阅读书籍", text(R.id.btn_buy));
        click(R.id.btn_buy);
        KindsFragmentActivity reading = open(nextStarted(main), "ReadingHtmlFragment");
        String url = shadowOf((WebView) reading.findViewById(R.id.read_web)).getLastLoadedUrl();
        assertEquals("http://www.reader.example/app_html5/book_read.php?book_id=1007&chapter_id="
                + "&username=13800000001&password=123456", url);
    }

    @Test
    public void collectUncollectAndMyCollectionList() throws Exception {
        loginSaved("reader@example.com", "abc12345");
        openStore();
        detail("1002");
        // The collect counter starts at 0 for this account. Collecting raises it to 1, and the
        // server's isFavorite follows.
        assertEquals("0", text(R.id.tv_collect));
        click(R.id.tv_collect);
        toast("收藏成功");
        assertEquals("1", text(R.id.tv_collect));
        assertEquals("1", info("1002", "reader@example.com").getString("isFavorite"));

        // The drawer's collect entry starts UserCenterActivity, and an activity built from that
        // intent shows the collected book in its list.
        main.findViewById(R.id.collect).performClick();
        Intent intent = nextStarted(main);
        assertEquals(UserCenterActivity.class.getName(), intent.getComponent().getClassName());
        UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        waitFor(() -> texts(uc.getWindow().getDecorView()).contains("山居笔记"));

        // The store's detail is still on top of its container, so the same click now removes the
        // favourite.
        click(R.id.tv_collect);
        toast("取消收藏成功");
        assertEquals("0", text(R.id.tv_collect));
        assertEquals("0", info("1002", "reader@example.com").getString("isFavorite"));
    }

    @Test
    public void emptyCollectionListPulledShowsTheNewOne() throws Exception {
        // An account whose collection starts empty; the store is not opened here.
        loginSaved("13900000003", "654321");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.collect).performClick();
        UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class, nextStarted(main)).setup().get();
        // A one-element array lets the lambda hand the fragment out. The scan repeats on each poll
        // because the fragment's view may only appear on a later one.
        BookCollectionFragment[] list = new BookCollectionFragment[1];
        waitFor(() -> {
            for (Fragment f : uc.getSupportFragmentManager().getFragments()) {
                if (f instanceof BookCollectionFragment && f.getView() != null) {
                    list[0] = (BookCollectionFragment) f;
                }
            }
            return list[0] != null && texts(list[0].getView()).contains("暂无数据");
        });
        get(API + "10.collectbook.php?bookId=1002&loginName=13900000003");
        pull(list[0].getView());
        waitFor(() -> texts(list[0].getView()).contains("山居笔记"));
    }

    @Test
    public void likeBook() throws Exception {
        loginSaved("reader@example.com", "abc12345");
        openStore();
        detail("1003");
        // The like counter is read first, so the check holds whatever count the server starts
        // with.
        int before = Integer.parseInt(text(R.id.tv_zan));
        click(R.id.tv_zan);
        toast("赞成功");
        assertEquals(String.valueOf(before + 1), text(R.id.tv_zan));
        assertEquals("1", info("1003", "reader@example.com").getString("smile"));
    }

    @Test
    public void likeAndCollectWaitForTheDetail() throws Exception {
        loginSaved("reader@example.com", "abc12345");
        // KindsFragmentActivity is built directly with a book id the server lacks, so the detail
        // never fills in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class);
        intent.putExtra("fragment", "BookDetailFragment");
        intent.putExtra("bookid", "1099"); // a book the server does not have: no detail
        KindsFragmentActivity kf = open(intent, "BookDetailFragment");
        // Like and collect are clicked before any detail has arrived. requestsDone waits out
        // whatever they send; the test has no assertions and fails only if something throws.
        kf.findViewById(R.id.tv_zan).performClick();
        kf.findViewById(R.id.tv_collect).performClick();
        requestsDone();
    }

    @Test
    public void shareToBookFriendsCircle() throws Exception {
        loginSaved("reader@example.com", "abc12345");
        openStore();
        detail("1001");
        // a related book's detail opened over it and closed: the share entry still answers to this one
        ((RecyclerView) find(R.id.list_book)).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> !"1001".equals(top().getArguments().getString("bookid"))
                && find(R.id.book_name) != null && text(R.id.book_name).length() > 0);
        // The back view pops the related detail, so 1001's detail is on top again.
        click(R.id.back);
        waitFor(() -> "1001".equals(top().getArguments().getString("bookid")));
        // The share counter is read before sharing, so the server's shareNum can be compared to it
        // plus one.
        int before = Integer.parseInt(text(R.id.tv_share));
        // shareToCircle taps the share counter and picks the dialog's last item. That item must
        // start ShareToCircleFragment, which shows 1001's title.
        KindsFragmentActivity circle = open(shareToCircle(), "ShareToCircleFragment");
        assertTrue(texts(circle.getWindow().getDecorView()).contains("雨巷旧事"));
        ((EditText) circle.findViewById(R.id.et_share)).setText("旧书铺的味道");
        // Sending with text toasts success and finishes the circle screen.
        circle.findViewById(R.id.btn_send).performClick();
        toast("分享成功");
        assertTrue(circle.isFinishing());
        assertEquals(String.valueOf(before + 1), info("1001", "reader@example.com").getString("shareNum"));
    }

    @Test
    public void shareToCircleLeftWhileSendingAndABadAnswer() throws Exception {
        loginSaved("reader@example.com", "abc12345");
        openStore();
        detail("1001");
        // the screen is closed before the server's answer comes: nothing runs on it afterwards
        ActivityController<KindsFragmentActivity> left =
                Robolectric.buildActivity(KindsFragmentActivity.class, shareToCircle()).setup();
        ((EditText) left.get().findViewById(R.id.et_share)).setText("旧书铺的味道");
        // The activity is destroyed right after the send, so the answer arrives with no screen.
        // requestsDone waits until that answer has been handled.
        left.get().findViewById(R.id.btn_send).performClick();
        left.pause().stop().destroy();
        requestsDone();
        // an answer that is not JSON: the progress closes and the share is reported failed
        KindsFragmentActivity circle = open(shareToCircle(), "ShareToCircleFragment");
        ((EditText) circle.findViewById(R.id.et_share)).setText("旧书铺的味道");
        // A server from answering() that returns this HTML body. It is stopped in finally so later
        // tests cannot reach it.
        HttpServer bad = answering("<html>502 Bad Gateway</html>");
        try {
            circle.findViewById(R.id.btn_send).performClick();
            toast("分享失败");
            // The progress dialog opened for the send must be closed after the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void commentsListAndWriteOne() throws Exception {
        KindsFragmentActivity list = commentBox("星星和少年都很可爱");
        ((RatingBar) list.findViewById(R.id.ratingBar)).setRating(4);
        list.findViewById(R.id.btn_send_comment).performClick();
        // A successful send both toasts and closes the comment box, so et_comment leaves the view
        // tree.
        waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()) && list.findViewById(R.id.et_comment) == null);
        android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.listView);
        // The new comment is row 0 of the list, built off screen through the adapter.
        assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("星星和少年都很可爱"));
        JSONObject mine = new JSONObject(get(API + "49.commentlist.php?bookId=1003")).getJSONArray("data").getJSONObject(0);
        // Content and star are joined with "/", so the expected value is the typed text followed
        // by /4.0.
        assertEquals("星星和少年都很可爱/4.0", mine.getString("commentTitleContent") + "/" + mine.getString("commentTitleStar"));
    }

    @Test
    public void commentLeftWhileSending() throws Exception {
        KindsFragmentActivity list = commentBox("星星和少年都很可爱");
        // The comment is sent, then back is pressed before the answer comes.
        list.findViewById(R.id.btn_send_comment).performClick();
        // back before the server's answer comes: the comment screen is gone, the list stays
        list.onBackPressed();
        requestsDone();
        // Back closed only the comment box, so the list's activity is not finishing.
        assertFalse(list.isFinishing());
    }

    @Test
    public void relatedBooksStripAndList() throws Exception {
        openStore();
        detail("1001");
        // info with an empty account still returns the related list. Its first entry's name and id
        // set what the strip and the list must show.
        JSONObject related = info("1001", "").getJSONArray("relativelist").getJSONObject(0);
        String first = related.getString("bookName");
        RecyclerView strip = (RecyclerView) find(R.id.list_book);
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The detail on top must be the related book, and shown() must begin with the page header
        // line followed by that book's name.
        waitFor(() -> related.optString("bookId").equals(top().getArguments().getString("bookid"))
                && find(R.id.book_name) != null && shown().startsWith("书籍详情\n" + first + "\n"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class);
        intent.putExtra("fragment", "RelativeBookListFragment");
        intent.putExtra("bookid", "1001");
        // RelativeBookListFragment for 1001. Tapping its first row opens a BookDetailFragment
        // inside the same activity's container.
        KindsFragmentActivity kf = open(intent, "RelativeBookListFragment");
        RecyclerView list = (RecyclerView) kf.findViewById(R.id.listView);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertTrue(texts(list).contains(first));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> kf.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BookDetailFragment
                && texts(kf.getWindow().getDecorView()).contains("全书共"));
    }

    @Test
    public void relatedListClosedBeforeItsRequestFails() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KindsFragmentActivity.class);
        intent.putExtra("fragment", "RelativeBookListFragment");
        intent.putExtra("bookid", "1001");
        // a server that takes the request and drops it once the screen is closed
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(10000);
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            ActivityController<KindsFragmentActivity> related = Robolectric.buildActivity(KindsFragmentActivity.class, intent).setup();
            // accept returns once the list has sent its request, so the destroy below happens
            // while that request waits.
            Socket request = silent.accept();
            related.pause().stop().destroy();
            // Closing the socket makes the pending request fail after the screen is gone, and
            // requestsDone waits until that failure has been handled.
            request.close();
        }
        requestsDone();
    }

    @Test
    public void detailButtonsFollowTheBookState() throws Exception {
        loginSaved("13800000001", "123456");
        openStore();
        // Each row is a book id, the expected buy label and the expected trial label for the first
        // account.
        String[][] cases = {
                {"1002", "下载书籍", "免费试读"},     // free, in the shelf
                {"1001", "下载书籍", "免费试读"},     // bought, in the shelf
                {"1004", "购买", "免费试读"},         // not bought
                {"1007", "阅读书籍", "免费试读"}};    // unfinished
        for (String[] c : cases) {
            detail(c[0]);
            // The book id is the assertion message, so a failing case names itself.
            assertEquals(c[0], c[1] + "/" + c[2], text(R.id.btn_buy) + "/" + text(R.id.btn_try));
        }
        // After the loop, 1007's detail is on top and shows the no-comments text.
        assertTrue(shown().contains("暂无评论"));
        // The account changes while the store stays open; the next detail loads for the second
        // account.
        loginSaved("reader@example.com", "abc12345");
        detail("1002");                                    // free, not in the shelf
        // For this account, 1002's trial button is the comment entry, and its click starts
        // CommentListFragment.
        assertEquals("立即评论", text(R.id.btn_try));
        click(R.id.btn_try);
        assertEquals("CommentListFragment", nextStarted(main).getStringExtra("fragment"));
    }

    @Test
    public void downloadButtonPausesResumesAndFails() throws Exception {
        loginSaved("13800000001", "123456");
        openStore();
        detail("1001");
        // Two quick clicks: the first starts the download and the second pauses it, so the button
        // shows the percentage reached, 0% here.
        find(R.id.btn_buy).performClick();
        find(R.id.btn_buy).performClick();
        assertEquals("0%", text(R.id.btn_buy));
        // paused, and the first request's thread done with the file before the download resumes
        DownloadInfo info = DownloadService.getDownloadManager(main).getDownloadInfo("1001");
        // The pool checks use requests(), a thread pool: no active thread and an empty queue mean
        // the first transfer has stopped before the next click resumes it.
        waitFor(() -> info.getState() == State.CANCELLED && requests().getActiveCount() == 0 && requests().getQueue().isEmpty());
        click(R.id.btn_buy);
        waitFor(() -> "阅读书籍".equals(text(R.id.btn_buy)));

        detail("1002");
        // The server is stopped before the click, so 1002's download fails and the button shows
        // the failure label.
        server.stop();
        click(R.id.btn_buy);
        waitFor(() -> "下载失败".equals(text(R.id.btn_buy)));
    }

    @Test
    public void detailRefusesGuestsAndEmptyTexts() throws Exception {
        openStore();
        detail("1001");
        // Parallel arrays: each guarded view and the toast its click must show when no one is
        // logged in.
        int[] views = {R.id.btn_buy, R.id.btn_try, R.id.tv_collect, R.id.tv_zan};
        String[] toasts = {"暂未登录 无法添加", "暂未登录 无法添加", "暂未登录 无法收藏", "暂未登录 无法点赞"};
        for (int i = 0; i < views.length; i++) {
            click(views[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // For a guest the share path only toasts, so its return value is ignored.
        shareToCircle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        loginSaved("reader@example.com", "abc12345");
        // Logging in with the store still open; the detail on top now acts for this account.
        KindsFragmentActivity circle = open(shareToCircle(), "ShareToCircleFragment");
        // Sending an empty text is refused with a toast.
        circle.findViewById(R.id.btn_send).performClick();
        assertEquals("想法不能为空哦", ShadowToast.getTextOfLatestToast());
        click(R.id.tv_comment);
        KindsFragmentActivity list = open(nextStarted(main), "CommentListFragment");
        // btn_comment opens the comment box after a delay, hence the wait before its send button
        // is clicked.
        list.findViewById(R.id.btn_comment).performClick();
        waitFor(() -> list.findViewById(R.id.btn_send_comment) != null);
        list.findViewById(R.id.btn_send_comment).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject loginAnswer(String account, String pwd) throws Exception {
        // Calls the login API directly with fixed device and location values and returns the
        // answer's data object. The buy test uses it to read the account's balance.
        return new JSONObject(get(Urls.loginUrl + "loginName=" + account + "&passWord=" + pwd
                + "&deviceID=test&deviceOS=android&lon=0&lat=0")).getJSONObject("data");
    }

    /** The server's book detail for this account: its current state. */
    private static JSONObject info(String bookId, String account) throws Exception {
        return new JSONObject(get(API + "4.bookinfo.php?bookId=" + bookId + "&loginName=" + account)).getJSONObject("data");
    }

    /**
     * Builds MainActivity and moves its pager to page 1, where the store sits. It then polls the
     * activity's fragments until a BookStoreFragment has a view; store keeps the last one found.
     */
    private void openStore() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getmViewPager().setCurrentItem(1);
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof BookStoreFragment && f.getView() != null) {
                    store = (BookStoreFragment) f;
                }
            }
            return store != null;
        });
    }

    private WebView webView() {
        return (WebView) store.getView().findViewById(R.id.webview);
    }

    /** Follows a link of the page the store's WebView loaded, calling the bridge as its script does. */
    private void tapLink(String id) throws Exception {
        // Fetches the page at the WebView's last loaded URL with the test's own HTTP get, since
        // the WebView renders nothing.
        String page = get(shadowOf(webView()).getLastLoadedUrl());
        // Finds the element with this id and captures the object literal passed to send(...). For
        // example, an onclick of return send({'a':1}) gives group 1 as {'a':1}.
        Matcher m = Pattern.compile("id=\"" + id + "\"[^>]*onclick=\"return send\\((\\{.*?\\})\\)\"").matcher(page);
        assertTrue("link " + id, m.find());
        Object bridge = shadowOf(webView()).getJavascriptInterface("androidJsInterface");
        // The bridge method is looked up on the object's runtime class, and setAccessible lets the
        // call go through even if that class is not public.
        Method send = bridge.getClass().getMethod("sendToAndroid", String.class);
        send.setAccessible(true);
        // Single quotes are turned into double quotes so the bridge receives JSON; {'a':1} becomes
        // {"a":1}.
        send.invoke(bridge, m.group(1).replace('\'', '"'));
        // An always-true condition: the call is made for the wait it performs, not for a result,
        // as in click and shareToCircle.
        waitFor(() -> true);
    }

    private Fragment top() {
        // The fragment shown in the store's storeframe container, or null when none is, as after
        // back in the first test.
        return store.getChildFragmentManager().findFragmentById(R.id.storeframe);
    }

    /** Opens the book's detail from its link on the store page; waits for the server's data. */
    private View detail(String bookId) throws Exception {
        tapLink("book" + bookId);
        // The id check matters because the previous detail may still be on top; the name check
        // waits for the server's data.
        waitFor(() -> top() instanceof BookDetailFragment && top().getArguments().getString("bookid").equals(bookId)
                && find(R.id.book_name) != null && text(R.id.book_name).length() > 0);
        return top().getView();
    }

    /** What the detail on top shows, its comment rows included (the screen is too short for all of them). */
    private String shown() {
        android.widget.ListAdapter rows = ((android.widget.ListView) find(R.id.comment_list)).getAdapter();
        StringBuilder sb = new StringBuilder(texts(top().getView()));
        // getView(i, null, null) builds every row afresh, so rows the short list does not show are
        // read too.
        for (int i = 0; i < rows.getCount(); i++) {
            sb.append(texts(rows.getView(i, null, null)));
        }
        return sb.toString();
    }

    private View find(int id) {
        return top().getView().findViewById(id);
    }

    private String text(int id) {
        // Uses the inherited text(View, int), limited to the top fragment's view.
        return text(top().getView(), id);
    }

    private void click(int id) {
        find(id).performClick();
        waitFor(() -> true);
    }

    /**
     * Asserts that the intent targets KindsFragmentActivity with the given fragment name, then
     * hands it to the inherited kinds to get the activity.
     */
    private static KindsFragmentActivity open(Intent intent, String fragment) {
        assertEquals(KindsFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(fragment, intent.getStringExtra("fragment"));
        return kinds(intent);
    }

    /** Book 1003's comment list, loaded, as reader@example.com, with its comment box open and holding this text. */
    private KindsFragmentActivity commentBox(String text) throws Exception {
        loginSaved("reader@example.com", "abc12345");
        openStore();
        detail("1003");
        click(R.id.tv_comment);
        KindsFragmentActivity list = open(nextStarted(main), "CommentListFragment");
        View decor = list.getWindow().getDecorView();
        // Waits for an existing comment's text so the list has loaded before the box opens.
        waitFor(() -> texts(decor).contains("故事简单，但很温暖。"));
        list.findViewById(R.id.btn_comment).performClick();
        waitFor(() -> list.findViewById(R.id.et_comment) != null);
        ((EditText) list.findViewById(R.id.et_comment)).setText(text);
        return list;
    }

    /**
     * Null when the download manager has no record for the book; only the SUCCESS state counts as
     * downloaded.
     */
    private static boolean downloaded(String bookId) {
        founder.com.xm.entities.DownloadInfo d = founder.com.xm.download.DownloadService
                .getDownloadManager(RuntimeEnvironment.getApplication()).getDownloadInfo(bookId);
        return d != null && d.getState() == com.lidroid.xutils.http.HttpHandler.State.SUCCESS;
    }

    /** Gives the requests just sent a moment to start, then waits until none runs and their answers are handled. */
    private static void requestsDone() throws InterruptedException {
        // The fixed sleep covers requests not yet queued, which the pool check alone would miss.
        Thread.sleep(500);
        waitFor(() -> requests().getActiveCount() == 0 && requests().getQueue().isEmpty());
    }

    /** Taps the detail's share counter and the share dialog's own entry; the activity that started, or null. */
    private Intent shareToCircle() {
        click(R.id.tv_share);
        // The dialog's last item must be the circle entry. Clicking it by index starts the
        // activity whose intent nextStarted returns.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        assertEquals("吸墨书友圈", items[items.length - 1].toString());
        dialog.clickOnItem(items.length - 1);
        waitFor(() -> true);
        return nextStarted(main);
    }
}
