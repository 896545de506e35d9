/*
 * Draws an effect surface: a cached grid bitmap fills the view, and while the effect is on (or a
 * fake position is shown) a circular marker with a fading glow is centred on a stored point. The
 * point is kept in pixels in centerX/centerY, with Integer.MIN_VALUE meaning "no position".
 * positionListener and getXY convert it to and from normalised 0–1 coordinates with Y pointing up.
 * The grid is built on a size change or the first draw, and the marker in setPlayerIdx or the
 * first draw. Both bitmaps are recycled on detach, and redraws are requested through a helper that
 * reaches the UI thread from any thread.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.ThemeUtils;

public class FxSurfaceView extends View {

    /**
     * Integer.MIN_VALUE is exactly representable as a float, so the == checks in onDraw match the
     * sentinel. The < 0 checks elsewhere treat any negative value as unset.
     */
    private float centerY = Integer.MIN_VALUE;
    private float centerX = Integer.MIN_VALUE;
    private Paint linePainter;
    private Paint strokePainter;
    private Paint borderPainter;
    private Paint gradientPainter;
    private boolean isFxOn = false;
    private int playerIdx;
    /**
     * Each instance owns its grid bitmap. It is rebuilt whenever the view's size changes, and it is
     * freed when this instance detaches.
     */
    private Bitmap gridBitmap;
    private Bitmap circleBitmap;
    /**
     * When true, the marker is drawn even with the effect off, at a default spot if no position is
     * set.
     */
    private boolean mShowFakePosition = false;

    public FxSurfaceView(Context context) {
        this(context, null);
    }

    public FxSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FxSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        linePainter = new Paint();
        strokePainter = new Paint();
        borderPainter = new Paint();
        gradientPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

        final float density = context.getResources().getDisplayMetrics().density;

        linePainter.setStyle(Paint.Style.STROKE);
        linePainter.setStrokeWidth(2 * density);
        linePainter.setColor(Color.WHITE);

        strokePainter.setStrokeWidth(2 * density);
        strokePainter.setColor(Color.BLACK);
        // Black at alpha 92 of 255 gives the faint grid lines drawn into gridBitmap.
        strokePainter.setAlpha(92);

        borderPainter.setStrokeWidth(density);
        borderPainter.setColor(0xFF595F69);
        borderPainter.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero size skips everything, leaving the old grid and position as they are.
        if (w > 0 && h > 0) {
            createGridBitmap(w, h);

            if (mShowFakePosition) {
                // Default position in fake mode
                if (centerX < 0) centerX = w * 0.75f;
                if (centerY < 0) centerY = h * 0.25f;
            } else if (centerX >= 0 && centerY >= 0) {
                // A real position keeps its relative spot: growing from 200 to 400 wide gives a
                // factor of 2, so centerX 50 becomes 100. With no previous size the factor is the
                // new size itself.
                float scaleX = oldw != 0 ? w / (float) oldw : (float) w;
                float scaleY = oldh != 0 ? h / (float) oldh : (float) h;
                centerX *= scaleX;
                centerY *= scaleY;
            }
            postInvalidate();
        }
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        // Builds the marker in the player's colours; onDraw rebuilds it if it has been freed.
        createCircleBitmap();
        linePainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
    }

    /**
     * Paints the marker into a 64dp square: a 13dp disc shaded bright to dark, a 1dp outline at
     * its edge and a 2dp ring at 26dp. At density 2 that is a 128px bitmap, a 26px disc and a 52px
     * ring. It also sets the glow shader, whose origin is the bitmap centre, so onDraw must
     * translate the canvas before using gradientPainter.
     */
    private void createCircleBitmap() {
        float density = getContext().getResources().getDisplayMetrics().density;
        int size = (int) (64f * density);
        circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas backBufferCanvas = new Canvas(circleBitmap);
        int cx = circleBitmap.getWidth() / 2;
        int cy = circleBitmap.getHeight() / 2;
        Paint circlePainter = new Paint();
        circlePainter.setAntiAlias(true);

        circlePainter.setShader(new RadialGradient(cx, cy, 16 * density, ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP));
        backBufferCanvas.drawCircle(cx, cy, 13f * density, circlePainter);

        circlePainter.setShader(null);
        circlePainter.setStyle(Paint.Style.STROKE);
        circlePainter.setStrokeWidth(1 * density);
        circlePainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
        backBufferCanvas.drawCircle(cx, cy, 13 * density, circlePainter);
        circlePainter.setStrokeWidth(2 * density);
        backBufferCanvas.drawCircle(cx, cy, 26 * density, circlePainter);

        // The glow radius 2*cx equals the bitmap width. The player colour has its alpha capped at
        // 0xAA and fades to fully transparent at that radius, and paint alpha 160 dims it further.
        RadialGradient gradient = new RadialGradient(cx, cy, 2 * cx, ThemeUtils.getPlayerColor(playerIdx) & 0xAA_FF_FF_FF, 0, Shader.TileMode.CLAMP);
        gradientPainter.setShader(gradient);
        gradientPainter.setAlpha(160);
    }

    /**
     * A bitmap that already matches the size is reused, and an old one is recycled before it is
     * replaced.
     */
    private void createGridBitmap(int w, int h) {
        if (gridBitmap != null && gridBitmap.getWidth() == w && gridBitmap.getHeight() == h)
            return;
        if (gridBitmap != null)
            gridBitmap.recycle();

        gridBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas backBufferCanvas = new Canvas(gridBitmap);

        float density = getContext().getResources().getDisplayMetrics().density;
        float spacing = 6 * density;

        // SRC writes the line's colour and alpha straight into the bitmap instead of blending, so
        // crossings keep alpha 92 rather than darkening.
        strokePainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Lines are spaced 6dp apart (12px at density 2), starting from the left and top edges.
        for (float i = 0; i < getWidth(); i += spacing) {
            backBufferCanvas.drawLine(i, 0, i, getHeight(), strokePainter);
        }
        for (float j = 0; j < getHeight(); j += spacing) {
            backBufferCanvas.drawLine(0, j, getWidth(), j, strokePainter);
        }
        // The border is inset by one stroke width so the 1dp round rect lies fully inside the
        // bitmap.
        RectF rectF = new RectF(density, density, getWidth() - density, getHeight() - density);
        backBufferCanvas.drawRoundRect(rectF, 5 * density, 5 * density, borderPainter);

        // CLEAR turns the next two strokes into erasers, removing grid pixels along the outer edge
        // outside the border.
        borderPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        backBufferCanvas.drawRoundRect(new RectF(0,0, getWidth(), getHeight()), 5 * density, 5 * density, borderPainter);
        backBufferCanvas.drawRect(new RectF(0,0, getWidth(), getHeight()), borderPainter);
        // Resetting lets the next rebuild draw its border normally; left as CLEAR, the inset
        // border would be erased too.
        borderPainter.setXfermode(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // After detach the grid is null, and it is rebuilt here once the view has a size again.
        if (gridBitmap == null && getWidth() > 0 && getHeight() > 0) {
            createGridBitmap(getWidth(), getHeight());
        }
        if (gridBitmap != null) {
            canvas.drawBitmap(gridBitmap, 0, 0, null);
        }

        // Only the grid is shown unless the effect is on or a fake position is requested.
        if (!isFxOn && !mShowFakePosition)
            return;

        if (centerX == Integer.MIN_VALUE || centerY == Integer.MIN_VALUE)
            return;

        // circleBitmap is created by setPlayerIdx, and rebuilt here if it was freed on detach.
        if (circleBitmap == null) {
            createCircleBitmap();
        }
        final float bWidth = circleBitmap.getWidth();
        final float bHeight = circleBitmap.getHeight();
        // The translation puts the bitmap's centre on (centerX, centerY). drawPaint then fills the
        // whole clip with the glow, whose shader origin moved with the canvas, so the glow spreads
        // past the marker and fades around it. restoreToCount undoes the translation.
        int checkpoint = canvas.save();
        canvas.translate(centerX - bWidth / 2, centerY - bHeight / 2);
        canvas.drawBitmap(circleBitmap, 0, 0, null);
        canvas.drawPaint(gradientPainter);
        canvas.restoreToCount(checkpoint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling after recycle tells onDraw to rebuild both bitmaps if the view is attached
        // again.
        if (gridBitmap != null) {
            gridBitmap.recycle();
            gridBitmap = null;
        }
        if (circleBitmap != null) {
            circleBitmap.recycle();
            circleBitmap = null;
        }
    }

    /**
     * Only state 2 moves the marker, and only while the effect is on. positionsXY needs two
     * entries, normalised with Y up: on a 400x200 view, (0.25, 0.75) becomes centerX 100 and
     * centerY 50. An unsized dimension counts as 1.
     */
    public void positionListener(float[] positionsXY, int state) {
        switch (state) {
            case 2: {
                if (isFxOn) {
                    int width = getWidth() > 0 ? getWidth() : 1;
                    int height = getHeight() > 0 ? getHeight() : 1;
                    centerX = (positionsXY[0] * width);
                    centerY = (1 - positionsXY[1]) * height;
                    sendInvalidateOnUIThread();
                }
                break;
            }
            default:
        }
    }

    /**
     * Inverse of positionListener, writing normalised X and Y-up values into XY[0] and XY[1].
     * Using 1 for an unsized view avoids dividing by zero.
     */
    public void getXY(float[] XY) {
        int width = getWidth() > 0 ? getWidth() : 1;
        int height = getHeight() > 0 ? getHeight() : 1;
        XY[0] = centerX / width;
        XY[1] = (float) (1 - centerY / height);
    }

    public void fxEnabledListener(int isFxSelected) {
        isFxOn = isFxSelected != 0;
        sendInvalidateOnUIThread();
    }

    /**
     * Uses the Activity's runOnUiThread when the context is one, and otherwise postInvalidate, so
     * callers on any thread can request a redraw.
     */
    private void sendInvalidateOnUIThread() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else {
            postInvalidate();
        }
    }

    /**
     * Restoring the sentinel hides the marker on the next draw.
     */
    public void resetCoordinates() {
        centerX = Integer.MIN_VALUE;
        centerY = Integer.MIN_VALUE;
        postInvalidate();
    }

    public boolean getFxState() {
        return isFxOn;
    }

    /**
     * Turning fake mode on before the view has a size returns without a redraw, and onSizeChanged
     * then supplies the default position. Turning it off clears the position, so the marker stays
     * hidden until a new position arrives, even with the effect on.
     */
    public void setFakePosition(boolean fake) {
        if (mShowFakePosition == fake) { // No change
            return;
        }
        mShowFakePosition = fake;

        if (fake) {
            // Init pos if needed
            if (getWidth() > 0 && getHeight() > 0) {
                 if (centerX < 0) centerX = getWidth() * 0.75f;
                 if (centerY < 0) centerY = getHeight() * 0.25f;
            } else {
                return;
            }
        } else {
            // Hide
            centerX = Integer.MIN_VALUE;
            centerY = Integer.MIN_VALUE;
        }
        invalidate();
    }
}
