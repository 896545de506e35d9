/*
 * Drawable that outlines a circle as two half-arcs, left and right, each stroked with its own
 * paint so the two sides can be coloured separately. A side marked opened also has its half disc
 * filled with the center colour, which switches to a darker shade while the view is pressed.
 * setBorderActive applies the player colour to a side, and setColorBorder blends a side from gray
 * toward white. The active flags let the player colour win, because setColorBorder leaves an
 * active side alone.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class DemiCircleDrawable extends Drawable {

    private boolean mLeftBorderOpened = false;
    private boolean mRightBorderOpened = false;
    private boolean mLeftBorderActive = false;
    private boolean mRightBorderActive = false;

    int mCenter;
    int mBorderOffset;
    int mWidth;
    int mHeight;

    RectF mCircle = new RectF();
    Paint mLeftBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mRightBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mCenterPainter = new Paint(Paint.ANTI_ALIAS_FLAG);


    public DemiCircleDrawable(Resources res) {
        setupPainter(res);
    }

    private void setupPainter(Resources res) {
        // The border width serves both as the stroke width and as the inset of the circle from the
        // bounds.
        mBorderOffset = res.getDimensionPixelSize(R.dimen.buttonBorder);

        mLeftBorderPainter.setStyle(Paint.Style.STROKE);
        mRightBorderPainter.setStyle(Paint.Style.STROKE);
        mCenterPainter.setStyle(Paint.Style.FILL);
        mLeftBorderPainter.setStrokeWidth(mBorderOffset);
        mRightBorderPainter.setStrokeWidth(mBorderOffset);
        mLeftBorderPainter.setColor(Color.argb(255, 106, 109, 115));
        mRightBorderPainter.setColor(Color.argb(255, 106, 109, 115));
        mCenterPainter.setColor(0xFF4A4D53);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Insetting by the stroke width keeps the stroked outline inside the bounds.
        mCircle.set(bounds.left+mBorderOffset, bounds.top+mBorderOffset, bounds.right-mBorderOffset, bounds.bottom-mBorderOffset);
        mCenter = bounds.centerX();
    }

    @Override
    public void draw(Canvas canvas) {
        // Arcs start at 90 degrees, the bottom: a +180 sweep runs clockwise through the left side
        // and a -180 sweep through the right. Fills are drawn first so the borders stay on top.
        if(mLeftBorderOpened) {
            canvas.drawArc(mCircle, 90, 180, false, mCenterPainter);
        }
        if(mRightBorderOpened) {
            canvas.drawArc(mCircle, 90, -180, false, mCenterPainter);
        }
        canvas.drawArc(mCircle, 90, 180, false, mLeftBorderPainter);
        canvas.drawArc(mCircle, 90, -180, false, mRightBorderPainter);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    private static final int[] pressedStateSet = {
            android.R.attr.state_pressed
    };

    /**
     * Returning true makes the framework pass state changes to onStateChange.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {

        int currentColor = mCenterPainter.getColor();
        // The colour checks skip the redraw when the pressed state did not change the fill.
        if(StateSet.stateSetMatches(pressedStateSet, stateSet) && currentColor != 0xFF404445) {
            mCenterPainter.setColor(0xFF404445);
            invalidateSelf();
        } else if (!StateSet.stateSetMatches(pressedStateSet, stateSet) && currentColor != 0xFF4A4D53){
            mCenterPainter.setColor(0xFF4A4D53);
            invalidateSelf();
        }
        return false;
    }

    // playerSide: 0 = left border, 1 = right border, 10 = both borders
    public void setBorderOpened(boolean opened, int playerSide){
        // Case 10 falls through to case 1 so both sides change, and every branch ends in a redraw.
        switch (playerSide){
            case 0:
                mLeftBorderOpened = opened;
                invalidateSelf();
                break;
            case 10:
                mLeftBorderOpened = opened;
            case 1:
                mRightBorderOpened = opened;
            default:
                invalidateSelf();
                break;
        }
    }

    public void setBorderActive(boolean activate, int playerSide){
        switch (playerSide){
            case 0:
                // The active flag is cleared before setColorBorder runs, because that method skips
                // sides still marked active. An opened side reverts to white (proportion 1), a
                // closed side to gray (proportion 0).
                mLeftBorderActive = activate;
                if(!activate) {
                    setColorBorder(mLeftBorderOpened ? 1 : 0, playerSide);
                } else {
                    mLeftBorderPainter.setColor(ThemeUtils.getPlayerColor(playerSide));
                }
                invalidateSelf();
                break;
            case 10:
                mLeftBorderActive = activate;
                mRightBorderActive = activate;
                if(!activate) {
                    setColorBorder(mLeftBorderOpened ? 1 : 0, 0);
                    setColorBorder(mRightBorderOpened ? 1 : 0, 1);
                } else {
                    mLeftBorderPainter.setColor(ThemeUtils.getPlayerColor(playerSide));
                    mRightBorderPainter.setColor(ThemeUtils.getPlayerColor(playerSide));
                }
                invalidateSelf();
                break;
            case 1:
                mRightBorderActive = activate;
                if(!activate) {
                    setColorBorder(mRightBorderOpened ? 1 : 0, playerSide);
                } else {
                    mRightBorderPainter.setColor(ThemeUtils.getPlayerColor(playerSide));
                }
            default:
                invalidateSelf();
                break;
        }
    }

    /**
     * Proportion 0 gives the idle gray (106, 109, 115) and 1 gives white (255, 255, 255); 0.5
     * gives (180, 182, 185) after truncation. Callers here pass only 0 or 1.
     */
    public void setColorBorder(float proportion, int playerSide){
        int newAlpha = (int) (255);
        int newRed = (int) (106 + (149) * proportion);
        int newGreen = (int) (109 + (146) * proportion);
        int newBlue = (int) (115 + (140) * proportion);

        // Sides flagged active keep their player colour; case 10 falls through so the right side
        // is updated too.
        switch (playerSide){
            case 0:
                if(!mLeftBorderActive)
                    mLeftBorderPainter.setColor(Color.argb(newAlpha, newRed, newGreen, newBlue));
                invalidateSelf();
                break;
            case 10:
                if(!mLeftBorderActive)
                    mLeftBorderPainter.setColor(Color.argb(newAlpha, newRed, newGreen, newBlue));
            case 1:
                if(!mRightBorderActive)
                    mRightBorderPainter.setColor(Color.argb(newAlpha, newRed, newGreen, newBlue));
            default:
                invalidateSelf();
                break;
        }
    }
}
