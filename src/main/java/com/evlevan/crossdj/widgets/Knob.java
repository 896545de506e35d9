/*
 * A rotary control that holds a value from 0 to 1, changes it with vertical drags, resets it to
 * 0.5 on double tap and stores it in the default shared preferences under a key taken from XML.
 * Touches pass through onTouchEvent to a gesture detector. A down enlarges the drawing, each
 * scroll moves the value by the Y delta times ratio, and the up saves the value and shrinks the
 * drawing back. A static bitmap is built on each size change, while onDraw adds the green sweep
 * and indicator line for currentAngle, which only positionListener updates.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.R;

public class Knob extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    /**
     * Drag distance in pixels that spans the full 0 to 1 range; ratio is its inverse, the value
     * change per pixel.
     */
    private final float pxToFullDrag;
    Bitmap knobBitmap;
    Paint knobPainter = new Paint();
    private RectF rectArc;
    private float spaceToTranslate;
    private final float startAngle;
    private final float endAngle;
    private float currentAngle;
    private int radiusThumb;
    private int centerPx;
    private final String keySetting;
    private SharedPreferences sharedPrefs;
    private OnKnobChangeListener mListener = null;
    /**
     * Value kept in 0..1 by updateState; positionListener can also set it directly.
     */
    private float currentValue;

    private GestureDetectorCompat mDetector;
    /**
     * True from touch-down to touch-up; onDraw then skips the 75% scale so the knob is drawn at
     * full size.
     */
    private boolean isZooming = false;
    private float previousY = 0;
    private float ratio = 0;


    public Knob(final Context context) {
        this(context, null);
    }

    public Knob(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob(final Context context, final AttributeSet attrs, final int styleAttr) {
        super(context, attrs, styleAttr);


        if (!isInEditMode()) {
            mDetector = new GestureDetectorCompat(context, this);
            mDetector.setOnDoubleTapListener(this);
            mDetector.setIsLongpressEnabled(false);
        }
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Knob, styleAttr, 0);

        // Default is 100dp: at density 2 that is 200px, so ratio is 0.005 and a 40px upward drag
        // adds 0.2.
        final float defaultPXToFullDrag = 100 * context.getResources().getDisplayMetrics().density;
        pxToFullDrag = a.getDimension(4, defaultPXToFullDrag);
        ratio = 1f / pxToFullDrag;
        keySetting = a.getString(1);

        startAngle = a.getFloat(5, -140);
        // The end angle is read as a plain float, like the start angle; the default is 140.
        endAngle = a.getFloat(0, 140);


        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Reports 1.25 times the given size, e.g. 80 becomes 100, leaving room for the full-size
        // drawing while touched; onDraw shrinks the idle knob to 75% of this.
        setMeasuredDimension((int) (width * 1.25f), (int) (height * 1.25f));
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Zero sizes are skipped, since Bitmap.createBitmap throws for non-positive dimensions.
        if (w <= 0 || h <= 0) {
            return;
        }
        super.onSizeChanged(w, h, oldw, oldh);
        //Local var
        final float density = getContext().getResources().getDisplayMetrics().density;
        int radius;
        //create bitmap to draw
        rectArc = new RectF(0, 0, h, h);
        knobBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(knobBitmap);
        knobPainter.setAntiAlias(true);
        knobPainter.setStyle(Paint.Style.FILL);
        //background shadow paint
        centerPx = h >> 1;
        // Leaves 5dp on each side: h 100 at density 2 gives radius 40 and radiusThumb 34, the
        // length of the indicator line.
        radius = ((h - (int) (10 * density)) >> 1);
        final float PADDING = 3 * density;
        radiusThumb = (int) (radius - PADDING);
        knobPainter.setColor(Color.argb(38, 255, 255, 255));
        // Faint track: it starts at 130° (clockwise from 3 o'clock, lower left) and sweeps 280° to
        // 50° (lower right), the same span the value sweep in onDraw can reach.
        canvas.drawArc(rectArc, 130, 280, true, knobPainter);
        knobPainter.setColor(0xFF000000);

        final LinearGradient linearGradient = new LinearGradient(0, 0, 0, h, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
        knobPainter.setShader(linearGradient);

        // The gradient disc is then covered by a mostly opaque dark fill of the same radius, so
        // only slight vertical shading shows through.
        canvas.drawCircle(centerPx, centerPx, radius, knobPainter);
        knobPainter.setShader(null);
        knobPainter.setColor(Color.argb(238, 51, 55, 64));
        canvas.drawCircle(centerPx, centerPx, radius, knobPainter);

        final Path path = new Path();
        path.moveTo(centerPx, centerPx);
        knobPainter.setStyle(Paint.Style.FILL);
        int fillWidth;
        float fillRadius;

        fillWidth = centerPx / 2;
        fillRadius = 15 * density;

        // Top highlight: a crescent between two quadratic curves running half of centerPx to each
        // side of center and bulging toward y 0; the bottom one mirrors it with lower alpha.
        path.moveTo(centerPx - fillWidth, fillRadius);
        path.quadTo(centerPx, 0, centerPx + fillWidth, fillRadius);
        path.quadTo(centerPx, PADDING, centerPx - fillWidth, fillRadius);
        path.close();
        knobPainter.setColor(0xFF595F69);
        knobPainter.setAlpha(130);
        canvas.drawPath(path, knobPainter);
        path.reset();
        path.moveTo(centerPx - fillWidth, h - fillRadius);
        path.quadTo(centerPx, h, centerPx + fillWidth, h - fillRadius);
        path.quadTo(centerPx, h - PADDING, centerPx - fillWidth, h - fillRadius);
        knobPainter.setAlpha(30);
        canvas.drawPath(path, knobPainter);
        //compute distance to translate canvas from new height
        spaceToTranslate = (25 * h / 100f) / 2f;
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (getHeight() <= 0 || getWidth() <= 0) {
            return;
        }

        canvas.save();
        if (!isZooming) {
            canvas.translate(spaceToTranslate, spaceToTranslate);
            canvas.scale(0.75f, 0.75f);
        }
        knobPainter.setColor(Color.parseColor("#5CFB21"));
        knobPainter.setStyle(Paint.Style.FILL);

        // Sweep of currentAngle + 140: at angle -140 it is empty, at 0 it ends at the top (270°),
        // at 140 it fills the 280° track.
        canvas.drawArc(rectArc, 130, (currentAngle + 140), true, knobPainter);

        canvas.drawBitmap(knobBitmap, 0, 0, null);

        final float density = getContext().getResources().getDisplayMetrics().density;
        //draw arrow/line that indicate position
        knobPainter.setStyle(Paint.Style.STROKE);
        knobPainter.setStrokeWidth(3 * density);
        // The angle is measured clockwise from 12 o'clock, so sin gives the x offset and minus cos
        // the y offset; angle 0 points straight up.
        canvas.drawLine((float)(centerPx + radiusThumb * Math.sin((Math.toRadians(currentAngle)))), (float) (centerPx - radiusThumb * Math.cos((Math.toRadians(currentAngle)))), centerPx, centerPx, knobPainter);
        canvas.restore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Restores the stored value once inflation finishes, defaulting to 0.5 when the key has no
        // entry yet.
        loadState();
    }

    protected void moveEvent(MotionEvent event) {
        //Local var
        float movementY;
        //get difference between last movement and new one
        movementY = previousY - event.getY();
        //store in memory this movement
        previousY = event.getY();
        // Moving the finger up gives a positive delta and raises the value; previousY is reset
        // each step so deltas don't add up twice, and it starts from the ACTION_DOWN position.
        updateState(currentValue + movementY * ratio);
    }

    private void saveState() {
        if (isInEditMode()) {
            return;
        }
        // Without a key from XML the value is never persisted.
        if (keySetting == null) {
            return;
        }
        final SharedPreferences.Editor e = sharedPrefs.edit();
        e.putFloat(keySetting, currentValue);
        // commit writes synchronously on the calling thread.
        e.commit();
    }

    private void loadState() {
        if (isInEditMode()) {
            return;
        }
        if (keySetting == null) {
            return;
        }
        final float loadedPos = sharedPrefs.getFloat(keySetting, 0.5f);
        updateState(loadedPos);

    }

    /**
     * Clamps to 0..1, e.g. 1.3 becomes 1, and notifies the listener on every call, even when the
     * value is unchanged; currentAngle is not updated here.
     */
    public void updateState(float rPosition) {
        if (rPosition > 1f) {
            rPosition = 1f;
        }
        if (rPosition < 0f) {
            rPosition = 0f;
        }
        currentValue = rPosition;
        if (mListener != null) {
            mListener.valueChanged(this, currentValue);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        if (!isEnabled()) {
            // Returning false lets a disabled knob pass touches on to other views.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                previousY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                isZooming = false;
                // The value is persisted once per gesture, at release, not on each scroll step.
                saveState();
                invalidate();
                break;
        }
        this.mDetector.onTouchEvent(event);
        // Consuming every event keeps the later move and up events of the gesture coming to this
        // view.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        // The detector calls this for the down, moves and up of the second tap, so the reset may
        // run several times with the same result.
        updateState(0.5f);
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        // Touch-down switches onDraw to the unscaled drawing until ACTION_UP clears the flag.
        isZooming = true;
        invalidate();
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {

        // Only the latest event's Y is used; moveEvent computes its own delta instead of using
        // distanceY.
        moveEvent(e2);
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {

    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return false;
    }

    public void setOnKnobChangeListener(final OnKnobChangeListener onKnobChangeListener) {
        mListener = onKnobChangeListener;
        // With a key, the listener gets the value loaded from preferences right away.
        if (keySetting != null && mListener != null) {
            mListener.valueChanged(this, currentValue);
        }
    }

    public interface OnKnobChangeListener {
        void valueChanged(final Knob knob, final float value);
    }

    /**
     * Sets the value from outside without clamping or notifying the listener, saves it only when
     * it differs, and maps it onto the angle range: with the defaults, 0.25 gives -140 + 0.25 ×
     * 280 = -70.
     */
    public void positionListener(double fraction) {
        final float tempVal = (float) fraction;
        if (currentValue != tempVal) {
            currentValue = tempVal;
            saveState();
        }
        currentAngle =  startAngle + currentValue * (endAngle - startAngle);
        // postInvalidate can be called from a thread other than the UI thread.
        postInvalidate();
    }
}
