/*
 * Launch screen that shows a two-image guide on first use, then a welcome layout while it attempts
 * an automatic login. The guide ends when the user swipes left on its second page, which records
 * this class as guided. tryLogin uses the saved account and password; when either is missing it
 * falls back to tryOtherLogin, which uses saved third-party credentials. Every path (request
 * success, request failure, no network or no credentials) ends with goMainActivity scheduled two
 * seconds later.
 */
package founder.com.xm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.SystemExit;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.CircleIndicator;

import rmkj.lib.utils.RMDeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * @Description: 引导界面 | 欢迎界面
 */
public class WelcomeActivity extends Activity {
    private ViewPager pager;
    private CircleIndicator indicator;
    /**
     * x1 holds the ACTION_DOWN x coordinate and x2 the ACTION_UP x coordinate, in pixels, on the
     * last guide page; their difference detects a leftward swipe.
     */
    private float x1;
    private float x2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemExit.addActivity(this);

        // The guided flag is keyed by this class's name.
        if (UserManager.activityIsGuided(this,getClass().getName())){ //activity已经引导过则不再显示
            startLogo();
        }
        else {
            startGuide();
        }
    }
    private void startGuide(){ //引导页
        // The layout is inflated by hand so that pager and indicator can be looked up on the view
        // before it becomes the content view.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_guide, null);
        pager = (ViewPager) view.findViewById(R.id.guidepager);
        indicator = (CircleIndicator) view.findViewById(R.id.circle);
        pager.setAdapter(new GuideAdapter());
        indicator.setViewPager(pager);

        setContentView(view);
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 1 is the last page, because GuideAdapter holds two images.
                if(pager.getCurrentItem() == 1){
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        x1 = event.getX();
                    }
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        x2 = event.getX();
                        // Example: down at 600 and up at 500 gives 100, which is over 50, so the
                        // guide ends; up at 560 gives 40, which does nothing; a rightward swipe
                        // gives a negative value.
                        if(x1 - x2 > 50){
                            // The flag is saved before startLogo, so the next launch skips the
                            // guide.
                            UserManager.setIsGuided(WelcomeActivity.this,WelcomeActivity.this.getClass().getName());
                            startLogo();
                        }
                        }
                    }
                // Returning false leaves the event to ViewPager, so paging still works.
                return false;
            }
        });
    }
    private void startLogo(){//欢迎页
        // The welcome layout stays visible through the login request and the two-second delay.
        setContentView(R.layout.activity_wel);
        tryLogin();
    }

    // 对查询参数做URL编码
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private void tryOtherLogin() {
        //加载第三方登录信息
        String token = UserManager.getOtherToken(this);
        String loginName = UserManager.getOtherLoginName(this);
        String nick = UserManager.getOtherNick(this);
        String iconUrl = UserManager.getOtherIconUrl(this);
        // All four saved values are required; if any is empty, no request is sent.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(loginName) && !TextUtils
                .isEmpty(nick) && !TextUtils.isEmpty(iconUrl)) {//不为空
            //判断网络连接
            boolean isonline = Util.isNetworkAvailable(this);
            if (isonline) {
                //联网判断
                String url = "http://203.0.113.10/api_public/37.otherLogin.php?loginName=" +
                        encode(loginName) + "&avatar=" + encode(iconUrl) + "&nickName=" + encode(nick) + "&otherLoginCode="
                        + encode(token) + "&deviceID=" + RMDeviceUtils.getDeviceUniqueString(this) + "&" +
                        "deviceOS=android&lon=0&lat=0";
                // The device ID is appended without encoding, and lon and lat are fixed at 0.
                HttpUtils http = new HttpUtils();

                http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Runs inside the callback before the delay is scheduled, so it completes
                        // before MainActivity starts.
                        JsonParser.prepareLogin(responseInfo.result);

                        // 2 * 1000 ms is the two-second pause before the main screen opens.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goMainActivity();
                            }
                        }, 2 * 1000);

                    }


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure the app still moves on to the main screen, with no error
                        // shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goMainActivity();
                            }
                        }, 2 * 1000);


                    }
                });

            } else {
                // With no network, the request is skipped and the same delay applies.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goMainActivity();
                    }
                }, 2 * 1000);

            }
        } else {
            // With no saved third-party login, the app goes straight to the delayed main screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goMainActivity();
                }
            }, 2 * 1000);
        }
    }

    private void tryLogin() {
        //测试用户名密码是否匹配的正常逻辑
        //加载用户名
        String account = UserManager.getAccount(this);
        String pwd = UserManager.getPassword(this);
        // Both values must be non-empty; otherwise the third-party login is tried instead.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {//不为空
            //判断网络连接
            boolean isonline = Util.isNetworkAvailable(this);
            if (isonline) {
                //联网判断
                String url = Urls.loginUrl + "loginName=" + encode(account) + "&passWord=" + encode(pwd) +"&" +
                        "deviceID=" + RMDeviceUtils.getDeviceUniqueString(this) + "&deviceOS=" +
                        "android&lon=0&lat=0";
                // Urls.loginUrl is joined directly to "loginName=", so it must already end with
                // the query separator.
                HttpUtils http = new HttpUtils();

                http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JsonParser.prepareLogin(responseInfo.result);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goMainActivity();
                            }
                        }, 2 * 1000);

                    }


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goMainActivity();
                            }
                        }, 2 * 1000);


                    }
                });
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goMainActivity();
                    }
                }, 2 * 1000);

            }

        } else {
            tryOtherLogin();

        }
    }


    private void goMainActivity() {

        Intent in = new Intent(this, MainActivity.class);
        startActivity(in);
        // Finishing removes this screen, so pressing back in MainActivity does not return here.
        finish();

    }


    private class GuideAdapter extends PagerAdapter{//引导页适配器

        /**
         * Two entries make getCount 2, which matches the page index 1 checked in onTouch.
         */
        private int[] drawable = new int[]{
                R.mipmap.guide1,
                R.mipmap.guide2
        };

        @Override
        public int getCount() {
            return drawable.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the ImageView that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            ImageView imageView = new ImageView(context);
            // FIT_XY stretches the image to fill the page, ignoring its aspect ratio.
            imageView.setImageResource(drawable[position]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


}
