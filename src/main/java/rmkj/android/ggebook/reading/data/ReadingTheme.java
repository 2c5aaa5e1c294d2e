/*
 * Supplies the reader's fixed colour schemes: four day themes numbered 0 to 3 and one night theme.
 * Each pairs a background colour with a text colour given both as an ARGB int and as a CSS hex
 * string. Each factory builds its instance on the first call and returns that same object
 * afterwards, so changing its public fields changes it for every caller. ReadingSetting picks
 * among them by night mode and theme index.
 */
package rmkj.android.ggebook.reading.data;

/**
 * 阅读主题类
 *
 *
 */
public class ReadingTheme {

    private static ReadingTheme night;
    private static ReadingTheme theme1;
    private static ReadingTheme theme2;
    private static ReadingTheme theme3;
    private static ReadingTheme theme0;

    /**
     * Opaque ARGB integer, as used by Android views.
     */
    public int backgroundColor;

    public int fontColor;

    /**
     * Web form of fontColor without the alpha byte, for text rendered as HTML; for example,
     * 0xff621e00 becomes "#621e00".
     */
    public String fontWebColor;

    /**
     * 夜间主题
     */
    public static ReadingTheme night() {
        // Built only on the first call. Later calls return the same cached object, with whatever
        // field values it holds by then.
        if (night == null) {
            night = new ReadingTheme();
            night.backgroundColor = NIGHT_BG_COLOR;
            night.fontColor = NIGHT_FONT_COLOR;
            night.fontWebColor = NIGHT_FONT_WEB_COLOR;
        }
        return night;
    }

    /**
     * 主题1
     */
    public static ReadingTheme theme1() {
        if (theme1 == null) {
            theme1 = new ReadingTheme();
            theme1.backgroundColor = THEME_ONE_BG_COLOR;
            theme1.fontColor = THEME_ONE_FONT_COLOR;
            theme1.fontWebColor = THEME_ONE_FONT_WEB_COLOR;
        }
        return theme1;
    }

    /**
     * 主题2
     */
    public static ReadingTheme theme2() {
        if (theme2 == null) {
            theme2 = new ReadingTheme();
            theme2.backgroundColor = THEME_TWO_BG_COLOR;
            theme2.fontColor = THEME_TWO_FONT_COLOR;
            theme2.fontWebColor = THEME_TWO_FONT_WEB_COLOR;
        }
        return theme2;
    }

    /**
     * 主题3
     */
    public static ReadingTheme theme3() {
        if (theme3 == null) {
            theme3 = new ReadingTheme();
            theme3.backgroundColor = THEME_THREE_BG_COLOR;
            theme3.fontColor = THEME_THREE_FONT_COLOR;
            theme3.fontWebColor = THEME_THREE_FONT_WEB_COLOR;
        }
        return theme3;
    }

    /**
     * 主题0
     *
     */
    public static ReadingTheme theme0() {
        if (theme0 == null) {
            theme0 = new ReadingTheme();
            theme0.backgroundColor = THEME_ZERO_BG_COLOR;
            theme0.fontColor = THEME_ZERO_FONT_COLOR;
            theme0.fontWebColor = THEME_ZERO_FONT_WEB_COLOR;
        }
        return theme0;

    }

    /**
     * Themes 0 and 2 share black text and differ only in background. Theme 3 and night both use a
     * black background, with white and grey text respectively.
     */
    public static final int THEME_ZERO_FONT_COLOR = 0xff000000;
    public static final int THEME_ONE_FONT_COLOR = 0xff621e00;
    public static final int THEME_TWO_FONT_COLOR = 0xff000000;
    public static final int THEME_THREE_FONT_COLOR = 0xffffffff;
    public static final int NIGHT_FONT_COLOR = 0xff666666;

    /**
     * Each string must carry the same RGB as the matching int above, so the HTML and view colours
     * agree.
     */
    public static final String THEME_ZERO_FONT_WEB_COLOR = "#000000";
    public static final String THEME_ONE_FONT_WEB_COLOR = "#621e00";
    public static final String THEME_TWO_FONT_WEB_COLOR = "#000000";
    public static final String THEME_THREE_FONT_WEB_COLOR = "#ffffff";
    public static final String NIGHT_FONT_WEB_COLOR = "#666666";


    public static final int THEME_ZERO_BG_COLOR = 0xffC7EDCC;
    public static final int THEME_ONE_BG_COLOR = 0xffF5F4D4;
    public static final int THEME_TWO_BG_COLOR = 0xffffffff;
    public static final int THEME_THREE_BG_COLOR = 0xff000000;
    public static final int NIGHT_BG_COLOR = 0xff000000;
}
