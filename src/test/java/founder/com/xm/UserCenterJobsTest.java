package founder.com.xm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.MainActivity;
import founder.com.xm.activity.OtherUCActivity;
import founder.com.xm.activity.UserCenterActivity;
import founder.com.xm.fragment.BookExpFragment;
import founder.com.xm.fragment.BookFansFragment;
import founder.com.xm.fragment.BookFoucusFragment;
import founder.com.xm.fragment.BookReviewFragment;
import founder.com.xm.fragment.BorrowinFragment;
import founder.com.xm.fragment.BorrowoutFragment;
import founder.com.xm.fragment.OtherBookReviewFragment;
import founder.com.xm.fragment.UserBuyFragment;
import founder.com.xm.util.UserManager;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User center, profiles, reviews, book lists, borrowing, experience, fans and following. */
@Config(qualifiers = "w360dp-h1280dp")
public class UserCenterJobsTest extends AppTestBase {
    /**
     * ME is both the login name and the stored mobile number (see profileValidatorsAndErrors).
     */
    private static final String ME = "13800000001";
    private ActivityController<UserCenterActivity> center;

    // The drawer avatar opens my user center: header and the six tabs with their counts.
    @Test
    public void userCenterShowsMyHeaderAndTabCounts() throws Exception {
        login(ME, "123456");
        UserCenterActivity uc = fromDrawer(R.id.img_head);
        assertEquals("墨香书客", text(uc, R.id.titlename));
        assertEquals("读书破万卷，下笔如有神。", text(uc, R.id.usersign));
        assertEquals("2\n书评\n2\n书籍\n2\n收藏\n100%\n阅历\n2\n粉丝\n2\n关注\n", texts(uc.findViewById(R.id.tabs)));
    }

