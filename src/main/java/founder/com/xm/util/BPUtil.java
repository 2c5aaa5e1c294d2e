/*
 * Draws a random four-character captcha bitmap and keeps its text in one shared instance, so the
 * screen that shows the image and the check of the typed code must both use getInstance(). Each
 * createBitmap call replaces the kept text.
 */
package founder.com.xm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * @desc 图片验证码：画出验证码图片并保存其文字，供与用户输入比较（不区分大小写）
 */
public class BPUtil {
    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int CODE_LENGTH = 4;
    private static final int WIDTH = 120;
    private static final int HEIGHT = 45;
    private static final int FONT_SIZE = 30;
    private static final int LINE_NUMBER = 3;

    private static BPUtil bpUtil;

    private final Random random = new Random();
    private String code = "";

    public static BPUtil getInstance() {
        if (bpUtil == null) {
            bpUtil = new BPUtil();
        }
        return bpUtil;
    }

    /**
     * Draws a new code; it replaces the one getCode returns.
     */
    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(FONT_SIZE);
        paint.setFakeBoldText(true);
        // step is 120 / 5 = 24, so character i starts at 12 + 24i plus 0 to 11 pixels; the fourth
        // character starts between 84 and 95 in the 120-pixel width.
        int step = WIDTH / (CODE_LENGTH + 1);
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setColor(randomColor());
            // The skew is random in [-0.5, 0.5), so each character slants one way or the other.
            paint.setTextSkewX(random.nextFloat() - 0.5f);
            int x = step / 2 + i * step + random.nextInt(step / 2);
            // The baseline is 22 + 10 + (0 to 10) − 5, which puts it between 27 and 37 pixels.
            int y = HEIGHT / 2 + FONT_SIZE / 3 + random.nextInt(HEIGHT / 4) - HEIGHT / 8;
            canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
        }
        paint.setTextSkewX(0);
        paint.setStrokeWidth(2);
        for (int i = 0; i < LINE_NUMBER; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /**
     * The code of the last image drawn ("" before the first).
     */
    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Each channel is 0 to 159, so every colour stays dark against the white background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
