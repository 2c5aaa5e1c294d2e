/*
 * Builds and runs an abstract reading screen: one RelativeLayout stacks the reading view (header,
 * a body hosting the subclass's document view, footer), a toolbar dialog above it and a hidden
 * full-screen black image overlay on top. Subclasses supply the document type, the document view
 * and position and paging methods. The base class turns toolbar taps, popup panels (progress,
 * font, brightness, theme, sound-key paging), screen taps and key presses into changes on the
 * shared ReadingSetting instance and into callbacks that receive the document view. onCreate must
 * set the document type before any panel is built, because it decides which rows are hidden.
 * Settings are saved in onStop, and onDestroy restores the captured brightness and unregisters the
 * battery receiver from onCreate.
 */
package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.SaveResourceImgToSDCardUtil;
import founder.com.xm.util.ShareUtil;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.Timer;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.android.ggebook.reading.view.RMDigitalClock;
import rmkj.android.ggebook.reading.view.RMWebContentViewTool;
import rmkj.android.ggebook.reading.view.ReadingUIListener;
import rmkj.lib.application.brightness.RMBrightnessHelper;
import rmkj.lib.read.util.RMWebUIHelper;

/**
 * CustomView is the subclass's document view type; the same instance is hosted in the body layout
 * and handed back to every reading callback, such as onFontSize or onMoreTheme.
 */