    // Edit my profile (nick, sex picker, birthday picker), save, and come back to the user center.
    @Test
    public void editProfileSavesAndRefreshesUserCenter() throws Exception {
        login(ME, "123456");
        UserCenterActivity uc = fromDrawer(R.id.img_head);
        click(uc, R.id.header_image);
        Intent edit = nextStarted(uc);
        assertEquals("UserDataFragment", edit.getStringExtra("fragment"));
        KindsFragmentActivity kf = kinds(edit);
        waitFor(() -> "墨香书客".equals(text(kf, R.id.et_nikename)));
        assertEquals("男", text(kf, R.id.morf));

        ((EditText) kf.findViewById(R.id.et_nikename)).setText("墨客");
        click(kf, R.id.morf);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("女", text(kf, R.id.morf));
        click(kf, R.id.et_birth);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 6 is July and the field must read 1991-07-03.
        picker.updateDate(1991, 6, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1991-07-03".equals(text(kf, R.id.et_birth)));
        ((EditText) kf.findViewById(R.id.et_address)).setText("杭州市西湖区");
        click(kf, R.id.userdatasave);
        toast("保存成功");
        JSONObject saved = profile();
        // Choosing item 1 (女) is saved as gender 0, while 男 is sent as 1 (see
        // saveWithoutTheSexPickerKeepsTheShownSex).
        assertEquals("墨客|0|1991-07-03|杭州市西湖区", saved.getString("userNick") + "|" + saved.getString("gender")
                + "|" + saved.getString("birthday") + "|" + saved.getString("address"));

        click(kf, R.id.userdataback);
        assertTrue(kf.isFinishing());
        // Robolectric does not hand a finished activity's result back to the one that started it,
        // so it is delivered here.
        shadowOf(uc).receiveResult(edit, shadowOf(kf).getResultCode(), shadowOf(kf).getResultIntent());
        assertEquals("墨客", text(uc, R.id.titlename));
    }

    // A save that leaves the sex picker alone sends the sex the profile showed.
    @Test
    public void saveWithoutTheSexPickerKeepsTheShownSex() throws Exception {
        login(ME, "123456");
        KindsFragmentActivity kf = profileScreen();
        assertEquals("男", text(kf, R.id.morf));
        ((EditText) kf.findViewById(R.id.et_address)).setText("北京市海淀区");
        click(kf, R.id.userdatasave);
        toast("保存成功");
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UserData");
        // The last UserData log line holds the sent query. The gender is matched with its
        // neighbouring '&'s so that a longer value cannot pass.
        assertTrue(sent.get(sent.size() - 1).msg.contains("&gender=1&"));
    }

    // The avatar's action sheet, the album, and the multipart upload of the picked picture.
    @Test
    public void changeAvatarFromAlbumUploadsThePicture() throws Exception {
        login(ME, "123456");
        KindsFragmentActivity kf = profileScreen();
        Intent pick = pickFromAlbum(kf);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        shadowOf(kf).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Upload is checked on the server's copy of the profile, whose avatar address gains ?v=1
        // after the upload.
        waitFor(() -> profile().optString("avatar").endsWith("?v=1"));
        assertTrue(Arrays.equals(bytes, bytes("http://203.0.113.10/upload/avatar/10001.png")));
        // The locally kept icon must be the picked file, byte for byte in length.
        assertEquals(bytes.length, new File(UserManager.currentUserInfo.getIconUrl()).length());
    }

    // My reviews tab; the like counter shows the review's current likers; the avatar opens the page.
    @Test
    public void myReviewsAndTheLikeCounter() throws Exception {
        login(ME, "123456");
        UserCenterActivity uc = fromDrawer(R.id.img_head);
        View list = view(uc, BookReviewFragment.class);
        waitFor(() -> texts(list).contains("推荐给喜欢旧书铺的朋友。"));
        View row = row(list, "适合和孩子一起读，插图很美。");
        assertTrue(texts(row).contains("墨香书客\n2016-03-22\n"));
        TextView likes = (TextView) row.findViewById(R.id.commentnum);
        assertEquals("1", likes.getText().toString());
        // Another user likes the review on the server. The counter must show the server's count
        // after the click, not only the count it last loaded.
        server.likeReview("lin@example.com", 2);
        likes.performClick();
        waitFor(() -> "2".equals(likes.getText().toString()));

        row.findViewById(R.id.img_head).performClick();
        Intent other = nextStarted(uc);
        assertEquals(OtherUCActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(ME, other.getStringExtra("name"));
    }

    // The drawer's "bought" opens the book lists: bought, borrowed in, lent out.
    @Test
    public void myBookListsBoughtBorrowedInLentOut() throws Exception {
        login(ME, "123456");
        UserCenterActivity uc = fromDrawer(R.id.buy);
        View bought = view(uc, UserBuyFragment.class);
        waitFor(() -> texts(bought).contains("雨巷旧事"));
        // My own bought list never offers "borrow".
        assertEquals(View.GONE, row(bought, "海风来信").findViewById(R.id.btn_borrow).getVisibility());
        View in = borrowedIn(uc);
        assertShows(in, "星图与少年", "林间");
        assertShows(in, "星图与少年", "等待书友确定");
        assertShows(in, "给孩子的天文课", "借阅已完结");
        View out = lentOut(uc);
        assertShows(out, "青灯", "海风来信");
        assertShows(out, "青灯", "等待确定");
        assertShows(out, "夜读人", "还有27天还书");
    }

    // The borrow lists opened offline, then pulled: offline the spinner stops, online the rows
    // come; after a pull that fails, "load more" brings the second page, not the first again.
    @Test
    public void borrowListsOpenedOfflineThenPulled() throws Exception {
        // Twenty rows fill exactly one page, so each list gets a second page once the seeded rows
        // are counted.
        for (int i = 0; i < 20; i++) { // twenty refused requests each way: two pages
            JSONObject sent = data("33.addBorrowRead.php?loginName=" + ME + "&bookOwnerName=lin@example.com&bookId=1008");
            data("36.resultAcceptAndRefuse.php?recordID=" + sent.getString("recordID") + "&isAccepted=false");
            sent = data("33.addBorrowRead.php?loginName=13700000005&bookOwnerName=" + ME + "&bookId=1001");
            data("36.resultAcceptAndRefuse.php?recordID=" + sent.getString("recordID") + "&isAccepted=false");
        }
        login(ME, "123456");
        network(false);
        UserCenterActivity uc = fromDrawer(R.id.buy);
        click(uc, R.id.borrowin);
        View in = view(uc, BorrowinFragment.class);
        assertFalse(pull(in).isRefreshing());
        // 23 only comes out if the next page follows the twenty rows already shown. A reload of
        // the first page would give at least 40.
        assertEquals(23, rowsAfterAFailedPull(in));

        // rowsAfterAFailedPull leaves the network on, so it is cut again before the lent-out list
        // is opened.
        network(false);
        click(uc, R.id.borrowout);
        View out = view(uc, BorrowoutFragment.class);
        assertEquals(23, rowsAfterAFailedPull(out));
        assertTrue(texts(out).contains("海风来信"));
    }

    /** Pulled online, pulled offline, then the next page: the rows the list then has. */
    private static int rowsAfterAFailedPull(View list) {
        network(true);
        pull(list);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.listView);
        // 21 items are twenty rows plus the "load more" footer.
        waitFor(() -> rows.getAdapter().getItemCount() == 21);
        // This pull fails offline. It must not reset the paging, or the footer below would fetch
        // page one again.
        network(false);
        pull(list);
        network(true);
        // Position 20 is the footer after the twenty rows; tapping it loads the next page.
        rows.scrollToPosition(20);
        waitFor(() -> rows.findViewHolderForAdapterPosition(20) != null);
        rows.findViewHolderForAdapterPosition(20).itemView.performClick();
        waitFor(() -> rows.getAdapter().getItemCount() != 21);
        return rows.getAdapter().getItemCount();
    }

    // On another user's page, their bought list offers "borrow"; the request reaches the server.
    @Test
    public void borrowABookFromAnotherUser() throws Exception {
        login(ME, "123456");
        View bought = othersBought();
        View borrow = row(bought, "古城营造记").findViewById(R.id.btn_borrow);
        assertEquals(View.VISIBLE, borrow.getVisibility());
        borrow.performClick();
        toast("借阅申请已发送，请等待对方同意");
        assertEquals("1", status(ME, true, "古城营造记"));
    }

    // A guest on another user's page: the books tab says so, and stops loading when pulled too.
    @Test
    public void guestOnAnotherUsersBooksTab() throws Exception {
        OtherUCActivity other = otherPage("lin@example.com");
        tab(other, 1);
        View bought = view(other, UserBuyFragment.class);
        toast("暂未登录");
        // A guest gets a toast and no spinner, and a pull stops as well.
        assertEquals(View.GONE, bought.findViewById(R.id.progress_container).getVisibility());
        assertFalse(pull(bought).isRefreshing());
    }

    // The swipe menu's delete on my borrowed-in list cancels the request.
    @Test
    public void cancelMyBorrowRequest() throws Exception {
        login(ME, "123456");
        View in = borrowedIn(fromDrawer(R.id.buy));
        row(in, "星图与少年").findViewById(R.id.id_remove).performClick();
        toast("取消成功。");
        waitFor(() -> !texts(in).contains("星图与少年"));
        assertTrue(texts(in).contains("给孩子的天文课"));
        assertEquals(null, status(ME, true, "星图与少年"));
    }

    // On my lent-out list, accept one pending request and refuse another.
    @Test
    public void acceptAndRefuseLendRequests() throws Exception {
        login(ME, "123456");
        data("33.addBorrowRead.php?loginName=13700000005&bookOwnerName=" + ME + "&bookId=1001");
        View out = lentOut(fromDrawer(R.id.buy));
        waitFor(() -> texts(out).contains("书虫小白"));
        row(out, "青灯").findViewById(R.id.agree).performClick();
        toast("同意借阅成功");
        assertEquals("2", status(ME, false, "海风来信"));
        waitFor(() -> !texts(row(out, "青灯")).contains("等待确定"));
        row(out, "书虫小白").findViewById(R.id.id_remove).performClick();
        toast("拒绝借阅成功");
        waitFor(() -> !texts(out).contains("书虫小白"));
        assertEquals("3", status("13700000005", true, "雨巷旧事"));
    }

    // The reading experience tab: days of use, the ranking and the eight-column chart.
    @Test
    public void readingExperienceChart() throws Exception {
        login(ME, "123456");
        UserCenterActivity uc = fromDrawer(R.id.img_head);
        tab(uc, 3);
        View exp = view(uc, BookExpFragment.class);
        waitFor(() -> text(exp, R.id.expUsedays).startsWith("使用天数"));
        JSONObject e = data("39.myExperience.php?loginName=" + ME);
        assertEquals("使用天数" + e.getString("days") + "天", text(exp, R.id.expUsedays));
        assertEquals("您超过了100%的读书人", text(exp, R.id.beyond));
        String[] keys = {"readHours", "readBooks", "comments", "borrows", "points", "shares", "attentions", "fans"};
        List<Column> columns = ((ColumnChartView) exp.findViewById(R.id.chart)).getColumnChartData().getColumns();
        assertEquals(8, columns.size());
        for (int i = 0; i < 8; i++) {
            // The columns follow the keys' order. Delta 0 means each value must match the server's
            // figure exactly.
            assertEquals(keys[i], e.getInt(keys[i]), columns.get(i).getValues().get(0).getValue(), 0);
        }
    }

    // The reading experience on another user's page: my own ranking stays mine; an answer missing its
    // figures is reported.
    @Test
    public void anotherUsersExperienceAndABadAnswer() throws Exception {
        login(ME, "123456");
        OtherUCActivity other = otherPage("13900000003");
        tab(other, 3);
        View exp = view(other, BookExpFragment.class);
        waitFor(() -> text(exp, R.id.beyond).endsWith("的读书人"));
        // 25% is the other user's ranking. My own stored ranking must stay 100%.
        assertTrue(text(exp, R.id.beyond), text(exp, R.id.beyond).contains("超过了25%"));
        assertEquals("100%", UserManager.currentUserInfo.getReadNum());

        // The answer has a result of "1" but lacks all figures except days.
        HttpServer bad = answering("{\"result\":\"1\",\"data\":{\"days\":\"3\"}}");
        try {
            SwipeRefreshLayout expRefresh = pull(exp);
            toast("数据加载错误");
            assertFalse(expRefresh.isRefreshing());
        } finally {
            // The server is stopped even when an assertion fails, so that later tests are not
            // answered by it.
            bad.stop(0);
        }
    }

    // Fans and following tabs; long press, delete badge and confirm unfollow.
    @Test
    public void fansFollowingAndUnfollow() throws Exception {
        login(ME, "123456");
        UserCenterActivity uc = fromDrawer(R.id.img_head);
        tab(uc, 4);
        View fans = view(uc, BookFansFragment.class);
        waitFor(() -> texts(fans).contains("青灯") && texts(fans).contains("夜读人"));
        tab(uc, 5);
        View following = view(uc, BookFoucusFragment.class);
        waitFor(() -> texts(following).contains("林间") && texts(following).contains("夜读人"));
        row(following, "林间").performLongClick();
        waitFor(() -> row(following, "林间").findViewById(R.id.deleteview).getVisibility() == View.VISIBLE);
        row(following, "林间").findViewById(R.id.deleteview).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("取消关注成功");
        waitFor(() -> !texts(following).contains("林间"));
        assertEquals("[reader@example.com]", followed());
        assertEquals("1", countAfterResume(5));
    }

    // Unfollowing from a full page of 20 followed users: after an unfollow all 19 left are shown with no footer; a
    // second unfollow acts on the row pressed (it moved up into the first place and was not bound again).
    @Test
    public void unfollowTwiceFromAFullFollowingPage() throws Exception {
        login(ME, "123456");
        // With the two accounts already followed, this makes twenty, a full page, so the adapter
        // has 21 items with the footer.
        for (int i = 1; i <= 18; i++) {
            data("2.register.php?loginName=f" + i + "@example.com&passWord=abc12345");
            data("19.modifyrelation.php?clickUser=" + ME + "&mainUser=f" + i + "@example.com");
        }
        UserCenterActivity uc = fromDrawer(R.id.img_head);
        tab(uc, 5);
        RecyclerView list = find(view(uc, BookFoucusFragment.class), RecyclerView.class);
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        // After the first unfollow, 19 rows remain under a full page, so no footer is shown. The
        // second pass takes the row that moved up into place 0.
        for (int left = 19; left >= 18; left--) {
            // The name is read before the press because the row is found again by its text after
            // each step.
            String name = text(list.findViewHolderForAdapterPosition(0).itemView, R.id.nikename);
            row(list, name).performLongClick();
            waitFor(() -> row(list, name).findViewById(R.id.deleteview).getVisibility() == View.VISIBLE);
            row(list, name).findViewById(R.id.deleteview).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> find(list, name) == null);
            // The '@' keeps a short name such as f1 from matching inside f10@ to f18@.
            assertFalse(followed().contains(name + "@"));
            assertEquals(left, list.getAdapter().getItemCount());
            assertNotNull(find(list, "夜读人"));
            // No footer may come back after an unfollow.
            assertEquals(null, find(list, uc.getString(R.string.loadmore)));
        }
    }

