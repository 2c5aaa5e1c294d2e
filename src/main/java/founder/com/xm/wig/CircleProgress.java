/*
 * A progress view that draws one of three looks depending on the current progress value. A value
 * of PROGRESS_UN_START or PROGRESS_WAIT draws a dark rectangle over the whole view with a centred
 * download or continue icon. Any other value is drawn in the style chosen by type: a ring, a pie
 * slice, a circle filled from the bottom, or plain percent text. The inner CircleAttribute object
 * holds every paint and the two ovals that onDraw uses. onSizeChanged recomputes those ovals
 * through autoFix, so they are empty until the view has a size.
 */
package founder.com.xm.wig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import founder.com.xm.R;

public class CircleProgress extends View {

    /**
     * Holds the shared paints and geometry; created once in defaultParam and read on every draw.
     */
    private CircleAttribute mCircleAttribute;

    /**
     * Style codes for the switch in onDraw; any other value makes the progress branch draw
     * nothing.
     */
    public static final int ARC = 0;
    public static final int SECTOR = 1;
    public static final int ROUND = 2;
    public static final int PERCENT = 3;
    /**
     * Negative sentinels, so they can never be mistaken for a real percentage from 0 upward.
     */
    public static final int PROGRESS_UN_START = -1;
    public static final int PROGRESS_WAIT = -2;

    /**
     * Divides the sweep angle in onDraw; the drawn text and the ROUND fill still treat the
     * progress as a percent out of 100.
     */
    private int mMaxProgress = 100;

    private int mSubCurProgress;

    private Bitmap bitmapDownload;

    private Bitmap bitmapContinue;

