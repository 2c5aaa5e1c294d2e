/*
 * Drives the account screens end to end against the stub server that AppTestBase starts before
 * each test. Most tests open MainActivity, click a drawer item and build the KindsFragmentActivity
 * from the intent MainActivity recorded. They then act on whichever fragment fills
 * R.id.fragment_container and run the main looper so posted work and server answers arrive.
 * openFromDrawer stores the activity and its recorded start in the fields main and started. Later
 * steps read them to hand a result back to MainActivity or to build a second screen from the same
 * intent, so openFromDrawer must run first.
 */
package founder.com.xm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.MainActivity;
import founder.com.xm.fragment.AdviceFragment;
import founder.com.xm.fragment.AgreementFragment;
import founder.com.xm.fragment.LoginFragment;
import founder.com.xm.fragment.LosePassWordFragment;
import founder.com.xm.fragment.LosepassSuccessFragment;
import founder.com.xm.fragment.RegisterEmailFragment;
import founder.com.xm.fragment.RegisterPhoneFragment;
import founder.com.xm.fragment.SettingFragment;
import founder.com.xm.fragment.SoftwareAgreeFragment;
import founder.com.xm.fragment.UserRegisterFragment;
import founder.com.xm.util.BPUtil;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Urls;
import founder.com.xm.util.Util;
import founder.com.xm.wig.TimeButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, agreements and forgotten password, settings, feedback, log out. */
public class AccountJobsTest extends AppTestBase {
    /**
     * Used for the UserManager values the tests check and for the connectivity service whose
     * network is removed in loginChecks.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openFromDrawer; null until then, and later steps such as receiveResult need it.
     */
    private MainActivity main;
    /**
     * The start recorded by the drawer click: its intent and request code, kept so results and
     * second screens can reuse them.
     */
    private ShadowActivity.IntentForResult started;

    /** MainActivity, then the drawer item: the screen it starts, built from the intent it sent. */
    private KindsFragmentActivity openFromDrawer(int item) {
        // setup() takes the activity through create, start and resume, so its drawer views exist
        // before the click.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(item).performClick();
        // Popping this start means a later getNextStartedActivityForResult on main returns only
        // starts made after it, as logOutFromSettings relies on.
        started = shadowOf(main).getNextStartedActivityForResult();
        KindsFragmentActivity kf = kinds(started.intent);
        // The fragment is added by a transaction that runs on the looper, so both the fragment and
        // its view are awaited before anyone looks them up.
        waitFor(() -> top(kf) != null && top(kf).getView() != null);
        return kf;
    }

