/*
 * Draws a two-channel level meter as two vertical bars with a red clipping marker above each.
 * updateSources takes linear levels, flags and clamps any level above 1, maps each level onto a
 * piecewise dB scale and stores bar heights in pixels, then posts a redraw. onSizeChanged must run
 * first to set the bar area, the marker strip and the padding the heights are scaled against.
 * onDraw only reads the stored heights and flags.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.R;

public class Vumeter extends View {

    public Paint volumePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint clippingPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF clippingRectLeft, clippingRectRight;
    /**
     * Bar heights in pixels, scaled with the mPaddedHeight in effect when updateSources ran; a
     * resize does not rescale them until the next changed update.
     */
    float volumeSourceLeft = 0, volumeSourceRight = 0;
    /**
     * Last raw inputs, compared before clamping so repeated values skip all work and the redraw.
     */
    float oldSourceLeft, oldSourceRight;
    int mHeight = 0;
    int mPaddedHeight = 0;
    int mHalfPaddedWidth = 0;
    boolean isClippingLeft = false;
    boolean isClippingRight = false;
    float mPaddingMiddle;
    /**
     * Read once after the View constructor has applied XML padding; later padding changes are not
     * picked up.
     */
    int mPaddingLeft = getPaddingLeft();
    int mPaddingRight = getPaddingRight();
    int mPaddingTop = getPaddingTop();
    int mPaddingBottom = getPaddingBottom();
    private float sizeClippingRect;

    public Vumeter(Context context) {
        this(context, null);
    }

    public Vumeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Vumeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.Vumeter, defStyle, 0);

        float alpha = a.getFloat(0, 1f);
        Drawable bk = getBackground();
        if (bk != null) {
            // The float attribute (default 1) scales the background's 0..255 alpha; for example
            // 0.5 gives 127.
            bk.setAlpha((int) (255f * alpha));
        }
        a.recycle();

        // One density unit is left empty on each side of the center, separating the two bars.
        mPaddingMiddle = getResources().getDisplayMetrics().density;
        clippingPainter.setColor(Color.RED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        // For example width 100, no padding and density 2 give halves of 50, so the left bar spans
        // 0 to 48 and the right bar 52 to 100.
        mHalfPaddedWidth = (w - mPaddingLeft - mPaddingRight) >> 1;
        sizeClippingRect = getResources().getDisplayMetrics().density * 5;
        // The markers sit at negative y, in the strip above the bars that the enlarged top offset
        // leaves free.
        clippingRectLeft = new RectF(0, -sizeClippingRect, mHalfPaddedWidth - mPaddingMiddle, 0);
        clippingRectRight = new RectF(mHalfPaddedWidth + mPaddingMiddle, -sizeClippingRect, mHalfPaddedWidth * 2, 0);
        // The marker strip is taken out of the bar height so the strip and the bars never overlap.
        mPaddedHeight = (int) (mHeight - getPaddingTop() - mPaddingBottom - sizeClippingRect);
        // Rebuilt from getPaddingTop each time, so repeated size changes do not add the strip
        // twice.
        mPaddingTop = (int) (getPaddingTop() + sizeClippingRect);
    }

    /**
     * Synchronized and ends with postInvalidate, so updates may come from a thread other than the
     * UI thread.
     */
    public synchronized void updateSources(float source0, float source1) {
        if (oldSourceLeft != source0 || oldSourceRight != source1) {
            oldSourceLeft = source0;
            oldSourceRight = source1;
            // A level above 1 sets the channel's clipping flag and is drawn as a full bar.
            if (source0 > 1) {
                isClippingLeft = true;
                source0 = 1;
            } else {
                isClippingLeft = false;
            }
            if (source1 > 1) {
                isClippingRight = true;
                source1 = 1;
            } else {
                isClippingRight = false;
            }
            // For example a level of 0.1 is -20 dB, which maps to 0.5, so the bar fills half of
            // mPaddedHeight.
            volumeSourceLeft = toIecScale(source0) * mPaddedHeight;
            volumeSourceRight = toIecScale(source1) * mPaddedHeight;
            postInvalidate();
        }
    }

    /**
     * Converts a linear level to a 0..1 meter position using a piecewise dB scale.
     */
    private float toIecScale(float value) {
        // A level of 0 gives negative infinity, which falls into the first branch and yields 0.
        float db = (float) (20 * Math.log10(value));

        float f = 0;
        // Each segment joins the next; for example -60 dB gives 0.025 from either side, and 0 dB,
        // a level of 1, gives 1.0.
        if (db < -70.0f)
            f = 0.0f;
        else if (db < -60.0f)
            f = (db + 70.0f) * 0.0025f;
        else if (db < -50.0f)
            f = (db + 60.0f) * 0.0050f + 0.025f;
        else if (db < -40.0f)
            f = (db + 50.0f) * 0.0075f + 0.075f;
        else if (db < -30.0f)
            f = (db + 40.0f) * 0.0150f + 0.150f;
        else if (db < -20.0f)
            f = (db + 30.0f) * 0.0200f + 0.300f;
        else
            f = (db + 20.0f) * 0.0250f + 0.500f;

        return f;
    }

    public void setVolumeColor(int color) {
        volumePainter.setColor(color);
        // FILL makes the bars solid rectangles.
        volumePainter.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // Moves the origin to the top of the bar area; the y values below are measured from there.
        canvas.translate(mPaddingLeft, mPaddingTop);
        // Bars grow upward from the bottom of the bar area, by the stored height.
        canvas.drawRect(0, mPaddedHeight - volumeSourceLeft, mHalfPaddedWidth - mPaddingMiddle, mPaddedHeight, volumePainter);
        canvas.drawRect(mHalfPaddedWidth + mPaddingMiddle, mPaddedHeight - volumeSourceRight, mHalfPaddedWidth * 2, mPaddedHeight, volumePainter);
        if (isClippingLeft)
            canvas.drawRect(clippingRectLeft, clippingPainter);
        if (isClippingRight)
            canvas.drawRect(clippingRectRight, clippingPainter);
        canvas.restore();
    }
}