    // Fans and following offline: pulling either list down stops its spinner.
    @Test
    public void fansAndFollowingPulledOffline() {
        login(ME, "123456");
        UserCenterActivity uc = fromDrawer(R.id.img_head);
        tab(uc, 4);
        View fans = view(uc, BookFansFragment.class);
        waitFor(() -> texts(fans).contains("青灯"));
        network(false);
        SwipeRefreshLayout fansRefresh = pull(fans);
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(fansRefresh.isRefreshing());
        tab(uc, 5);
        View following = view(uc, BookFoucusFragment.class);
        ShadowToast.reset();
        SwipeRefreshLayout followingRefresh = pull(following);
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(followingRefresh.isRefreshing());
    }

    // From my fans, another user's page; their reviews (whose avatar leads back here); follow them.
    @Test
    public void anotherUsersPageAndFollow() throws Exception {
        login(ME, "123456");
        UserCenterActivity uc = fromDrawer(R.id.img_head);
        tab(uc, 4);
        View fans = view(uc, BookFansFragment.class);
        waitFor(() -> texts(fans).contains("青灯"));
        row(fans, "青灯").performClick();
        Intent open = nextStarted(uc);
        assertEquals("13900000003", open.getStringExtra("name"));
        OtherUCActivity other = Robolectric.buildActivity(OtherUCActivity.class, open).setup().get();
        waitFor(() -> "青灯".equals(text(other, R.id.titlename)));
        assertEquals("慢慢读，慢慢想。", text(other, R.id.usersign));
        assertEquals("1\n书评\n0\n书籍\n0\n收藏\n25%\n阅历\n0\n粉丝\n1\n关注\n", texts(other.findViewById(R.id.tabs)));
        View reviews = view(other, OtherBookReviewFragment.class);
        waitFor(() -> texts(reviews).contains("让我想起小时候的夏天。"));
        row(reviews, "让我想起小时候的夏天。").findViewById(R.id.img_head).performClick();
        assertEquals("13900000003", nextStarted(other).getStringExtra("name"));

        assertEquals(View.VISIBLE, other.findViewById(R.id.addbtn).getVisibility());
        click(other, R.id.addbtn);
        toast("关注成功");
        // The count goes from 2 to 3 without reloading the page.
        assertEquals("3", UserManager.currentUserInfo.getAttention());
        assertEquals("[reader@example.com, lin@example.com, 13900000003]", followed());
    }

