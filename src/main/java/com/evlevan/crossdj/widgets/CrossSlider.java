package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * Stands in for the missing fader of the mixer, pitch and sampler panes: a thumb moved by touch
 * along the slider's longer side, with progress 0..1000 (0 at the bottom, or at the left when the
 * slider is wider than tall). A touch first tells the OnCrossSliderChangeListener the value asked
 * for (0..1), then moves the thumb; the engine reports its value back through progressListener,
 * which moves the thumb only.
 */
public class CrossSlider extends View {

    public interface OnCrossSliderChangeListener {
        void onSliderProgressWillChange(CrossSlider slider, double value);
    }

    private static final int MAX = 1000;

    private volatile int mProgress = 0;
    private Drawable mThumb;
    private boolean mThumbHidden = false;
    private String mTextToDisplay;
    private OnCrossSliderChangeListener mListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb size used when no thumb drawable is set, or when it has no size of its own.
     */
    private final int mDefaultThumbLength;
    private final int mDefaultThumbWidth;
    private final float mTrackWidth;

    public CrossSlider(Context context) {
        this(context, null);
    }

    public CrossSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mDefaultThumbLength = (int) (16 * density);
        mDefaultThumbWidth = (int) (32 * density);
        mTrackWidth = 4 * density;
        mTrackPaint.setColor(0xFF303030);
        mFillPaint.setColor(0xFFF77811);
        mThumbPaint.setColor(0xFFE0E0E0);
        mTextPaint.setColor(0xFF000000);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(10 * density);
    }

    public void setOnCrossSliderChangeListener(OnCrossSliderChangeListener listener) {
        mListener = listener;
    }

    public void setThumb(Drawable thumb) {
        mThumb = thumb;
        invalidate();
    }

    /**
     * A hidden thumb is not drawn and the slider takes no touch (external mixer mode).
     */
    public void hideThumb(boolean hide) {
        mThumbHidden = hide;
        invalidate();
    }

    /**
     * Safe from any thread.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, MAX));
        postInvalidate();
    }

    /**
     * Engine callback (D)V of the mixer value this slider shows, 0..1.
     */
    public void progressListener(double value) {
        setProgress((int) Math.round(value * MAX));
    }

    public void setTextToDisplay(String text) {
        mTextToDisplay = text;
        invalidate();
    }

    /**
     * The filled part of the track takes the deck's colour.
     */
    public void setPlayerIdx(int playerIdx) {
        mFillPaint.setColor(ThemeUtils.getPlayerColor(playerIdx));
        invalidate();
    }

    /**
     * Space below the track's low end: the bottom padding plus half the thumb, which overhangs the
     * end of the track.
     */
    public int getCrossPaddingBottom() {
        return getPaddingBottom() + thumbLength() / 2;
    }

    private boolean isVertical() {
        return getHeight() >= getWidth();
    }

    private int thumbLength() {
        int intrinsic = mThumb == null ? -1 : (isVertical() ? mThumb.getIntrinsicHeight() : mThumb.getIntrinsicWidth());
        return intrinsic > 0 ? intrinsic : mDefaultThumbLength;
    }

    private int thumbWidth() {
        int intrinsic = mThumb == null ? -1 : (isVertical() ? mThumb.getIntrinsicWidth() : mThumb.getIntrinsicHeight());
        return intrinsic > 0 ? intrinsic : mDefaultThumbWidth;
    }

    /**
     * Length of the thumb's travel in pixels.
     */
    private int trackLength() {
        int size = isVertical() ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
        return Math.max(1, size - thumbLength());
    }

    /**
     * Value 0..1 of the track point under (x, y).
     */
    private double valueAt(float x, float y) {
        float fromLowEnd = isVertical() ? getHeight() - getPaddingBottom() - thumbLength() / 2f - y
                : x - getPaddingLeft() - thumbLength() / 2f;
        return Math.max(0, Math.min(1, fromLowEnd / trackLength()));
    }

    /**
     * Asks the listener for the value, then moves the thumb there.
     */
    private void moveTo(double value) {
        int progress = (int) Math.round(value * MAX);
        if (progress == mProgress) {
            return;
        }
        if (mListener != null) {
            mListener.onSliderProgressWillChange(this, progress / (double) MAX);
        }
        setProgress(progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mThumbHidden) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The parents (pane switching, scrolling) do not take a fader's drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveTo(valueAt(event.getX(), event.getY()));
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean vertical = isVertical();
        float half = thumbLength() / 2f;
        float centre = vertical ? getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f
                : getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float low = vertical ? getHeight() - getPaddingBottom() - half : getPaddingLeft() + half;
        float pos = low + (vertical ? -1 : 1) * trackLength() * mProgress / (float) MAX;
        float highEnd = low + (vertical ? -1 : 1) * trackLength();
        float w = mTrackWidth / 2;
        if (vertical) {
            canvas.drawRect(centre - w, highEnd, centre + w, low, mTrackPaint);
            canvas.drawRect(centre - w, pos, centre + w, low, mFillPaint);
        } else {
            canvas.drawRect(low, centre - w, highEnd, centre + w, mTrackPaint);
            canvas.drawRect(low, centre - w, pos, centre + w, mFillPaint);
        }
        if (mThumbHidden) {
            return;
        }
        int thumbHalfWidth = thumbWidth() / 2;
        int left = (int) (vertical ? centre - thumbHalfWidth : pos - half);
        int top = (int) (vertical ? pos - half : centre - thumbHalfWidth);
        int right = left + (vertical ? thumbWidth() : thumbLength());
        int bottom = top + (vertical ? thumbLength() : thumbWidth());
        if (mThumb != null) {
            mThumb.setBounds(left, top, right, bottom);
            mThumb.draw(canvas);
        } else {
            canvas.drawRect(left, top, right, bottom, mThumbPaint);
        }
        if (mTextToDisplay != null) {
            canvas.drawText(mTextToDisplay, (left + right) / 2f,
                    (top + bottom) / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        }
    }

    /**
     * Touch listener of a fader with a neutral centre (EQ, pitch, unless noCenterBlock): a finger
     * within the touch slop of the centre holds the thumb exactly at the centre, so the neutral
     * value is easy to hit.
     */
    public static class OnBlockingSliderTouchListener implements View.OnTouchListener {
        private final CrossSlider mSlider;
        private final boolean mNoCenterBlock;
        private final int mBlockDistance;

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider) {
            this(context, slider, false);
        }

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider, boolean noCenterBlock) {
            mSlider = slider;
            mNoCenterBlock = noCenterBlock;
            mBlockDistance = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (mNoCenterBlock || mSlider.mThumbHidden || !mSlider.isEnabled()
                    || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {
                return false;
            }
            double value = mSlider.valueAt(event.getX(), event.getY());
            if (Math.abs(value - 0.5) * mSlider.trackLength() > mBlockDistance) {
                return false;
            }
            if (v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            mSlider.moveTo(0.5);
            return true;
        }
    }
}