public abstract class ReadingLayoutBaseActivity<CustomView extends View> extends BaseActivity implements
        View.OnClickListener, ReadingUIListener<CustomView> {
    /**
     * Image shown inside the ivLayout overlay; freeDocView detaches it and nulls it.
     */
    protected ImageView ivFullChapter;
    /**
     * Set once in onCreate from getDocumentView and passed as the target to every settings
     * callback; freeDocView sets it to null.
     */
    private CustomView docView;

    /**
     * Assigned only by initCommentWindow, so setCommentList works only after that panel has been
     * built.
     */
    private ListView commentListView;
    /**
     * Battery text in the reading view, filled by CellReceiver on each battery broadcast.
     */
    private TextView cellTV;

    public boolean isInTrial() {
        return isInTrial;
    }

    public void setInTrial(boolean isInTrial) {
        this.isInTrial = isInTrial;
    }

    /**
     * Plain flag, read and written only through isInTrial and setInTrial.
     */
    private boolean isInTrial = false;
    /**
     * Current book; the share, comment and detail buttons and shareToBookFriends read it, so it
     * should be set through setShelfBook before the toolbar is used.
     */
    private ShelfBook book;
    private View tryOverView;
    /**
     * Kept in step with tryOverView's visibility by showTryOverView and hideTryOverView.
     */
    private boolean isTryOverShow = false;

    public void setShelfBook(ShelfBook book) {
        this.book = book;
    }
    /**
     * Has no effect, and leaves isTryOverShow unchanged, while tryOverView is null.
     */
    public void showTryOverView() {
        if (tryOverView != null) {
            isTryOverShow = true;
            tryOverView.setVisibility(View.VISIBLE);
        }
    }
    public void hideTryOverView() {
        if (tryOverView != null) {
            isTryOverShow = false;
            tryOverView.setVisibility(View.GONE);
        }
    }
    /**
     * Empty in this class; a subclass override fills in the trial-end view data.
     */
    public  void initTryOverData(ShelfBook book) {

    }
    public boolean isTryOverShow() {
        return isTryOverShow;
    }

    /**
     * Teardown: drops the document view and empties and nulls each container, from the image
     * overlay inward to the body and reading view and out to fullLayout. The methods that use
     * these fields directly, such as setViewBackgroundAndFontColor, getContentView and
     * showContentTool(Rect), must not run afterwards.
     */
    protected void freeDocView() {
        if (docView != null) {
            docView = null;
        }
        if (ivLayout != null) {
            if (ivFullChapter != null) {
                ivLayout.removeView(ivFullChapter);
                ivFullChapter = null;
            }
            ivLayout.removeAllViews();
            ivLayout = null;
        }

        if (bodyLayout != null) {
            bodyLayout.removeAllViews();
            bodyLayout = null;
        }
        if (readView != null) {
            readView.removeAllViews();
            readView = null;
        }
        if (fullLayout != null) {
            fullLayout.removeAllViews();
            fullLayout = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: initDialogView and every panel switch on doc_type, and a switch on a
        // null enum throws.
        doc_type = getDocType();

        // Fetched before initReadView so it can be placed in the body; a null result leaves the
        // body empty.
        docView = getDocumentView(savedInstanceState);

        fullLayout = new RelativeLayout(this);
        // In a RelativeLayout later children draw on top, so the order here gives page, then
        // toolbar dialog, then image overlay.
        fullLayout.addView(initReadView(docView),
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullLayout.addView(initDialogView(),
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Returning false means this image never consumes a touch, so the event is offered to the
        // views beneath it in fullLayout.
        ivFullChapter = new ImageView(this){
            @Override
            public boolean onTouchEvent(MotionEvent event) {

                return false;
            }
        };
        ivFullChapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivLayout = new RelativeLayout(this);
        ivLayout.addView(ivFullChapter, new   RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Overlay starts hidden; the black background fills the space FIT_CENTER leaves around the
        // image.
        ivLayout.setVisibility(View.GONE);
        ivLayout.setBackgroundColor(Color.BLACK);
        fullLayout.addView(ivLayout, new   RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Toolbar starts hidden, so isToolViewVisible reports false until showToolView runs.
        dialogView.setVisibility(View.GONE);
        // getContentView returns fullLayout, so this call has to wait until all three layers are
        // added.
        setContentView(getContentView());

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it is registered; onDestroy unregisters it.
        receiver = new CellReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiver, filter);
    }

    //分享到图书圈
    protected  void shareToBookFriends(){
        // Stops with a toast when no book is set or the user is not logged in; otherwise opens
        // KindsFragmentActivity on ShareToCircleFragment, passing the book as a Parcelable under
        // "book".
        if(book==null){
            Util.showToast(this,"获取图书信息失败");
            return;
        }
        if(!UserManager.isLogin()){
            Util.showToast(this,"请先登录");
            return;
        }
        Intent intent=new Intent(this, KindsFragmentActivity.class);
        intent.putExtra("fragment", "ShareToCircleFragment");
        Bundle bundle=new Bundle();
        bundle.putParcelable("book",book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Returns the root built in onCreate; it is null before onCreate and after freeDocView.
     */
    public final View getContentView() {
        return fullLayout;
    }

    /**
     * Empty in this class; subclasses override it to add a page-turn animation.
     */
    protected  void pagingRightAnimation(){

    }
    /**
     * Posts to the UI thread so it can be called from worker threads; the null check covers calls
     * made before initReadView has found the header text view.
     */
    protected final void setReadChaptername(final String chapterName) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tv_head_chaptername != null) {
                    tv_head_chaptername.setText(chapterName);
                }
            }
        });

    }

    /**
     * percent is a fraction from 0 to 1, shown with two decimals: 0.4567 becomes "45.67%". Like
     * the chapter name, it is posted to the UI thread.
     */
    protected final void setReadPercent(final float percent) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tv_footer_percent != null) {
                    String percentString = String.format("%.02f%%", percent * 100);
                    tv_footer_percent.setText(percentString);
                }
            }
        });

    }

    /**
     * Unlike the float version this writes the view directly, so callers must be on the UI thread.
     * The ratio is clamped: current above total gives 100%, total 0 gives 0%, and 3 of 8 gives
     * "37.50%".
     */
    protected final void setReadPercent(int current, int total) {
        if (tv_footer_percent != null) {
            String percentString = String.format("%.02f%%", 100.0f *

                    (current > total ? 1 : (total == 0 ? 0 : (float) current / total)));
            tv_footer_percent.setText(percentString);
        }
    }

    protected final void setBookName(ShelfBook book) {
        // Does nothing when the header view or the book is missing, leaving the previous name
        // shown.
        if (tv_head_bookname != null && book != null) {
            tv_head_bookname.setText(book.getBookName());
        }
    }

    /**
     * ivMark is the bookmark shown on the page. The toolbar icon is changed only while the toolbar
     * is visible; otherwise showToolView sets it from ivMark when the toolbar next opens.
     */
    protected void ShowMark() {
        ivMark.setVisibility(View.VISIBLE);
        if (isToolViewVisible()) {
            btnMark.setImageResource(R.mipmap.read_mark_sel);
        }
    }
    protected void HideMark() {
        // INVISIBLE keeps the mark's layout space; showToolView treats any state other than
        // VISIBLE as not marked.
        ivMark.setVisibility(View.INVISIBLE);
        if (isToolViewVisible()) {
            btnMark.setImageResource(R.mipmap.read_mark_nor);
        }
    }
    /**
     * Inflated reading_act_main: header, body and footer plus the battery, clock, mark and
     * selection-tool views.
     */
    private RelativeLayout readView;
    private RelativeLayout fullLayout; // 用来保存内容、dialog 的大布局
    private View dialogView;
    private View headLayout;
    private View footerLayout;
    /**
     * Holds the document view; its measured height is the space available to
     * showContentTool(Rect).
     */
    private RelativeLayout bodyLayout;
    /**
     * Selection action bar inside ll_contentTool; hidden or shown with delete through
     * showContentTool.
     */
    private RMWebContentViewTool contentTool;

    /**
     * Inflates the reading layout and caches its views in fields, which later methods use without
     * null checks. The body is white until a theme is applied.
     */
    private final View initReadView(View contentView) {
        readView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.reading_act_main, null);
        headLayout = readView.findViewById(R.id.layout_header);
        footerLayout = readView.findViewById(R.id.layout_footer);
        cellTV= (TextView) readView.findViewById(R.id.iv_cell);
        bodyLayout = (RelativeLayout) readView.findViewById(R.id.layout_body);
        if (contentView != null) {
            bodyLayout.addView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        }
        bodyLayout.setBackgroundColor(Color.WHITE);
        tv_head_bookname = (TextView) readView.findViewById(R.id.tv_bookname);
        tv_head_chaptername = (TextView) readView.findViewById(R.id.tv_chaptername);

        tv_footer_percent = (TextView) readView.findViewById(R.id.tv_percent);


        ivMark = (ImageView) readView.findViewById(R.id.iv_mark);
        mDigitalClock = (RMDigitalClock) readView.findViewById(R.id.dc_time);
        ll_contentTool=(LinearLayout)readView.findViewById(R.id.ll_contentTool);
        contentTool=(RMWebContentViewTool)ll_contentTool.findViewById(R.id.contentTool);
        // INVISIBLE, unlike GONE, still takes part in measuring, so showContentTool can read a
        // real measured height the first time it opens.
        ll_contentTool.setVisibility(View.INVISIBLE);
        return readView;
    }
    private LinearLayout ll_contentTool;
    /**
     * Tracks whether the selection bar is shown; set by showContentTool and cleared by
     * hideContentTool.
     */
    protected boolean isShowContentTool;
    public  void hideContentTool(){
        isShowContentTool=false;
        ll_contentTool.setVisibility(View.GONE);
    }
    public void setContentToolListener(RMWebContentViewTool.RMEpubContentToolListener toolListener){
        contentTool.setListener(toolListener);
    }
    /**
     * Places the bar 90 px below the touch point and clamps it so its bottom stays within the
     * screen. With screen 1920, bar 200 and y 1700 the margin is 1790, and 1790+200 reaches 1920,
     * so it becomes 1720. noShowDelete hides the delete action.
     */
    public  void showContentTool(Point pt,boolean noShowDelete){
        int y=pt.y;
        int screenHeight= RMWebUIHelper.getScreenHeight(this);
        int H=ll_contentTool.getMeasuredHeight();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_contentTool.getLayoutParams();


        if(noShowDelete){
            contentTool.hideDeleteView();
        }else {
            contentTool.showDeleteView();
        }

        lp.topMargin = y+90;
        if(lp.topMargin+H>=screenHeight){
            lp.topMargin=screenHeight-H;
        }

        ll_contentTool.setLayoutParams(lp);
        isShowContentTool=true;
        ll_contentTool.setVisibility(View.VISIBLE);
    }
    /**
     * Chooses a side of the selection rectangle within the body's height, using a 40 px gap in the
     * tests. With bar 120 and body 1600, a rectangle at top 500 fits above (500 > 160), giving
     * margin 380 and setup(1). At top 100 and bottom 300 it goes below at 340 with setup(0). If
     * neither fits, the bar is centred on the rectangle and setup is not called.
     */
    public void showContentTool(Rect rc,boolean noShowDelete){
           int screenHeight= bodyLayout.getMeasuredHeight();
        int H=ll_contentTool.getMeasuredHeight();
        int gap=40;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_contentTool.getLayoutParams();
            if(rc.top>H+gap){
                contentTool.setup(1);
                lp.topMargin=rc.top-H;
            }else if(rc.bottom<screenHeight-H-gap){
                contentTool.setup(0);
                lp.topMargin=rc.bottom+gap;
            }else{
                lp.topMargin =(rc.top+rc.bottom)/2;
            }

        ll_contentTool.setLayoutParams(lp);
        isShowContentTool=true;
        ll_contentTool.setVisibility(View.VISIBLE);
    }

    /**
     * Wires each toolbar button to onClick and keeps the panel container and mark button. The
     * search button is wired for EPUB, hidden for PDF and left without a listener for other types.
     */
    private final View initDialogView() {
        dialogView = LayoutInflater.from(this).inflate(R.layout.reading_act_main_dialog, null);
        dialogView.findViewById(R.id.btn_brightness).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_setting).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_comment).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_share).setOnClickListener(this);
        popLinearlayout = (LinearLayout) dialogView.findViewById(R.id.ll_popup);
        dialogView.findViewById(R.id.btnReturn).setOnClickListener(this);
        dialogView.findViewById(R.id.btnMenu).setOnClickListener(this);
        btnMark = (ImageButton) dialogView.findViewById(R.id.btnMark);
        btnMark.setOnClickListener(this);
        switch (doc_type) {
            case EPUB:
                dialogView.findViewById(R.id.btnSearch).setOnClickListener(this);
                break;
            case PDF:
                dialogView.findViewById(R.id.btnSearch).setVisibility(View.GONE);
                break;
            default:
                break;

        }
        return dialogView;
    }

    /**
     * Holds at most one panel. Panels are cached and reused, and adding a view that already has a
     * parent throws, so every switch empties this container first.
     */
    private LinearLayout popLinearlayout;
    /**
     * The toolbar button now selected, or null; onClick compares against it to toggle.
     */
    private View selectedButton;

    private final void setViewSelected(View t) {
        // At most one toolbar button is selected at a time, and selectedButton holds it. Selecting another
        // button clears the previous one's selected state first.
        if (selectedButton != t) {
            // With nothing selected there is nothing to clear; passing the button already selected
            // changes nothing.
            if (selectedButton == null) {
                selectedButton = t;
                selectedButton.setSelected(true);
            } else {
                selectedButton.setSelected(false);
                selectedButton = t;
                selectedButton.setSelected(true);
            }
        }
    }

    /**
     * Tapping the selected button again deselects it and empties the panel area; any other button
     * goes through the switch. The comment and detail cases read book without a check, so they
     * expect setShelfBook to have been called.
     */
    @Override
    public void onClick(final View v) {
        if (selectedButton == v) {
            v.setSelected(false);
            popLinearlayout.removeAllViews();
            selectedButton = null;
        } else {
            // params is the single LayoutParams used for every panel added, here and in
            // showToolView, so this gravity applies to all of them.
            params.gravity = Gravity.BOTTOM;
            switch (v.getId()) {
                // don't show popup
                case R.id.btn_comment:
                    // Marked selected, but the comment list opens as a separate activity.
                    setViewSelected(v);
                    Intent comment=new Intent(this, KindsFragmentActivity.class);
                    comment.putExtra("fragment", "CommentListFragment");
                    comment.putExtra("bookid", book.getBookId());
                    startActivity(comment);

                    break;
                case R.id.btnMenu:
                    setViewSelected(v);
                    popLinearlayout.removeAllViews();
                    onClickMenu();
                    break;

                case R.id.btn_setting:// 字体
                    setViewSelected(v);
                    popLinearlayout.removeAllViews();
                        // The font panel is built once and also carries the brightness and theme
                        // rows wired by initBright and initMore.
                        popLinearlayout.addView(getFontWindow(), params);

                    break;
                case R.id.btn_brightness:
                    // This button opens the book-detail fragment for the current book id instead
                    // of adding a panel.
                    setViewSelected(v);
                    popLinearlayout.removeAllViews();
                    Intent detail=new Intent(this, KindsFragmentActivity.class);
                    detail.putExtra("fragment", "BookDetailFragment");
                    detail.putExtra("bookid", book.getBookId());
                    startActivity(detail);
                    break;
                case R.id.btn_share:
                    setViewSelected(v);
                    // The share icon is written to storage to get a file path for the share sheet.
                    // The sheet opens only when a book is set, and an empty book name is replaced
                    // by "?".
                    String imagePath = SaveResourceImgToSDCardUtil.getInstance(ReadingLayoutBaseActivity.this).saveBitmap(R.mipmap.share, "icon.png");
                    if(book!=null){
                        String name;
                        if(TextUtils.isEmpty(book.getBookName())){
                            name ="?";
                        }else{
                            name = book.getBookName();
                        }
                        // The share sheet's sharetoF callback is routed to shareToBookFriends.
                        ShareUtil.setListener(new ShareUtil.ShareToFListener(){
                            @Override
                            public void sharetoF() {
                                shareToBookFriends();
                            }
                        });
                        ShareUtil.showShare(this, ShareUtil.getShareContentForBookDetailBean(name), imagePath, false,book.getShareUrl());
                    }
                    break;
                case R.id.btnReturn:
                    // Not selected: leaving the reader needs no toolbar state.
                    onClickFinish();
                    break;

                case R.id.btnMark:
                    setViewSelected(v);
                    popLinearlayout.removeAllViews();
                    onClickMark();
                    break;
                case R.id.btnSearch:
                    setViewSelected(v);
                    popLinearlayout.removeAllViews();
                    onClickSearch();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * If logged in, returns RESULT_OK to the caller and closes; otherwise shows a login message
     * and stays open.
     */
    protected void onClickBuy() {
        if (UserManager.isLogin()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showMessage("您未登录，请先登录");
        }
    }

    /**
     * Whether the toolbar dialog is shown.
     */
    public final boolean isToolViewVisible() {
        // dialogView is created in onCreate, so this must not run earlier.
        return dialogView.getVisibility() == View.VISIBLE;
    }

    /**
     * Leaves the panel and selected button as they are; showToolView resets both when the toolbar
     * reopens.
     */
    public final void hideToolView() {
        Log.e("reader", "hide");
        dialogView.setVisibility(View.GONE);
    }

    /**
     * Opening the toolbar syncs the mark icon from the page mark, clears any button selection and
     * shows the progress panel by default.
     */
    public final void showToolView() {
        if (ivMark.getVisibility() == View.VISIBLE) {
            btnMark.setImageResource(R.mipmap.read_mark_sel);
        } else {
            btnMark.setImageResource(R.mipmap.read_mark_nor);
        }
        dialogView.setVisibility(View.VISIBLE);
        if (selectedButton != null) {
            selectedButton.setSelected(false);
        }
        selectedButton = null;
        popLinearlayout.removeAllViews();
        popLinearlayout.addView(getProgressWindow(), params);

    }

    /**
     * Panel caches: each is built on first request and then reused for the activity's lifetime.
     */
    private View fontWindow = null;
    private View progressWindow = null;
    private View commentWindow = null;
    private View moreWindow = null;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400);
    /**
     * Progress panel's bar; null until that panel is built, which the update methods check for.
     */
    SeekBar seekBar = null;

    /**
     * Put on each panel root so touches on a panel's empty area stop there and do not reach the
     * page below.
     */
    private NoTouchListener ontouch = new NoTouchListener();
    protected View getFontWindow() {
        if (fontWindow == null) {
            fontWindow = initFontWindow();
        }
        return fontWindow;

    }

    /**
     * The view is built once, but loadCommentData runs on every call, so the list is reloaded each
     * time the panel is fetched.
     */
    protected View getCommentWindow() {
        if (commentWindow == null) {
            commentWindow = initCommentWindow();
        }
        loadCommentData();
        return commentWindow;
    }

    private View brightnessWindow = null;
    protected View getBrightnessWindow() {
        if (brightnessWindow == null) {
            brightnessWindow = initBrightPopupWindow();
        }
        return brightnessWindow;
    }

    /**
     * commentListView must already exist, so the comment panel has to be built before an adapter
     * is set.
     */
    public void setCommentList(BaseAdapter adapter) {
        commentListView.setAdapter(adapter);
    }

    /**
     * Toggles between two containers: it starts with linear_comment_listlayout shown and
     * linear_comment_commit hidden. The write button swaps them, and the commit button swaps them
     * back, passes the text as typed (an empty string included) to onCommentCommit and clears the
     * field.
     */
    protected View initCommentWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_comment, null);
        popupWindow_view.setOnTouchListener(ontouch);
        commentListView = (ListView) popupWindow_view.findViewById(R.id.lv_comment);
        final View listViewView = popupWindow_view.findViewById(R.id.linear_comment_commit);
        final View commitViewView = popupWindow_view.findViewById(R.id.linear_comment_listlayout);
        final EditText edittext = (EditText) popupWindow_view.findViewById(R.id.et_create);
        Button writeBtn = (Button) popupWindow_view.findViewById(R.id.btn_write);
        listViewView.setVisibility(View.GONE);
        commitViewView.setVisibility(View.VISIBLE);
        writeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listViewView.setVisibility(View.VISIBLE);
                commitViewView.setVisibility(View.GONE);
            }
        });
        Button commitBtn = (Button) popupWindow_view.findViewById(R.id.btn_commit);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listViewView.setVisibility(View.GONE);
                commitViewView.setVisibility(View.VISIBLE);
                String comment = edittext.getText().toString();
                onCommentCommit(comment);
                edittext.setText("");
            }
        });

        return popupWindow_view;
    }

    /**
     * Both brightness builders assign this field and skbBrightness, so they point at the controls
     * of whichever panel was built last; applyReadingSetting updates only those.
     */
    private ToggleButton btnNightMode;
    private SeekBar skbBrightness;
    /**
     * Screen brightness captured when a brightness row is built; onDestroy restores it only if it
     * is above BRIGHT_MIN, so the 0 default (no row built) restores nothing.
     */
    private int systemCurrentBrightness;

    /**
     * Captures the current brightness before applying the saved one, then attaches the listener
     * before setProgress. The initial setProgress therefore fires onProgressChanged and applies
     * the saved brightness as soon as the value differs from the bar's start. Night mode is hidden
     * for PDF.
     */
    protected View initBrightPopupWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_brightness, null);
        popupWindow_view.setOnTouchListener(ontouch);
        skbBrightness = (SeekBar) popupWindow_view.findViewById(R.id.skbBrightness);
        View btnDecreateBrightness = popupWindow_view.findViewById(R.id.btnDecreateBrightness);
        View btnIncreaseBrightness = popupWindow_view.findViewById(R.id.btnIncreaseBrightness);
        btnNightMode = (ToggleButton) popupWindow_view.findViewById(R.id.btnNightMode);
        btnNightMode.setChecked(ReadingSetting.sharedInstance().isNightMode());
        skbBrightness.setMax(BRIGHT_MAX);
        systemCurrentBrightness = RMBrightnessHelper.getScreenBrightness(this);
        skbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int tmpInt = seekBar.getProgress();
                // The slider's lower values are floored to BRIGHT_MIN, so dragging
                // to the far left never blacks out the screen.
                if (tmpInt <= BRIGHT_MIN) {
                    tmpInt = BRIGHT_MIN;
                }
                setBrightness(tmpInt);
            }
        });
        skbBrightness.setProgress(ReadingSetting.sharedInstance().getBrightness());
        btnDecreateBrightness.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps down by 10 with a floor of 0, so the bar can show values below BRIGHT_MIN.
                // From 15 the bar shows 5, while setBrightness stores and applies 10.
                int tmpInt = Math.max(skbBrightness.getProgress() - 10, 0);
                skbBrightness.setProgress(tmpInt);
                setBrightness(tmpInt);
            }
        });
        btnIncreaseBrightness.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps up by 10 and caps at BRIGHT_MAX: 250 becomes 255.
                int tmpInt = Math.min(skbBrightness.getProgress() + 10, BRIGHT_MAX);
                skbBrightness.setProgress(tmpInt);
                setBrightness(tmpInt);
            }
        });

        btnNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the mode first, then recolours every layer from the shared theme, then
                // notifies the subclass with the document view.
                ReadingSetting.sharedInstance().setNightMode(isChecked);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onBrightnessNightMode(docView, isChecked);
            }
        });

        switch (doc_type) {
            case PDF:
                popupWindow_view.findViewById(R.id.linear_nightmode).setVisibility(View.GONE);
                break;
            default:
                break;

        }

        return popupWindow_view;
    }

    /**
     * Top of the brightness bar; the bottom value the screen gets is BRIGHT_MIN.
     */
    private static final int BRIGHT_MAX = 255;
    private static final int BRIGHT_MIN = 10;

    /**
     * Raises any value below BRIGHT_MIN to it (3 becomes 10, 128 stays 128), stores it in the
     * shared setting and applies it to this window.
     */
    public void setBrightness(int currentBrightness) {
        int brightness = Math.max(currentBrightness, BRIGHT_MIN);
        ReadingSetting.sharedInstance().setBrightness(brightness);
        RMBrightnessHelper.setScreenBrightness(brightness, getWindow());

    }

    @Override
    protected void onStop() {
        // Saving here is what persists every change made in the panels, since the handlers only
        // update the shared instance.
        ReadingSetting.sharedInstance().saveSetting();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Restores the brightness captured when a brightness row was built.
        if (systemCurrentBrightness > BRIGHT_MIN) {
            RMBrightnessHelper.setScreenBrightness(systemCurrentBrightness, getWindow());
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Black overlay holding ivFullChapter; starts hidden and is cleared by freeDocView.
     */
    RelativeLayout ivLayout;
    /**
     * Paints the document view and every layer around it the same colour so none shows a different
     * band, and sets all header and footer text colours. It uses each view directly, so
     * initReadView must have run and the document view must be non-null.
     */
    protected void setViewBackgroundAndFontColor(int viewBackgroundColor, int textColor) {
        docView.setBackgroundColor(viewBackgroundColor);
        readView.setBackgroundColor(viewBackgroundColor);
        headLayout.setBackgroundColor(viewBackgroundColor);
        footerLayout.setBackgroundColor(viewBackgroundColor);
        bodyLayout.setBackgroundColor(viewBackgroundColor);
        tv_head_bookname.setTextColor(textColor);
        tv_head_chaptername.setTextColor(textColor);
        tv_footer_percent.setTextColor(textColor);
        mDigitalClock.setTextColor(textColor);

    }

    /**
     * btnMark is the toolbar button and ivMark the mark on the page; ShowMark, HideMark and
     * showToolView keep the button's icon matched to the mark.
     */
    private ImageButton btnMark;
    private ImageView ivMark;
    private TextView tv_head_bookname;
    private TextView tv_head_chaptername;
    private TextView tv_footer_percent;
    private RMDigitalClock mDigitalClock;
    private BroadcastReceiver receiver;
    private Timer mTimer;

    /**
     * Font size moves in steps of 20 between FONT_SMALL and FONT_LARGE_XX. The bound is tested
     * before stepping, so the last step can pass a bound that is not a multiple of 20 away. The
     * new size is stored in the shared setting before onFontSize gets the document view and an
     * "A+" or "A-" label.
     */
    protected View initFontWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_font, null);
        popupWindow_view.setOnTouchListener(ontouch);

        ImageButton btnFontIncrease = (ImageButton) popupWindow_view.findViewById(R.id.btnFontIncrease);
        ImageButton btnFontDecrease = (ImageButton) popupWindow_view.findViewById(R.id.btnFontDecrease);

        btnFontIncrease.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int size = ReadingSetting.sharedInstance().getFontSize();
                if (size < ReadingSetting.FONT_LARGE_XX) {
                    size += 20;
                    ReadingSetting.sharedInstance().setFontSize(size);
                    onFontSize(docView, "A+");
                }
            }
        });
        btnFontDecrease.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int size = ReadingSetting.sharedInstance().getFontSize();
                if (size > ReadingSetting.FONT_SMALL) {
                    size -= 20;
                    ReadingSetting.sharedInstance().setFontSize(size);
                    onFontSize(docView, "A-");
                }
            }
        });

        btnLineSpacingMax = (RadioButton) popupWindow_view.findViewById(R.id.btnLineSpacingMax);
        btnLineSpacingMiddle = (RadioButton) popupWindow_view.findViewById(R.id.btnLineSpacingMiddle);
        btnLineSpacingSmall = (RadioButton) popupWindow_view.findViewById(R.id.btnLineSpacingSmall);

        // The mapping is crossed: LINE_SPACE_MIN checks btnLineSpacingMax and LINE_SPACE_MAX
        // checks btnLineSpacingSmall. The click handlers and applyReadingSetting use the same
        // mapping, so all three must change together.
        switch (ReadingSetting.sharedInstance().getLineSpace()) {
            case ReadingSetting.LINE_SPACE_MIN:
                btnLineSpacingMax.setChecked(true);
                break;
            case ReadingSetting.LINE_SPACE_MIDDLE:
                btnLineSpacingMiddle.setChecked(true);
                break;
            case ReadingSetting.LINE_SPACE_MAX:
                btnLineSpacingSmall.setChecked(true);
                break;
            default:
                break;
        }
        btnLineSpacingMax.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores the spacing, then passes the stored value to onFontSpacing.
                ReadingSetting.sharedInstance().setLineSpace(ReadingSetting.LINE_SPACE_MIN);
                onFontSpacing(docView, ReadingSetting.sharedInstance().getLineSpace());
            }
        });

        btnLineSpacingMiddle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setLineSpace(ReadingSetting.LINE_SPACE_MIDDLE);
                onFontSpacing(docView, ReadingSetting.sharedInstance().getLineSpace());
            }
        });
        btnLineSpacingSmall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setLineSpace(ReadingSetting.LINE_SPACE_MAX);
                onFontSpacing(docView, ReadingSetting.sharedInstance().getLineSpace());
            }
        });

        // The line-spacing row is shown for EPUB and TEXT, hidden for PDF and left at its layout
        // default for other types.
        switch (doc_type) {
            case EPUB:
                popupWindow_view.findViewById(R.id.linear_fontspace).setVisibility(View.VISIBLE);
                break;
            case TEXT:
                popupWindow_view.findViewById(R.id.linear_fontspace).setVisibility(View.VISIBLE);
                break;
            case PDF:
                popupWindow_view.findViewById(R.id.linear_fontspace).setVisibility(View.GONE);
                break;
            default:
                break;

        }
        // This panel also holds the brightness and theme rows, so it reassigns the shared
        // brightness, night-mode and theme fields to its own controls.
        initBright(popupWindow_view);
        initMore(popupWindow_view);
        return popupWindow_view;
    }

    /**
     * Set by both initMore and initMorePopupWindow; they hold the buttons of the panel built last.
     */
    private RadioButton btnTheme0;
    private RadioButton btnTheme1;
    private RadioButton  btnTheme2;
    private RadioButton  btnTheme3;

    /**
     * Checks the button for the current theme index; an index outside 0 to 3 leaves none checked.
     * Each button stores its index, recolours the layers from the new theme and calls onMoreTheme
     * with the index as a string.
     */
    private void initMore(View popupWindow_view) {

        btnTheme0 = (RadioButton) popupWindow_view.findViewById(R.id.btnTheme0);
        btnTheme1 = (RadioButton) popupWindow_view.findViewById(R.id.btnTheme1);
        btnTheme2 = (RadioButton) popupWindow_view.findViewById(R.id.btnTheme2);
        btnTheme3 = (RadioButton) popupWindow_view.findViewById(R.id.btnTheme3);

        switch (ReadingSetting.sharedInstance().getThemeIndex()) {
            case 0:
                btnTheme0.setChecked(true);
                break;
            case 1:
                btnTheme1.setChecked(true);
                break;
            case 2:
                btnTheme2.setChecked(true);
                break;
            case 3:
                btnTheme3.setChecked(true);
                break;
            default:
                break;
        }
        btnTheme0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setThemeIndex(0);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onMoreTheme(docView, "0");
            }
        });

        btnTheme1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setThemeIndex(1);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onMoreTheme(docView, "1");
            }
        });
        btnTheme2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setThemeIndex(2);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onMoreTheme(docView, "2");
            }
        });

        btnTheme3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setThemeIndex(3);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onMoreTheme(docView, "3");
            }
        });


        // The read-mode row is hidden for PDF.
        switch (doc_type) {

            case PDF:
                popupWindow_view.findViewById(R.id.linear_more_readmode).setVisibility(View.GONE);
                break;
            default:
                break;

        }

    }

    private RadioButton btnLineSpacingSmall;
    private RadioButton btnLineSpacingMiddle;
    private RadioButton btnLineSpacingMax;

    /**
     * Same wiring as initBrightPopupWindow, applied to the font panel's brightness row. It also
     * retakes systemCurrentBrightness and rebinds skbBrightness and btnNightMode to this row.
     */
    private void initBright(View popupWindow_view) {

        skbBrightness = (SeekBar) popupWindow_view.findViewById(R.id.skbBrightness);
        View btnDecreateBrightness = popupWindow_view.findViewById(R.id.btnDecreateBrightness);
        View btnIncreaseBrightness = popupWindow_view.findViewById(R.id.btnIncreaseBrightness);
        btnNightMode = (ToggleButton) popupWindow_view.findViewById(R.id.btnNightMode);
        btnNightMode.setChecked(ReadingSetting.sharedInstance().isNightMode());
        skbBrightness.setMax(BRIGHT_MAX);
        systemCurrentBrightness = RMBrightnessHelper.getScreenBrightness(this);
        skbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int tmpInt = seekBar.getProgress();
                if (tmpInt <= BRIGHT_MIN) {
                    tmpInt = BRIGHT_MIN;
                }
                setBrightness(tmpInt);
            }
        });
        // Set after the listener is attached, so a change from the bar's start value applies the
        // saved brightness at once.
        skbBrightness.setProgress(ReadingSetting.sharedInstance().getBrightness());
        btnDecreateBrightness.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int tmpInt = Math.max(skbBrightness.getProgress() - 10, 0);
                skbBrightness.setProgress(tmpInt);
                setBrightness(tmpInt);
            }
        });
        btnIncreaseBrightness.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int tmpInt = Math.min(skbBrightness.getProgress() + 10, BRIGHT_MAX);
                skbBrightness.setProgress(tmpInt);
                setBrightness(tmpInt);
            }
        });

        btnNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ReadingSetting.sharedInstance().setNightMode(isChecked);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onBrightnessNightMode(docView, isChecked);
            }
        });

        switch (doc_type) {
            case PDF:
                popupWindow_view.findViewById(R.id.linear_nightmode).setVisibility(View.GONE);
                break;
            default:
                break;

        }
    }

    /**
     * Built on first use, which is normally the first showToolView.
     */
    protected View getProgressWindow() {
        if (progressWindow == null) {
            progressWindow = initProgressPopupWindow();
        }
        return progressWindow;

    }

    /**
     * A total of 0 or less becomes 1 to keep the bar's max positive. The label is recomputed from
     * getCurrentPosition and getTotalPosition, not from the argument.
     */
    protected void updateProgressTotal(int total) {
        if (total <= 0) {
            total = 1;
        }
        if (seekBar != null) {
            seekBar.setMax(total);
        }
        if (tv_pro != null) {
            tv_pro.setText(getCurrentPosition() + 1 + "/" + getTotalPosition());
        }
    }

    /**
     * Before the progress panel exists both views are null and the call does nothing.
     */
    protected void updateProgressValue(int value) {
        if (seekBar != null)
            seekBar.setProgress(value);
        if (tv_pro != null) {
            tv_pro.setText(getCurrentPosition() + 1 + "/" + getTotalPosition());
        }
    }

    private TextView tv_pro;

    /**
     * Positions are zero-based: the bar runs from 0 to total-1 and the label is one-based. At
     * position 4 of 10 the bar sits at 4 with max 9 and reads "5/10". The listener is attached
     * after the initial setProgress, and the fromUser test ignores updateProgressValue, so only
     * drags move the document.
     */
    protected View initProgressPopupWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_progress, null);
        popupWindow_view.setOnTouchListener(ontouch);
        seekBar = (SeekBar) popupWindow_view.findViewById(R.id.SkbProgress);
        tv_pro = (TextView) popupWindow_view.findViewById(R.id.progress_text);
        // 设置seekbar长度
        seekBar.setMax(getTotalPosition() - 1);
        seekBar.setProgress(getCurrentPosition());
        tv_pro.setText(getCurrentPosition() + 1 + "/" + getTotalPosition());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    onProgressChangePosition(docView, seekBar.getProgress());
                    tv_pro.setText(seekBar.getProgress() + 1 + "/" + getTotalPosition());
                }
            }
        });

        Button btnNextChapter = (Button) popupWindow_view.findViewById(R.id.btnNextChapter);
        Button btnPrevChapter = (Button) popupWindow_view.findViewById(R.id.btnPrevChapter);
        btnNextChapter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Chapter jumps go straight to the subclass; the chapter row is hidden for PDF.
                onProgressNextChapter(docView);
            }
        });

        btnPrevChapter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onProgressPrevChapter(docView);
            }
        });

        switch (doc_type) {
            case PDF:
                popupWindow_view.findViewById(R.id.linear_chapter).setVisibility(View.GONE);
                break;
            default:
                break;

        }
        return popupWindow_view;
    }

    /**
     * Built on first use; applyReadingSetting calls it so the theme and sound-key controls exist
     * before they are synced.
     */
    protected View getMoreWindow() {
        if (moreWindow == null) {
            moreWindow = initMorePopupWindow();
        }
        return moreWindow;
    }

    private ToggleButton btnSoundKey;
    private static final int AUTO_PAING_MIN = 0;
    private static final int AUTO_PAING_MAX = 6;

    /**
     * Repeats the theme wiring of initMore on this panel's buttons and rebinds the theme fields to
     * them. The sound-key toggle stores the flag that onKeyUp and onKeyDown read.
     */
    protected View initMorePopupWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_more, null);
        popupWindow_view.setOnTouchListener(ontouch);
        btnTheme0 = (RadioButton) popupWindow_view.findViewById(R.id.btnTheme0);
        btnTheme1 = (RadioButton) popupWindow_view.findViewById(R.id.btnTheme1);
        btnTheme2 = (RadioButton) popupWindow_view.findViewById(R.id.btnTheme2);
        btnTheme3 = (RadioButton) popupWindow_view.findViewById(R.id.btnTheme3);

        switch (ReadingSetting.sharedInstance().getThemeIndex()) {
            case 0:
                btnTheme0.setChecked(true);
                break;
            case 1:
                btnTheme1.setChecked(true);
                break;
            case 2:
                btnTheme2.setChecked(true);
                break;
            case 3:
                btnTheme3.setChecked(true);
                break;
            default:
                break;
        }
        btnTheme0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setThemeIndex(0);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onMoreTheme(docView, "0");
            }
        });

        btnTheme1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setThemeIndex(1);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onMoreTheme(docView, "1");
            }
        });
        btnTheme2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setThemeIndex(2);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onMoreTheme(docView, "2");
            }
        });

        btnTheme3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReadingSetting.sharedInstance().setThemeIndex(3);
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                onMoreTheme(docView, "3");
            }
        });
        btnSoundKey = (ToggleButton) popupWindow_view.findViewById(R.id.btnSingType);

        btnSoundKey.setChecked((ReadingSetting.sharedInstance().getSoundKeyPaging()));

        btnSoundKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ReadingSetting.sharedInstance().setSoundKeyPaging(isChecked);
            }
        });

        switch (doc_type) {
            case PDF:
                popupWindow_view.findViewById(R.id.linear_more_readmode).setVisibility(View.GONE);
                break;
            default:
                break;

        }

        return popupWindow_view;
    }

    /**
     * Called once at the start of onCreate; its result decides which buttons and rows are hidden.
     */
    public abstract BookConfig.DOC_TYPE getDocType();

    private BookConfig.DOC_TYPE doc_type;

    /**
     * Receives the saved state; initReadView accepts null, but the colour and callback paths use
     * the value without checking.
     */
    public abstract CustomView getDocumentView(Bundle savedInstanceState);

    protected abstract boolean isShowComment();

    /**
     * Zero-based position; labels add 1, and getTotalPosition gives the count.
     */
    protected abstract int getCurrentPosition();

    protected abstract int getTotalPosition();

    protected abstract boolean hasNextPage();

    /**
     * nextPage and upPage are driven by screen taps and, when enabled, by the volume keys.
     */
    protected abstract void nextPage();

    protected abstract void upPage();

    /** A tap on the page: its left third turns back, its right third forward, its middle shows the toolbar. */
    protected final void turnPageOrShowTools(float x, int width) {
        // Integer thirds: with width 1080, x below 360 goes back, x above 720 goes forward, and
        // 360 to 720, both ends included, opens the toolbar.
        if (x < width / 3) {
            upPage();
        } else if (x > width * 2 / 3) {
            nextPage();
        } else {
            showToolView();
        }
    }

    @Override
    public String getActivityCenterTitle() {
        // Returns null, so this screen supplies no centre title.
        return null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With sound-key paging on, volume up turns back and volume down forward. Returning true
        // consumes the key; otherwise the base class handles it.
        if (ReadingSetting.sharedInstance().getSoundKeyPaging()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    upPage();
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    nextPage();
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key empties the panel area and runs onClickMenu, but is not consumed, so the
        // base class still sees it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            popLinearlayout.removeAllViews();
            onClickMenu();
        }

        // Volume key-downs are consumed while paging is on so the system volume does not change;
        // the page turn itself happens in onKeyUp.
        if (ReadingSetting.sharedInstance().getSoundKeyPaging()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Forces the more and brightness panels to exist, then syncs their controls to the given
     * setting. setChecked and setProgress fire the attached listeners when a value changes, so
     * syncing can also recolour, notify the subclass and apply brightness. Line spacing is synced
     * only once the font panel has built its radio buttons.
     */
    public void applyReadingSetting(ReadingSetting setting) {
        getMoreWindow();
        getBrightnessWindow();
        if (null != btnNightMode) {
            btnNightMode.setChecked(setting.isNightMode());
        }
        if (btnLineSpacingSmall != null && btnLineSpacingMiddle != null && btnLineSpacingMiddle != null) {

            if (setting.getLineSpace() == ReadingSetting.LINE_SPACE_MAX) {
                btnLineSpacingSmall.setChecked(true);
                btnLineSpacingMiddle.setChecked(false);
                btnLineSpacingMax.setChecked(false);
            } else if (setting.getLineSpace() == ReadingSetting.LINE_SPACE_MIDDLE) {
                btnLineSpacingSmall.setChecked(false);
                btnLineSpacingMiddle.setChecked(true);
                btnLineSpacingMax.setChecked(false);
            } else if (setting.getLineSpace() == ReadingSetting.LINE_SPACE_MIN) {
                btnLineSpacingSmall.setChecked(false);
                btnLineSpacingMiddle.setChecked(false);
                btnLineSpacingMax.setChecked(true);
            }

        }
        // Only indexes 1 to 3 are synced here; other indexes leave the buttons as they are.
        if (btnTheme1 != null && btnTheme2 != null &&btnTheme3!= null) {
            if (setting.getThemeIndex() == 1) {
                btnTheme1.setChecked(true);
                btnTheme2.setChecked(false);
                btnTheme3.setChecked(false);
            } else if (setting.getThemeIndex() == 2) {
                btnTheme1.setChecked(false);
                btnTheme2.setChecked(true);
                btnTheme3.setChecked(false);
            } else if (setting.getThemeIndex() == 3) {
                btnTheme1.setChecked(false);
                btnTheme2.setChecked(false);
                btnTheme3.setChecked(true);
            }

        }
        if (btnSoundKey != null) {
            btnSoundKey.setChecked(setting.getSoundKeyPaging());
        }
        if (skbBrightness != null) {
            skbBrightness.setProgress(setting.getBrightness());
        }
        // EPUB and TEXT take the theme background, PDF keeps a white background with the theme
        // text colour, and other types are not recoloured.
        switch (doc_type) {
            case EPUB:
            case TEXT:
                setViewBackgroundAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
                        ReadingSetting.sharedInstance().getTheme().fontColor);
                break;
           case PDF:
               setViewBackgroundAndFontColor(Color.WHITE,
                       ReadingSetting.sharedInstance().getTheme().fontColor);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the battery broadcast into a whole percent with integer division: level 45 with scale
     * 150 gives 4500/150 = 30, shown as "30%".
     */
    private class CellReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            int current= intent.getExtras().getInt("level");//获得当前电量
            int total = intent.getExtras().getInt("scale");//获得总电量
            int percent = current*100/total;
            cellTV.setText(percent+"%");
        }

    }
    /**
     * Returns true for every event, so a view using it consumes all touches that reach it.
     */
    private class NoTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }
}
