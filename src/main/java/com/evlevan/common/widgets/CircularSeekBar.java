/*
 * Draws a grey ring, an optional caching arc, a progress arc and a pointer dot at the progress
 * arc's end. setMax and setProgress clamp their input, recompute the sweeps in recalculateAll and
 * invalidate. onDraw only reads those sweeps and the ring rectangle sized in onSizeChanged. A
 * touch that begins on the ring drives setProgress from the touched angle and reports start,
 * change and stop to the listener.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the missing circular seek bar (a copy of an open-source widget that no registry
 * serves): a ring whose arc from the top, clockwise, shows progress out of max, with a pointer
 * the user drags around the ring. Subclasses may also show how much of the track is cached:
 * mCachingMode 0 shows nothing, 1 an arc of mCachingProgress (0..1), 2 the whole ring.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    /**
     * Subclasses set these and then call recalculateAll and invalidate, because the caching arc is
     * only recomputed there.
     */
    protected int mCachingMode = 0;
    protected double mCachingProgress = 0;

    private int mMax = 100;
    private int mProgress = 0;
    private float mProgressSweep;
    private float mCachingSweep;
    private boolean mTracking = false;
    private OnCircularSeekBarChangeListener mListener;

    private final RectF mCircleRect = new RectF();
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCachePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mStrokeWidth;
    private final float mPointerRadius;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sizes are in density-independent pixels: at density 2 the ring is 8 px wide and the
        // pointer radius is 16 px.
        float density = getResources().getDisplayMetrics().density;
        mStrokeWidth = 4 * density;
        mPointerRadius = 8 * density;
        for (Paint paint : new Paint[]{mCirclePaint, mCachePaint, mProgressPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mStrokeWidth);
        }
        mCirclePaint.setColor(0xFF606060);
        mCachePaint.setColor(0xFFA8A8A8);
        mProgressPaint.setColor(0xFFF77811);
        mPointerPaint.setColor(0xFFFFFFFF);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    public void setMax(int max) {
        // A max of zero or less is ignored, so the division in recalculateAll never divides by
        // zero.
        if (max <= 0) {
            return;
        }
        mMax = max;
        // Lowering max below the current progress pulls the progress down to it without telling
        // the listener.
        if (mProgress > max) {
            mProgress = max;
        }
        recalculateAll();
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // The value is clamped to 0..max first, so a value that is unchanged after clamping
        // neither redraws nor notifies.
        progress = Math.max(0, Math.min(progress, mMax));
        if (progress == mProgress) {
            return;
        }
        mProgress = progress;
        recalculateAll();
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(this, progress, fromUser);
        }
    }

    /**
     * Recomputes the arcs from progress, max and the caching state.
     */
    protected void recalculateAll() {
        // Example: progress 25 of max 100 gives a 90 degree sweep, a quarter of the ring.
        mProgressSweep = 360f * mProgress / mMax;
        if (mCachingMode == 2) {
            mCachingSweep = 360f;
        } else if (mCachingMode == 1) {
            // Caching progress is clamped to 0..1, so 0.5 gives a half ring and 1.7 a full one.
            mCachingSweep = (float) (360 * Math.max(0, Math.min(mCachingProgress, 1)));
        } else {
            mCachingSweep = 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius leaves room for the pointer dot: a 200 px square with no padding and a 16 px
        // pointer radius gives 84 px.
        float radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f
                - mPointerRadius;
        float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        mCircleRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(mCircleRect, 0, 360, false, mCirclePaint);
        if (mCachingSweep > 0) {
            canvas.drawArc(mCircleRect, -90, mCachingSweep, false, mCachePaint);
        }
        canvas.drawArc(mCircleRect, -90, mProgressSweep, false, mProgressPaint);
        // Canvas angles run clockwise from the right and the arcs start at -90, the top, so the
        // pointer uses the sweep shifted by the same amount.
        double angle = Math.toRadians(mProgressSweep - 90);
        float radius = mCircleRect.width() / 2;
        canvas.drawCircle(mCircleRect.centerX() + (float) (radius * Math.cos(angle)),
                mCircleRect.centerY() + (float) (radius * Math.sin(angle)), mPointerRadius, mPointerPaint);
    }

    /**
     * A touch that starts on the ring moves the pointer to the touched angle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float dx = event.getX() - mCircleRect.centerX();
        float dy = event.getY() - mCircleRect.centerY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float distance = (float) Math.hypot(dx, dy);
                // A down touch more than two pointer radii inside or outside the ring is refused,
                // so no tracking starts and the parent can handle it.
                if (Math.abs(distance - mCircleRect.width() / 2) > 2 * mPointerRadius) {
                    return false;
                }
                mTracking = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // falls through: the touched angle sets the progress
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    // atan2 measures from the right, so adding 90 puts zero at the top. Example: a
                    // touch up and left gives -135 + 90 = -45, wrapped to 315 degrees, which is 88
                    // of max 100.
                    double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 90;
                    if (degrees < 0) {
                        degrees += 360;
                    }
                    // Near a full turn the value rounds to max itself, so dragging just left of
                    // the top jumps to the end.
                    setProgress((int) Math.round(degrees / 360 * mMax), true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    mTracking = false;
                    if (mListener != null) {
                        mListener.onStopTrackingTouch(this);
                    }
                }
                break;
        }
        return true;
    }
}