    /**
     * Whatever page the screen shows now; null before the first fragment is added.
     */
    private static Fragment top(KindsFragmentActivity kf) {
        return kf.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Looks the id up in the current fragment's view only, so the id must belong to that page.
     * idle() runs the transactions the click posted, so top(kf) already shows the next page on
     * return.
     */
    private static View click(KindsFragmentActivity kf, int id) {
        View v = top(kf).getView().findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    /**
     * Only sets the text; the value counts when a later click on the page reads it.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * The phone and email pages are child fragments of the register fragment, so they are searched
     * in its child manager. Null when the page is not added yet, which register() waits out.
     */
    private static View page(Fragment register, Class<?> type) {
        for (Fragment f : register.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    /** The register screen from the login screen, with both its pages built. */
    private Fragment register(KindsFragmentActivity kf) {
        // The login page's register button replaces the login fragment with the register fragment.
        click(kf, R.id.btn_register);
        Fragment reg = top(kf);
        assertTrue(reg instanceof UserRegisterFragment);
        // Both pages are needed: tests switch between them without waiting again.
        waitFor(() -> page(reg, RegisterPhoneFragment.class) != null && page(reg, RegisterEmailFragment.class) != null);
        return reg;
    }

    /** Types the (id, text) pairs, clicks the button and checks the toast it shows at once. */
    private static void toast(String expected, View page, int button, Object... fields) {
        // fields alternate id and text, e.g. (R.id.et_phone, "1381234567") types one field; an odd
        // count overruns the array. Fields not named keep their earlier text, so successive calls
        // build on each other.
        for (int i = 0; i < fields.length; i += 2) {
            type(page, (Integer) fields[i], (String) fields[i + 1]);
        }
        // idle() runs only what is already posted, so the toast must come from the click's own
        // checks, not from a server answer, which the one-argument toast waits for instead.
        page.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper for a second of real time: the answers of the requests under way arrive. */
    private static void runASecond() {
        // waitFor idles 100 ms of looper time and sleeps 10 ms of real time per pass, so request
        // threads get real time to answer and their callbacks then run.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper task by task until the login's progress shows: its request is under way. */
    private static void untilLoggingIn() {
        // Bounded by 10 s of real time. runOneTask runs a single task per pass, so the loop stops
        // as soon as the login progress dialog shows, before the tasks queued behind it run.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || !texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("登录中...")) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The drawer's avatar: "default" (the app's head art), "loaded" (an image from the server) or null. */
    private static String avatar(MainActivity main) {
        // Anything but a BitmapDrawable, such as no drawable, counts as null.
        ImageView head = (ImageView) main.findViewById(R.id.img_head);
        if (!(head.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap shown = ((BitmapDrawable) head.getDrawable()).getBitmap();
        // A bitmap decoded from R.mipmap.head is "default"; one decoded from a file path is
        // "loaded".
        return shadowOf(shown).getCreatedFromResId() == R.mipmap.head ? "default"
                : shadowOf(shown).getCreatedFromPath() != null ? "loaded" : null;
    }

    @Test
    public void logInFromTheLoginGate() {
        // With no one logged in, the head opens the login screen under REQUEST_LOGIN.
        KindsFragmentActivity kf = openFromDrawer(R.id.img_head);
        assertEquals(MainActivity.REQUEST_LOGIN, started.requestCode);
        assertTrue(top(kf) instanceof LoginFragment);
        assertEquals("default", avatar(main));
        View login = top(kf).getView();
        type(login, R.id.et_account, "13700000005");
        type(login, R.id.et_password, "shu+1111"); // a '+' reaches the server as typed
        click(kf, R.id.btn_login);
        waitFor(kf::isFinishing);
        // The screen finishes with RESULT_OK after a good login.
        assertEquals(Activity.RESULT_OK, shadowOf(kf).getResultCode());
        // The user ID comes from the server's login answer for this account.
        assertEquals("10005", UserManager.getUserID(app));
        assertEquals("shu+1111", UserManager.getPassword(app));
        // The result is handed to MainActivity by hand; the avatar is then expected to switch from
        // default to the server's image.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> "loaded".equals(avatar(main)));
    }

    @Test
    public void leavingTheLoginScreenWhileItLogsIn() {
        // Built by hand instead of with kinds() so the screen can be taken through pause, stop and
        // destroy.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.img_head).performClick();
        ActivityController<KindsFragmentActivity> screen = Robolectric.buildActivity(KindsFragmentActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        KindsFragmentActivity kf = screen.get();
        waitFor(() -> top(kf) != null && top(kf).getView() != null);
        View login = top(kf).getView();
        type(login, R.id.et_account, "13800000001");
        type(login, R.id.et_password, "123456");
        login.findViewById(R.id.btn_login).performClick();
        login.findViewById(R.id.back).performClick(); // the screen closes before the answer comes
        screen.pause().stop().destroy();
        // No assertion: the test passes if the late login answer, arriving during runASecond,
        // throws nothing after the screen is gone.
        runASecond();
    }

    @Test
    public void loginChecks() {
        // Settings with no login opens the login page.
        KindsFragmentActivity kf = openFromDrawer(R.id.setting);
        View login = top(kf).getView();
        // Both fields empty: the check fails before any request.
        toast("账户名或密码为空", login, R.id.btn_login);
        type(login, R.id.et_account, "13800000001");
        type(login, R.id.et_password, "654321");
        login.findViewById(R.id.btn_login).performClick();
        // The failure answer comes from the server on another thread, so it is awaited rather than
        // read at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        assertEquals("登录失败 密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(kf.isFinishing());
        assertFalse(UserManager.isLogin());
        // Without an active network the click fails in its own check, so the toast is there after
        // idle().
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        toast("网络不可用", login, R.id.btn_login);
    }

    @Test
    public void registerByPhoneWithSmsCode() {
        KindsFragmentActivity kf = openFromDrawer(R.id.img_head);
        View phone = page(register(kf), RegisterPhoneFragment.class);
        type(phone, R.id.et_phone, "13812345678");
        TimeButton get = (TimeButton) phone.findViewById(R.id.btn_get);
        String label = get.getText().toString();
        get.performClick();
        // The button is disabled once the code request has been sent and its countdown starts.
        waitFor(() -> !get.isEnabled());
        assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
        assertTrue(get.getText().toString().endsWith("秒后重新获取"));
        // Looper time, not real time, so 61 seconds pass at once and the countdown ends, restoring
        // the button and its first label.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertTrue(get.isEnabled());
        assertEquals(label, get.getText().toString());

        // The stub server keeps the code it sent for each number.
        type(phone, R.id.et_sign, server.lastSmsCode("13812345678"));
        type(phone, R.id.et_pass, "pass+1234");
        phone.findViewById(R.id.btn_rg).performClick();
        waitFor(kf::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(kf).getResultCode());
        assertEquals("13812345678", UserManager.currentUserInfo.getUserAccount());
        assertEquals("13812345678", UserManager.getAccount(app));
        // The stored password keeps its '+': the login URL sends it encoded as %2B and the server
        // answers result 1.
        assertTrue(get(Urls.loginUrl + "loginName=13812345678&passWord=pass%2B1234").contains("\"result\":\"1\""));
    }

    @Test
    public void registerByEmailWithCaptcha() {
        KindsFragmentActivity kf = openFromDrawer(R.id.img_head);
        Fragment reg = register(kf);
        // The email tab moves the pager to its second page, index 1.
        reg.getView().findViewById(R.id.btn_email).performClick();
        assertEquals(1, ((ViewPager) reg.getView().findViewById(R.id.register_view)).getCurrentItem());
        View email = page(reg, RegisterEmailFragment.class);
        email.findViewById(R.id.iv_sign).performClick(); // a new captcha
        type(email, R.id.et_email, "newreader@example.com");
        type(email, R.id.et_pass, "secret99");
        // Upper-cased here and used as is in leavingRegistrationWhileItLogsIn, so the captcha
        // check accepts either case.
        type(email, R.id.et_sign, BPUtil.getInstance().getCode().toUpperCase());
        email.findViewById(R.id.btn_rg).performClick();
        waitFor(kf::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(kf).getResultCode());
        assertEquals("newreader@example.com", UserManager.currentUserInfo.getUserAccount());
        // The nick of an email account is the part before the '@'.
        assertEquals("newreader", UserManager.currentUserInfo.getUserNick());
    }

    @Test
    public void leavingRegistrationWhileItLogsIn() {
        KindsFragmentActivity kf = openFromDrawer(R.id.img_head);
        View phone = page(register(kf), RegisterPhoneFragment.class);
        type(phone, R.id.et_phone, "13812345678");
        phone.findViewById(R.id.btn_get).performClick();
        waitFor(() -> server.lastSmsCode("13812345678") != null);
        type(phone, R.id.et_sign, server.lastSmsCode("13812345678"));
        type(phone, R.id.et_pass, "pass1234");
        phone.findViewById(R.id.btn_rg).performClick();
        // The one-argument toast from AppTestBase waits for the server's answer.
        toast("注册成功");
        // Stops with the login after the registration in flight, so the back click lands during
        // it.
        untilLoggingIn();
        click(kf, R.id.back); // leaves while the login after the registration is under way
        runASecond();
        // Back from the register page leads to the login page, and the late login answer must not
        // change that.
        assertTrue(top(kf) instanceof LoginFragment);

        // Without the reset, the next toast("注册成功") would match the earlier toast at once.
        ShadowToast.reset();
        Fragment reg = register(kf);
        reg.getView().findViewById(R.id.btn_email).performClick();
        View email = page(reg, RegisterEmailFragment.class);
        type(email, R.id.et_email, "newreader@example.com");
        type(email, R.id.et_pass, "secret99");
        type(email, R.id.et_sign, BPUtil.getInstance().getCode());
        email.findViewById(R.id.btn_rg).performClick();
        toast("注册成功");
        untilLoggingIn();
        click(kf, R.id.back);
        runASecond();
        assertTrue(top(kf) instanceof LoginFragment);

        // the one-page email register screen: it closes before its login starts
        ShadowToast.reset();
        // The "fragment" extra picks the page; this one shows the email register form on its own.
        ActivityController<KindsFragmentActivity> alone = Robolectric.buildActivity(KindsFragmentActivity.class,
                new Intent(app, KindsFragmentActivity.class).putExtra("fragment", "RegisterFragment")).setup();
        waitFor(() -> top(alone.get()).getView() != null);
        View one = top(alone.get()).getView();
        type(one, R.id.et_email, "another@example.com");
        type(one, R.id.et_pass, "secret99");
        type(one, R.id.et_sign, BPUtil.getInstance().getCode());
        one.findViewById(R.id.btn_rg).performClick();
        toast("注册成功");
        one.findViewById(R.id.back).performClick();
        alone.pause().stop().destroy();
        runASecond();
    }

    @Test
    public void registerChecks() {
        KindsFragmentActivity kf = openFromDrawer(R.id.img_head);
        Fragment reg = register(kf);
        View phone = page(reg, RegisterPhoneFragment.class);
        // The phone checks run in this order: empty number, then format for the code button.
        toast("手机号码为空", phone, R.id.btn_get);
        toast("手机号码格式不正确", phone, R.id.btn_get, R.id.et_phone, "1381234567");
        type(phone, R.id.et_phone, "13800000001");
        phone.findViewById(R.id.btn_get).performClick();
        // Whether the number is taken is the server's answer, so it is awaited.
        toast("该手机号已注册");
        toast("手机号码不能为空", phone, R.id.btn_rg, R.id.et_phone, "");
        // The number is invalid again yet the empty-code toast shows: the register button checks
        // empty phone, then empty code, then phone format, then password.
        toast("验证码为空", phone, R.id.btn_rg, R.id.et_phone, "1381234567");
        toast("手机格式不正确", phone, R.id.btn_rg, R.id.et_sign, "000000");
        toast("密码不能为空", phone, R.id.btn_rg, R.id.et_phone, "13812345678");
        // Five characters fail the password format; six pass it, as validatorRules shows.
        toast("密码格式不正确", phone, R.id.btn_rg, R.id.et_pass, "12345");
        type(phone, R.id.et_pass, "123456");
        phone.findViewById(R.id.btn_rg).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("注册失败"));
        // "000000" is not the code the server sent, so the server refuses it.
        assertEquals("注册失败 验证码错误", ShadowToast.getTextOfLatestToast());

        View email = page(reg, RegisterEmailFragment.class);
        // Email checks in order: empty email, email format, empty password, 6 to 16 characters,
        // empty captcha, wrong captcha.
        toast("邮箱不能为空", email, R.id.btn_rg);
        toast("邮箱格式不正确", email, R.id.btn_rg, R.id.et_email, "reader@example");
        toast("密码为空", email, R.id.btn_rg, R.id.et_email, "reader@example.com");
        toast("请输入6-16个字符的密码", email, R.id.btn_rg, R.id.et_pass, "abc");
        toast("验证码不能为空", email, R.id.btn_rg, R.id.et_pass, "abc12345");
        // One extra character makes the captcha wrong.
        toast("验证码输入错误", email, R.id.btn_rg, R.id.et_sign, BPUtil.getInstance().getCode() + "x");
        type(email, R.id.et_sign, BPUtil.getInstance().getCode());
        email.findViewById(R.id.btn_rg).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("注册失败"));
        // The server already holds this address as registered.
        assertEquals("注册失败 该账号已注册", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.isLogin());
    }

    @Test
    public void agreementLinksOfBothRegisterPages() {
        KindsFragmentActivity kf = openFromDrawer(R.id.img_head);
        Fragment reg = register(kf);
        for (Class<?> type : new Class<?>[] {RegisterPhoneFragment.class, RegisterEmailFragment.class}) {
            TextView line = (TextView) page(reg, type).findViewById(R.id.tv_agree);
            Spanned text = (Spanned) line.getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            // Each page's agreement line carries exactly two links.
            assertEquals(2, links.length);
            String[] expect = {"软件使用协议", "网络用户注册服务协议"}; // each page is titled as its link names it
            for (int i = 0; i < 2; i++) {
                // Each link covers its title in 《》 brackets.
                assertEquals("《" + expect[i] + "》", text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
                // The span's onClick is called directly, as a tap on it would.
                links[i].onClick(line);
                shadowOf(Looper.getMainLooper()).idle();
                Fragment shown = top(kf);
                // The class name is the failure message, to show which page came up instead.
                assertTrue(shown.getClass().getName(), (i == 0 ? SoftwareAgreeFragment.class : AgreementFragment.class).isInstance(shown));
                // Split into lines so the title must be a whole line of the page, not part of one.
                assertTrue(Arrays.asList(texts(shown.getView()).split("\n")).contains(expect[i]));
                click(kf, R.id.back);
                assertTrue(top(kf) instanceof UserRegisterFragment);
            }
        }
        click(kf, R.id.back); // the register page's own back leads to the login page
        assertTrue(top(kf) instanceof LoginFragment);
    }

    @Test
    public void forgottenPassword() {
        KindsFragmentActivity kf = openFromDrawer(R.id.img_head);
        click(kf, R.id.btn_forget_pass);
        assertTrue(top(kf) instanceof LosePassWordFragment);
        View lose = top(kf).getView();
        // Empty account, then empty captcha, then wrong captcha are checked before any request.
        toast("账户名不能为空", lose, R.id.losepassnext);
        toast("验证码不能为空", lose, R.id.losepassnext, R.id.et_account, "13900000009");
        toast("验证码输入错误", lose, R.id.losepassnext, R.id.et_password, "zzzzz");
        type(lose, R.id.et_password, BPUtil.getInstance().getCode());
        lose.findViewById(R.id.losepassnext).performClick();
        // An unknown account is the server's answer, so it is awaited and the page stays.
        toast("该账号不存在");
        assertTrue(top(kf) instanceof LosePassWordFragment);

        // The captcha typed above is still in its field and still valid.
        type(lose, R.id.et_account, "13800000001");
        lose.findViewById(R.id.losepassnext).performClick();
        waitFor(() -> top(kf) instanceof LosepassSuccessFragment);
        assertTrue(texts(top(kf).getView()).contains("找回密码"));
        // The stub server keeps the new password it sent for each account.
        String sent = server.lastResetPassword("13800000001");
        assertNotNull(sent);
        click(kf, R.id.btn_back_login);
        assertTrue(top(kf) instanceof LoginFragment);
        // the password the server sent now logs in
        View login = top(kf).getView();
        type(login, R.id.et_account, "13800000001");
        type(login, R.id.et_password, sent);
        click(kf, R.id.btn_login);
        waitFor(kf::isFinishing);
        // The ID the stub server gives this account.
        assertEquals("10001", UserManager.currentUserInfo.getUserId());
    }

    @Test
    public void settingsWifiCacheAbout() throws Exception {
        // Saved first so the settings page opens instead of the login page.
        loginSaved("13800000001", "123456");
        KindsFragmentActivity kf = openFromDrawer(R.id.setting);
        assertEquals(MainActivity.REQUEST_SETTING, started.requestCode);
        assertTrue(top(kf) instanceof SettingFragment);
        // One click turns the switch on, so it starts off; the stored value follows it.
        ToggleButton wifi = (ToggleButton) click(kf, R.id.btn_toggle);
        assertTrue(wifi.isChecked());
        assertTrue(UserManager.getWifi(app));
        click(kf, R.id.layout_clear);
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        click(kf, R.id.layout_about);
        // The about box is the latest dialog the looper showed.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(texts(about.getWindow().getDecorView()).contains("书香"));

        // A second screen from the same intent shows the switch on: the page reads the stored
        // value.
        KindsFragmentActivity again = kinds(started.intent);
        waitFor(() -> top(again) != null && top(again).getView() != null);
        assertTrue(((ToggleButton) top(again).getView().findViewById(R.id.btn_toggle)).isChecked());
    }

    @Test
    public void feedbackFromSettings() throws Exception {
        loginSaved("13800000001", "123456");
        KindsFragmentActivity kf = openFromDrawer(R.id.setting);
        click(kf, R.id.layout_advice);
        assertTrue(top(kf) instanceof AdviceFragment);
        View advice = top(kf).getView();
        toast("标题不能为空哦！", advice, R.id.btn_send_advice);
        toast("意见不能为空哦！", advice, R.id.btn_send_advice, R.id.et_title, "字体");
        type(advice, R.id.et_advice, "希望能调大字号");
        // The counter shows the number of characters typed: the advice has seven.
        assertEquals("7", ((TextView) advice.findViewById(R.id.tv_count)).getText().toString());
        advice.findViewById(R.id.btn_send_advice).performClick();
        waitFor(() -> texts(advice).contains("感谢您的反馈"));
        // The server keeps the account, the title and the text of the last feedback.
        String[] kept = server.lastFeedback();
        assertEquals("13800000001", kept[0]);
        assertEquals("字体", kept[1]);
        assertEquals("希望能调大字号", kept[2]);
        // After the thanks the page returns to settings by itself.
        waitFor(() -> top(kf) instanceof SettingFragment);
    }

    @Test
    public void logOutFromSettings() throws Exception {
        loginSaved("13800000001", "123456");
        KindsFragmentActivity kf = openFromDrawer(R.id.setting);
        // A saved login makes the drawer load the server's avatar.
        waitFor(() -> "loaded".equals(avatar(main)));
        click(kf, R.id.rv_bottom);
        // Logging out finishes the screen at once, with no request awaited.
        assertTrue(kf.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(kf).getResultCode());
        assertFalse(UserManager.isLogin());
        // The saved account and password are emptied.
        assertEquals("", UserManager.getAccount(app));
        assertEquals("", UserManager.getPassword(app));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The default avatar is back as soon as the result arrives.
        assertEquals("default", avatar(main));
        main.findViewById(R.id.setting).performClick();
        // With no login the settings item now opens the login page.
        assertEquals("LoginFragment", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("fragment"));

        // the settings page without a login
        KindsFragmentActivity other = kinds(started.intent);
        waitFor(() -> top(other) != null && top(other).getView() != null);
        click(other, R.id.rv_bottom);
        assertEquals("您还未登录，请登录后重试", ShadowToast.getTextOfLatestToast());
        // Logging out without a login only shows the toast and keeps the screen.
        assertFalse(other.isFinishing());
    }

    @Test
    public void validatorRules() {
        // A mobile number is accepted at eleven digits starting with 1; ten, twelve, or a leading
        // 2 fail.
        assertTrue(Util.mobileNumVerify("13800000001"));
        assertFalse(Util.mobileNumVerify("1380000000"));
        assertFalse(Util.mobileNumVerify("138000000012"));
        assertFalse(Util.mobileNumVerify("23800000001"));
        // An address needs text before '@', an '@', and a dot in the domain.
        assertTrue(Util.mailAddressVerify("reader@example.com"));
        assertFalse(Util.mailAddressVerify("reader@example"));
        assertFalse(Util.mailAddressVerify("reader.example.com"));
        assertFalse(Util.mailAddressVerify("@example.com"));
        // Passwords from 6 to 16 characters pass; 5 and 17 fail.
        assertTrue(Util.passWordVerify("123456"));
        assertTrue(Util.passWordVerify("abcdefghijklmnop"));
        assertFalse(Util.passWordVerify("12345"));
        assertFalse(Util.passWordVerify("abcdefghijklmnopq"));
    }
}
