/*
 * Draws a filled rounded-rectangle popup with a triangular arrow on its top or bottom edge, as a
 * single path in one colour. Each shape setter calls onBoundsChange with the current bounds to
 * rebuild the path, so draw only has to fill it.
 */
package com.evlevan.crossdj.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * Special drawable used to draw a rounded rectangle box containing whatever you have put as a children
 * You have also the option to define where the little arrow is pointing
 */
public class ArrowPopupDrawable extends Drawable {
    private final Path mPath = new Path();
    private final RectF mRoundedRect = new RectF();
    private int mArrowGravity = Gravity.TOP;
    private int mArrowHeight;
    /**
     * The arrow apex's x-coordinate, used as-is in the drawable's coordinate space rather than
     * relative to bounds.left.
     */
    private int mArrowCenter;
    private int mRadius;
    private int mBackgroundColor = 0xFFFFFFFF;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    @SuppressWarnings("deprecation")
    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(mBackgroundColor);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidateSelf();
    }

    public void setBackgroundColor(Resources resources, int colorId) {
        mBackgroundColor = resources.getColor(colorId);
    }

    @Override
    public int getOpacity() {
        // The rounded corners and arrow leave transparent areas, so the drawable is translucent.
        return PixelFormat.TRANSLUCENT;
    }

    public void setArrowHeight(int height) {
        mArrowHeight = height;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setArrowCenter(int posX) {
        this.mArrowCenter = posX;
        onBoundsChange(getBounds());
        this.invalidateSelf();
    }

    public void setArrowGravity(int arrowGravity) {
        mArrowGravity = arrowGravity;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setRoundedCorners(int radius) {
        mRadius = radius;
        onBoundsChange(getBounds());
        invalidateSelf();
    }
    /**
     * The path is rebuilt here, on bounds changes and whenever the arrow or radius setters change
     * the shape.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mPath.reset();
        switch (mArrowGravity) {
            case (Gravity.TOP): {
                // The box starts arrowHeight below the top, and the triangle's base, twice
                // arrowHeight wide, sits on the box's top edge. For arrowHeight 10 and center 50
                // the points are (40, top+10), (50, top) and (60, top+10).
                mRoundedRect.set(bounds.left, bounds.top + mArrowHeight, bounds.right, bounds.bottom);
                mPath.addRoundRect(mRoundedRect, mRadius, mRadius, Path.Direction.CW);
                mPath.moveTo(this.mArrowCenter - this.mArrowHeight, mRoundedRect.top);
                mPath.lineTo(this.mArrowCenter, bounds.top);
                mPath.lineTo(this.mArrowCenter + this.mArrowHeight, mRoundedRect.top);
                break;
            }
            case Gravity.BOTTOM: {
                // This mirrors the TOP case: the box stops arrowHeight above the bottom and the
                // apex touches bounds.bottom.
                mRoundedRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom - mArrowHeight);
                mPath.addRoundRect(mRoundedRect, mRadius, mRadius, Path.Direction.CW);
                mPath.moveTo(this.mArrowCenter - this.mArrowHeight, mRoundedRect.bottom);
                mPath.lineTo(this.mArrowCenter, bounds.bottom);
                mPath.lineTo(this.mArrowCenter + this.mArrowHeight, mRoundedRect.bottom);
                break;
            }
        }
        // Closes the triangle contour so its base joins the box and the fill covers it.
        mPath.close();
    }
}