    private int type = ARC;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attr) {
        super(context, attr);
        defaultParam();
    }

    private void defaultParam() {
        mCircleAttribute = new CircleAttribute();
        mMaxProgress = 100;
        mSubCurProgress = PROGRESS_UN_START;
        // Both icons are decoded once here; onDraw replaces these fields with scaled copies.
        bitmapDownload = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.btn_download);
        bitmapContinue = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.btn_continue);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSubCurProgress == PROGRESS_UN_START) { // 任何动作都没开始或者没有完成，则显示下载标示
            int curViewWidth = getWidth();
            int curViewHeight = getHeight();
            // Icon side is half the inner oval's width. For example, a 200 px view with no padding
            // gives an inner oval of 184, so the icon is 92 px and is drawn at (200 - 92) / 2 =
            // 54.
            int s = (int) mCircleAttribute.inRoundOval.width();
            // The field is overwritten with the scaled copy, so later draws rescale that copy
            // rather than the decoded resource.
            bitmapDownload = Bitmap.createScaledBitmap(bitmapDownload, s / 2,
                    s / 2, true); // 重设资源图片的大小
            // The rounded-rectangle overload taking plain coordinates needs API 21, so older
            // devices get square corners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(0, 0, curViewWidth, curViewHeight, 5, 5,
                        mCircleAttribute.mBottomPaint);
            } else {
                canvas.drawRect(0, 0, curViewWidth, curViewHeight,
                        mCircleAttribute.mBottomPaint);
            }

            canvas.drawBitmap(bitmapDownload,
                    (curViewWidth - s / 2) / 2, (curViewHeight - s / 2) / 2,
                    null);// 画资源图片
        } else if (mSubCurProgress == PROGRESS_WAIT) { // 进度为等待中，则显示继续按钮
            int curViewWidth = getWidth();
            int curViewHeight = getHeight();
            // Same sizing as the not-started branch, using the continue icon instead.
            int s = (int) mCircleAttribute.inRoundOval.width();
            bitmapContinue = Bitmap.createScaledBitmap(bitmapContinue, s / 2,
                    s / 2, true); // 重设资源图片的大小
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(0, 0, curViewWidth, curViewHeight, 5, 5,
                        mCircleAttribute.mBottomPaint);
            } else {
                canvas.drawRect(0, 0, curViewWidth, curViewHeight,
                        mCircleAttribute.mBottomPaint);
            }

            canvas.drawBitmap(bitmapContinue,
                    (curViewWidth - s / 2) / 2, (curViewHeight - s / 2) / 2,
                    null);// 画资源图片
        } else { // 画进度显示
            // Sweep angle in degrees, for example progress 25 out of 100 gives 90.
            float percent = 360.0F * mSubCurProgress / mMaxProgress;

            Rect bounds = new Rect();
            String percentTemp = mSubCurProgress + "%";
            mCircleAttribute.mTextPaint.getTextBounds(percentTemp, 0, percentTemp.length(), bounds);
            // Text height, used below to shift the baseline down by half, so the percent text sits
            // roughly centred on the circle's centre.
            int tH = bounds.bottom - bounds.top;
            switch (type) {
                case ARC:

                    // Draws a full dark circle, then the orange progress sweep from mDrawPos, then
                    // a white inner circle on top. Only a ring of the sweep, about
                    // mSidePaintInterval wide, stays visible.
                    canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill,
                            mCircleAttribute.mBottomPaint);
                    canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, percent,
                            mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);
                    canvas.drawArc(mCircleAttribute.inRoundOval, 0, 360,
                            mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mMainPaints);

                    canvas.drawText(mSubCurProgress + "%", mCircleAttribute.mRoundOval.centerX(),
                            mCircleAttribute.mRoundOval.centerY() + tH / 2, mCircleAttribute.mTextPaint);
                    break;
                case SECTOR:

                    // This changes the shared text paint, and no branch resets it to its grey
                    // default, so any ARC text drawn later is white as well.
                    mCircleAttribute.mTextPaint.setColor(Color.WHITE);
                    canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360,
                            mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                    // Because the fill flag is true and the paint fills, the sweep draws as a pie
                    // slice out to the full outer circle.
                    canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, percent,
                            mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);
                    canvas.drawText(mSubCurProgress + "%", mCircleAttribute.mRoundOval.centerX(),
                            mCircleAttribute.mRoundOval.centerY()  + tH / 2, mCircleAttribute.mTextPaint);
                    break;
                case ROUND:
                    // This is the y position where the filled part starts, measured down from the
                    // view's top edge. For example, an oval from 10 to 210 and progress 25 gives h
                    // = 210 - 50 = 160. The clip then keeps only the lower part of the circle.
                    float h = mCircleAttribute.mRoundOval.bottom - mCircleAttribute.mRoundOval.height() * mSubCurProgress / 100F;
                    mCircleAttribute.mTextPaint.setColor(Color.WHITE);
                    canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360,
                            mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                    // save and restore limit the clip to the filled circle, so the text drawn
                    // afterwards is not cut off.
                    canvas.save();
                    RectF rectF = new RectF();
                    rectF.set(mCircleAttribute.mRoundOval.left, h,
                            mCircleAttribute.mRoundOval.right, mCircleAttribute.mRoundOval.bottom);
                    canvas.clipRect(rectF);
                    canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360,
                            true, mCircleAttribute.mSubPaint);
                    canvas.restore();
                    canvas.drawText(mSubCurProgress + "%", mCircleAttribute.mRoundOval.centerX(),
                            mCircleAttribute.mRoundOval.centerY() + tH / 2, mCircleAttribute.mTextPaint);
                    break;
                case PERCENT:
                    int pcurViewWidth = getWidth();
                    int pcurViewHeight = getHeight();
                    // Covers the whole view, ignoring the ovals, and centres the larger percent
                    // paint's text in the view.
                    canvas.drawRect(0, 0, pcurViewWidth, pcurViewHeight, mCircleAttribute.mBottomPaint);

                    canvas.drawText(mSubCurProgress + "%", pcurViewWidth / 2, pcurViewHeight / 2 + tH / 2, mCircleAttribute.mPercentTextPaint);
                    break;
            }
        }
    }

    /**
     * Accepts the two sentinels or a progress value, and invalidate schedules a redraw with the
     * new value.
     */
    public void setmSubCurProgress(int subCurProgress) {
        this.mSubCurProgress = subCurProgress;
        invalidate();
    }

    /**
     * Does not invalidate, so a new style appears only on the next redraw, for example after the
     * next progress update.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square view sized by the width
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Both dimensions are resolved from the width, so the view is square unless the parent's
        // height spec forces otherwise.
        setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec), resolveSize(widthSize, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ovals depend on the final size and padding, so they are rebuilt whenever the size
        // changes.
        mCircleAttribute.autoFix(w, h);
    }

    /**
     * Plain holder of colours, paints and the outer and inner ovals, all public fields that onDraw
     * reads directly.
     */
    class CircleAttribute {
        public boolean mBRoundPaintsFill = true;

        /**
         * Start angle in degrees, where -90 means the top of the circle, so progress grows
         * clockwise from twelve o'clock.
         */
        public int mDrawPos = -90;
        public int mSubPaintColor = Color.parseColor("#FF6600");
        public int mBottomPaintColor = Color.parseColor("#70000000");
        public int mWaitBottomPaintColor = Color.parseColor("#50000000");
        public int mMainPaintColor = Color.WHITE;

        /**
         * With width 0, the stroke widths and every mPaintWidth / 2 offset in autoFix are zero,
         * and all shapes are drawn filled.
         */
        public int mPaintWidth = 0;

        public RectF mRoundOval = new RectF();
        public RectF inRoundOval = new RectF();

        /**
         * Inset of the inner oval from the square's edge; this is the ring thickness when there is
         * no padding.
         */
        public int mSidePaintInterval = 8;

        public int mTextPaintColor = Color.parseColor("#898989");
        public int mTextSize = 24;
        public int mPercentTextColor = Color.parseColor("#ffffff");
        public int mPercentTextSize = 36;

        public Paint mMainPaints = new Paint();
        public Paint mSubPaint;
        public Paint mBottomPaint;
        public Paint mTextPaint;
        public Paint mWaitBottomPaint;
        public Paint mPercentTextPaint;

        public CircleAttribute() {
            mMainPaints.setAntiAlias(true);
            mMainPaints.setStyle(Paint.Style.FILL);
            mMainPaints.setStrokeWidth(mPaintWidth); // 设置圆环宽度
            mMainPaints.setColor(mMainPaintColor);

            mSubPaint = new Paint();
            mSubPaint.setAntiAlias(true);
            mSubPaint.setStyle(Paint.Style.FILL);
            mSubPaint.setStrokeWidth(mPaintWidth); // 设置圆环宽度
            mSubPaint.setColor(mSubPaintColor);

            mBottomPaint = new Paint();
            mBottomPaint.setAntiAlias(true);
            mBottomPaint.setStyle(Paint.Style.FILL);
            mBottomPaint.setStrokeWidth(mPaintWidth); // 设置圆环宽度
            mBottomPaint.setColor(mBottomPaintColor);

            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setColor(mTextPaintColor);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);

            mWaitBottomPaint = new Paint();
            mWaitBottomPaint.setAntiAlias(true);
            mWaitBottomPaint.setStyle(Paint.Style.FILL);
            mWaitBottomPaint.setStrokeWidth(mPaintWidth); // 设置圆环宽度
            mWaitBottomPaint.setColor(mWaitBottomPaintColor);

            mPercentTextPaint = new Paint();
            mPercentTextPaint.setAntiAlias(true);
            mPercentTextPaint.setColor(mPercentTextColor);
            mPercentTextPaint.setTextSize(mPercentTextSize);
            mPercentTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Fits a square of side min(w, h) centred along the longer axis, with det / 2 as the
         * centring offset. The outer oval subtracts padding and the inner oval does not. Example:
         * w = 300, h = 200, no padding gives det 100, outer oval (50, 0, 250, 200) and inner oval
         * (58, 8, 242, 192).
         */
        public void autoFix(int w, int h) {
            int dft = Math.min(w, h);
            int mPaddingLeft = CircleProgress.this.getPaddingLeft();
            int mPaddingRight = CircleProgress.this.getPaddingRight();
            int mPaddingTop = CircleProgress.this.getPaddingTop();
            int mPaddingBottom = CircleProgress.this.getPaddingBottom();

            if (w >= h) {
                int det = w - h;
                inRoundOval.set(det / 2 + mPaintWidth / 2 + mSidePaintInterval, mPaintWidth / 2 + mSidePaintInterval,
                        det / 2 + dft - mPaintWidth / 2 - mSidePaintInterval, dft - mPaintWidth / 2 - mSidePaintInterval);

                mRoundOval.set(det / 2 + mPaddingLeft + mPaintWidth / 2, mPaintWidth / 2 + mPaddingTop,
                        det / 2 + dft - mPaddingRight - mPaintWidth / 2, dft - mPaddingBottom - mPaintWidth / 2);
            } else {
                // Tall view: the same layout, with the centring offset applied vertically instead.
                int det = h - w;
                inRoundOval.set(mPaintWidth / 2 + mSidePaintInterval, det / 2 + mPaintWidth / 2 + mSidePaintInterval,
                        dft - mPaintWidth / 2 - mSidePaintInterval, det / 2 + dft - mPaintWidth / 2 - mSidePaintInterval);

                mRoundOval.set(mPaintWidth / 2 + mPaddingLeft, det / 2 + mPaddingTop + mPaintWidth / 2,
                        dft - mPaddingRight - mPaintWidth / 2, det / 2 + dft - mPaddingBottom - mPaintWidth / 2);
            }
        }
    }


}
