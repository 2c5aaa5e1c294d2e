/*
 * Holds the reader's display and paging preferences as a process-wide singleton backed by the
 * default SharedPreferences. The first sharedInstance call builds it from the application context,
 * and the constructor loads the stored values at once. Changes made through the setters stay in
 * memory until saveSetting commits them all. The current ReadingTheme is derived rather than
 * stored: it is recomputed from nightMode and themeIndex whenever either changes, and the night
 * theme wins over the indexed one.
 */
package rmkj.android.ggebook.reading.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import founder.com.xm.app.BaseApplication;

/**
 * 阅读设置数据
 *
 */
@SuppressLint("CommitPrefEdits")
public class ReadingSetting {

    private static ReadingSetting instance;
    private Context context;

    /**
     * Font sizes go in steps of 20 from 80 to 160, with 100 as normal.
     */
    public static int FONT_SMALL = 80;
    public static int FONT_NORMAL = 100;
    public static int FONT_LARGE = 120;
    public static int FONT_LARGE_X = 140;
    public static int FONT_LARGE_XX = 160;

    // SharedPreferences中储存的键
    private final static String KEY_LINESPACING = "LineSpace";          // 行距
    private final static String KEY_SOUNDKEY = "SoundKey";              // 音量键翻页
    private final static String KEY_BRIGHTNESS = "Brightness";          // 亮度
    private final static String KEY_FONTSIZE = "FontSize";              // 字号
    private final static String KEY_NIGHTMODE = "NightMode";            // 夜间模式
    private final static String KEY_PAGETYPE = "PageType";              // 翻页方式
    private final static String KEY_PAGE_TURNING_TIME = "pageTurn";     // 自动翻页时间
    private final static String KEY_THEME = "Theme";                    // 主题编号

    // 阅读状态
    // 日间
    // 夜间
    private boolean nightMode = false;

    // 亮度值
    private int brightness = 40;

    // 字号，有五种
    private int fontSize = FONT_NORMAL;

    // 行间距，有3种：规定值为大、中、小
    public static final int LINE_SPACE_MIN = 130;
    public static final int LINE_SPACE_MIDDLE = 150;
    public static final int LINE_SPACE_MAX = 210;
    private int lineSpace = LINE_SPACE_MIDDLE;

    // 音量键翻页
    private boolean soundKeyPaging = false;

    // 翻页方式：头尾相接或者分页
    private boolean isPaging;

    // 自动翻页时间，0为关闭
    private int pageTurningTime = 0;

    // 主题
    private int themeIndex;
    /**
     * Only updateTheme assigns this, from nightMode and themeIndex. The theme object itself is
     * never saved.
     */
    private ReadingTheme theme;

    private ReadingSetting(Context context) {
        this.context = context;
        openSetting();
    }

    /**
     * Creates the singleton on the first call using the application context, which also loads the
     * stored values from SharedPreferences.
     */
    public static ReadingSetting sharedInstance() {
        if (instance == null) {
            initNewInstance(BaseApplication.getContext());
        }
        return instance;
    }

    /**
     * Replaces any existing instance with a fresh load from storage. Unsaved changes in the old
     * instance are dropped, and code still holding the old reference keeps its values.
     */
    public static void initNewInstance(Context context) {
        instance = new ReadingSetting(context);
    }

    // 重置
    public void reset() {
        // Restores defaults in memory only, without writing them. The values match openSetting's
        // fallbacks (brightness 100, theme 2, night mode off), so reset followed by saveSetting
        // stores what a first launch would read.
        this.nightMode = false;
        this.brightness = 100;
        this.fontSize = FONT_NORMAL;
        this.lineSpace = LINE_SPACE_MIDDLE;
        this.pageTurningTime = 0;

        this.themeIndex = 2;
        updateTheme();

        this.isPaging = false;
        this.soundKeyPaging = false;
    }

    // 获取主题
    public ReadingTheme getTheme() {
        return theme;
    }