    // Another user's profile, read-only, from their page's avatar.
    @Test
    public void anotherUsersProfileIsReadOnly() throws Exception {
        login(ME, "123456");
        OtherUCActivity other = otherPage("lin@example.com");
        click(other, R.id.header_image);
        Intent open = nextStarted(other);
        assertEquals("OhterUserDataFragment", open.getStringExtra("fragment"));
        KindsFragmentActivity kf = kinds(open);
        waitFor(() -> "林间".equals(text(kf, R.id.et_nikename)));
        assertEquals("13600000004|lin@example.com|女|1985-02-28|上海市黄浦区|书架上的书比家具多。",
                text(kf, R.id.et_tel) + "|" + text(kf, R.id.et_email) + "|" + text(kf, R.id.morf) + "|"
                + text(kf, R.id.et_birth) + "|" + text(kf, R.id.et_address) + "|" + text(kf, R.id.et_sign));
        assertEquals(View.INVISIBLE, kf.findViewById(R.id.userdatasave).getVisibility());
        assertFalse(kf.findViewById(R.id.et_nikename).isFocusable());
    }

    // Phone and e-mail validators, a refusal by the server, an empty phone, the sex left
    // unchosen, and an album answer without a picture.
    @Test
    public void profileValidatorsAndErrors() throws Exception {
        login(ME, "123456");
        KindsFragmentActivity kf = profileScreen();
        EditText phone = (EditText) kf.findViewById(R.id.et_tel);
        EditText mail = (EditText) kf.findViewById(R.id.et_email);
        phone.setText("1380000000");
        click(kf, R.id.userdatasave);
        assertEquals("手机格式不正确", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000009");
        mail.setText("moxiang@example");
        click(kf, R.id.userdatasave);
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        // A save rejected by a validator never reaches the server, so the stored phone is
        // unchanged.
        assertEquals(ME, profile().getString("mobileNo"));
        mail.setText("");
        phone.setText("13800000002");
        click(kf, R.id.userdatasave);
        toast("保存失败");
        // The server refused this number, so the stored phone is still ME.
        assertEquals(ME, profile().getString("mobileNo"));
        phone.setText("");
        click(kf, R.id.userdatasave);
        toast("保存成功");
        JSONObject saved = profile();
        // An empty phone is accepted and stored empty. The gender stays 1 because the picker was
        // never used.
        assertEquals("|1", saved.getString("mobileNo") + "|" + saved.getString("gender"));

        // An album answer with no data Uri must be reported, not crash.
        shadowOf(kf).receiveResult(pickFromAlbum(kf), Activity.RESULT_OK, new Intent());
        assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
    }

    // A second request for a book, and one for a book I now hold; each borrow state
    // and the days left, on both sides; the answer buttons act on pending requests only.
    @Test
    public void borrowStatesAndDaysLeft() throws Exception {
        login(ME, "123456");
        View bought = othersBought();
        row(bought, "星图与少年").findViewById(R.id.btn_borrow).performClick();
        toast("您已申请借阅这本书，请等待对方同意");
        data("36.resultAcceptAndRefuse.php?recordID=3&isAccepted=true");
        row(bought, "星图与少年").findViewById(R.id.btn_borrow).performClick();
        toast("您已拥有这本书");

        // Refusing this request is what makes 青灯's row read 借阅失败 below.
        data("36.resultAcceptAndRefuse.php?recordID=2&isAccepted=false");
        UserCenterActivity uc = fromDrawer(R.id.buy);
        View in = borrowedIn(uc);
        assertShows(in, "星图与少年", "还有30天还书");
        View out = lentOut(uc);
        assertShows(out, "青灯", "借阅失败");
        ShadowToast.reset();
        // Neither row is pending (one failed, one is borrowed), so both buttons must do nothing:
        // no toast, the row stays, and the server state keeps its value.
        row(out, "青灯").findViewById(R.id.agree).performClick();
        row(out, "夜读人").findViewById(R.id.id_remove).performClick();
        // One pass of pending work runs before the test checks that no toast came.
        waitFor(() -> true);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(texts(out).contains("夜读人"));
        assertEquals("3", status(ME, false, "海风来信"));
        assertEquals("2", status(ME, false, "雨巷旧事"));
    }

    // The follow button toggles on the server and moves my following count by one each
    // way (the follow: anotherUsersPageAndFollow); it is hidden for someone I follow; loading my following
    // list recounts it; a guest is refused.
    @Test
    public void followCounts() throws Exception {
        login(ME, "123456");
        assertEquals(View.GONE, otherPage("reader@example.com").findViewById(R.id.addbtn).getVisibility());
        OtherUCActivity other = otherPage("13900000003");
        // This follow is made on the server after the page loaded. The page still shows the old
        // state, but the button toggles on the server, so the click below unfollows.
        data("19.modifyrelation.php?clickUser=" + ME + "&mainUser=13900000003"); // followed since the page opened
        // Logging in again reloads my counts, so the following count includes the new follow.
        login(ME, "123456");
        assertEquals("3", UserManager.currentUserInfo.getAttention());
        click(other, R.id.addbtn);
        toast("取消关注成功");
        assertEquals("2", UserManager.currentUserInfo.getAttention());
        assertEquals("[reader@example.com, lin@example.com]", followed());

        data("19.modifyrelation.php?clickUser=" + ME + "&mainUser=13700000005");
        UserCenterActivity uc = fromDrawer(R.id.img_head);
        // Resuming alone keeps the stale count of 2. Only loading the following list recounts it,
        // to 3.
        assertEquals("2", countAfterResume(5));
        tab(uc, 5);
        View following = view(uc, BookFoucusFragment.class);
        waitFor(() -> texts(following).contains("书虫小白"));
        assertEquals("3", countAfterResume(5));

        // The local user is cleared, so the page acts as a guest's. The follow is refused and the
        // server list stays unchanged.
        UserManager.currentUserInfo.clean();
        click(otherPage("13900000003"), R.id.addbtn);
        assertEquals("暂未登录 无法关注", ShadowToast.getTextOfLatestToast());
        assertEquals("[reader@example.com, lin@example.com, 13700000005]", followed());
    }

    // ---------------------------------------------------------------- helpers

    /** The "data" of an endpoint's answer, as JSONObject or JSONArray (the proxy is the stub server). */
    @SuppressWarnings("unchecked")
    private static <T> T data(String call) {
        try {
            // opt returns null when "data" is absent. The unchecked cast lets the caller's
            // variable pick JSONObject or JSONArray, and a wrong pick fails there with a
            // ClassCastException.
            return (T) new JSONObject(get("http://203.0.113.10/api_public/" + call)).opt("data");
        } catch (Exception e) {
            // Checked exceptions are wrapped so that callers, lambdas included, need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /** My profile as the server holds it (6.userinfo). */
    private static JSONObject profile() {
        return data("6.userinfo.php?loginName=" + ME);
    }

    /** The state of the server's borrow record (35.resultLendAndBorrow) for the book in a user's list, or null. */
    private static String status(String account, boolean in, String book) throws Exception {
        // Type=true lists the books the account borrowed in, false those it lent out.
        JSONArray rows = data("35.resultLendAndBorrow.php?loginName=" + account + "&Type=" + in);
        for (int i = 0; i < rows.length(); i++) {
            if (book.equals(rows.getJSONObject(i).getString("bookName"))) {
                // The first row with that book name wins, and null means no record is left.
                return rows.getJSONObject(i).getString("Status");
            }
        }
        return null;
    }

    /** The accounts I follow, as the server lists them (5.relationlist type 1), oldest first. */
    private static String followed() throws Exception {
        JSONArray rows = data("5.relationlist.php?loginName=" + ME + "&type=1");
        List<String> names = new ArrayList<>();
        // The server lists the newest first; walking backwards gives the oldest first.
        for (int i = rows.length() - 1; i >= 0; i--) {
            names.add(rows.getJSONObject(i).getString("loginName"));
        }
        return names.toString();
    }

    /** Starts the main screen and taps a drawer item that opens the user center. */
    private UserCenterActivity fromDrawer(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, item);
        Intent next = nextStarted(main);
        assertEquals(UserCenterActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept in center so that countAfterResume and profileScreen can reach
        // it. fromDrawer must run first.
        center = Robolectric.buildActivity(UserCenterActivity.class, next).setup();
        waitFor(() -> true);
        return center.get();
    }

    /** The count under a user center tab after the screen resumes (it re-reads them then). */
    private String countAfterResume(int tab) {
        // Pausing then resuming makes the screen re-read its tab counts.
        center.pause().resume();
        TabLayout tabs = (TabLayout) center.get().findViewById(R.id.tabs);
        return ((TextView) tabs.getTabAt(tab).getCustomView().findViewById(R.id.num)).getText().toString();
    }

    /** My profile screen, opened from the user center's avatar and loaded. */
    private KindsFragmentActivity profileScreen() {
        click(fromDrawer(R.id.img_head), R.id.header_image);
        KindsFragmentActivity kf = kinds(nextStarted(center.get()));
        waitFor(() -> text(kf, R.id.et_nikename).length() > 0);
        return kf;
    }

    /** Taps the profile's avatar and the action sheet's album entry; the picker intent it starts. */
    private static Intent pickFromAlbum(KindsFragmentActivity kf) {
        click(kf, R.id.udheadicon);
        View decor = kf.getWindow().getDecorView();
        // Both entries are awaited so that the action sheet is fully shown before the tap.
        waitFor(() -> find(decor, "相册选取照片") != null && find(decor, "拍照") != null);
        find(decor, "相册选取照片").performClick();
        return nextStarted(kf);
    }

    /** Another user's page, started as the app starts it (the "name" extra is the login name). */
    private static OtherUCActivity otherPage(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherUCActivity.class).putExtra("name", name);
        OtherUCActivity other = Robolectric.buildActivity(OtherUCActivity.class, intent).setup().get();
        waitFor(() -> text(other, R.id.titlename).length() > 0);
        return other;
    }

    /** 林间's page, tab "books": her bought list. */
    private static View othersBought() {
        OtherUCActivity other = otherPage("lin@example.com");
        tab(other, 1);
        View bought = view(other, UserBuyFragment.class);
        waitFor(() -> texts(bought).contains("星图与少年"));
        return bought;
    }

    private static View borrowedIn(UserCenterActivity uc) {
        click(uc, R.id.borrowin);
        View in = view(uc, BorrowinFragment.class);
        waitFor(() -> texts(in).contains("给孩子的天文课"));
        return in;
    }

    private static View lentOut(UserCenterActivity uc) {
        click(uc, R.id.borrowout);
        View out = view(uc, BorrowoutFragment.class);
        waitFor(() -> texts(out).contains("海风来信"));
        return out;
    }

    /** Takes the device off the network (as AccountJobsTest does) or puts it back on Wi-Fi. */
    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how offline is simulated.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void tab(Activity activity, int index) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        ((View) tabs.getTabAt(index).getCustomView().getParent()).performClick();
        // Lets the tab change and its fragment start before the caller looks for it.
        waitFor(() -> true);
    }

    /** The view of the first fragment of that class in the activity (child fragments included). */
    private static View view(FragmentActivity activity, Class<? extends Fragment> type) {
        // Waits until a fragment of that class has a view, since a fragment without one is
        // skipped.
        waitFor(() -> find(activity.getSupportFragmentManager(), type) != null);
        return find(activity.getSupportFragmentManager(), type).getView();
    }

    private static Fragment find(FragmentManager fm, Class<? extends Fragment> type) {
        // The manager's list can be null, and it can hold null entries.
        for (Fragment f : fm.getFragments() == null ? new ArrayList<Fragment>() : fm.getFragments()) {
            if (f != null && type.isInstance(f) && f.getView() != null) {
                return f;
            }
            // getChildFragmentManager throws on a fragment that is not attached, so the host is
            // checked first.
            Fragment child = f == null || f.getHost() == null ? null : find(f.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The list row that shows this text. */
    private static View row(View list, String text) {
        View v = find(list, text);
        assertNotNull("no row shows " + text, v);
        // The row is the direct child of the RecyclerView. A text outside any RecyclerView makes
        // the walk reach a non-View parent, and the cast fails.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void assertShows(View list, String key, String text) {
        assertTrue(text, texts(row(list, key)).contains(text));
    }
}