    // 设置主题
    private void setTheme(ReadingTheme theme) {
        this.theme = theme;
    }

    // 是否为夜间模式
    public boolean isNightMode() {
        return nightMode;
    }

    // 切换夜深模式
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        updateTheme();
    }

    // 获取亮度
    public int getBrightness() {
        return brightness;
    }

    // 设置亮度
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    // 设置字号
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    // 获取字号
    public int getFontSize() {
        return fontSize;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    // 是否开启电子音量键
    public void setSoundKeyPaging(boolean isOpen) {
        this.soundKeyPaging = isOpen;
    }

    public boolean getSoundKeyPaging() {
        return this.soundKeyPaging;
    }

    // 是否是分页
    public boolean isPaging() {
        return isPaging;
    }

    // 设置分页
    public void setPaging(boolean isPaging) {
        this.isPaging = isPaging;
    }

    // 获取主题编号
    public int getThemeIndex() {
        return themeIndex;
    }

    // 设置主题编号
    public void setThemeIndex(int themeIndex) {
        // Choosing a theme always turns night mode off.
        nightMode = false;
        this.themeIndex = themeIndex;
        updateTheme();
    }

    // 更新主题
    private void updateTheme() {
        // Night mode takes precedence over themeIndex. An index outside 0 to 3 matches no case and
        // leaves the previous theme in place. For example, themeIndex 3 with nightMode true gives
        // the night theme, and turning night mode off then gives theme3.
        if (nightMode) {
            theme = ReadingTheme.night();
        } else {
            switch (themeIndex) {
                case 0:
                    setTheme(ReadingTheme.theme0());
                    break;

                case 1:
                    setTheme(ReadingTheme.theme1());
                    break;

                case 2:
                    setTheme(ReadingTheme.theme2());
                    break;

                case 3:
                    setTheme(ReadingTheme.theme3());
                    break;

            }
        }
    }

    public int getPageTurningTime() {
        return pageTurningTime;
    }

    public void setPageTurningTime(int pageTurningTime) {
        this.pageTurningTime = pageTurningTime;
    }

    // 读取配置
    public void openSetting() {

        // Missing keys fall back to the same defaults that reset uses. Brightness falls back to
        // 100, not the field's initial 40.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        brightness = sp.getInt(KEY_BRIGHTNESS, 100);
        fontSize = sp.getInt(KEY_FONTSIZE, FONT_NORMAL);
        lineSpace = sp.getInt(KEY_LINESPACING, LINE_SPACE_MIDDLE);
        isPaging = sp.getBoolean(KEY_PAGETYPE, false);
        soundKeyPaging = sp.getBoolean(KEY_SOUNDKEY, false);
        pageTurningTime = sp.getInt(KEY_PAGE_TURNING_TIME, 0);

        // Order matters here: setThemeIndex clears nightMode. If the two calls were swapped, a
        // stored night mode would always be lost on load.
        setThemeIndex(sp.getInt(KEY_THEME, 2));
        // After the theme, which turns night mode off.
        setNightMode(sp.getBoolean(KEY_NIGHTMODE, false));

        updateTheme();
    }

    // 保存配置
    public void saveSetting() {
        // commit writes synchronously. Only the theme index and the night flag are stored, and
        // openSetting rebuilds the theme from them.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(KEY_NIGHTMODE, isNightMode());
        editor.putInt(KEY_BRIGHTNESS, brightness);
        editor.putInt(KEY_FONTSIZE, fontSize);
        editor.putInt(KEY_LINESPACING, lineSpace);
        editor.putBoolean(KEY_PAGETYPE, isPaging);
        editor.putBoolean(KEY_SOUNDKEY, soundKeyPaging);
        editor.putInt(KEY_THEME, themeIndex);
        editor.putInt(KEY_PAGE_TURNING_TIME, pageTurningTime);
        editor.commit();
    }
}
