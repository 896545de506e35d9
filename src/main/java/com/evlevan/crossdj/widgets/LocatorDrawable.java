/*
 * Draws a numbered locator flag, a square with a thin stem, placed along a timeline by a
 * normalized position. computeSize must run first, because it sets the size, bounds, text metrics
 * and path, all in local coordinates. setLocator and changePositionLocator then only shift the
 * bounds horizontally, and draw translates the canvas to those bounds before painting.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class LocatorDrawable extends Drawable {

    private Paint locatorPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    Path locatorPath = new Path();
    /**
     * Holds -1 until setLocator stores a value, and changePositionLocator does nothing while it is
     * negative.
     */
    double positionNormalized = -1;
    int sizeSquare;
    boolean isSet = false;

    String number;
    float borderWidth, dp;
    float textLeft, textTop;


    public LocatorDrawable(float dp, int index) {
        this.number = index + "";
        this.dp = dp;
        this.borderWidth = dp;

        locatorPainter.setStrokeWidth(this.borderWidth);
        textPainter.setColor(Color.BLACK);
    }

    public void computeSize(int height, boolean inverse){
        // The square is a third of the height with a floor of 9dp; with dp=2 and height 60 that is
        // max(18, 20) = 20.
        sizeSquare = Math.max((int) (dp * 9), (height / 3));

        final int left = getBounds().left;
        setBounds(left, 0, left + sizeSquare, height);

        // This leaves borderWidth plus dp of padding on each side; with both at 2 and a 20px
        // square the text is 20 - 2*4 = 12px.
        textPainter.setTextSize(sizeSquare - (this.borderWidth + dp) * 2);
        Paint.FontMetrics metrics = textPainter.getFontMetrics();

        locatorPath.setFillType(Path.FillType.EVEN_ODD);
        textPainter.setTextAlign(Paint.Align.CENTER);
        // Non-inverse puts the square on top with a 2dp stem reaching dp below the bottom; inverse
        // mirrors it, with the square at the bottom and the stem reaching dp above the top.
        if (!inverse){
            textLeft = sizeSquare / 2;
            textTop = sizeSquare / 2 + metrics.descent + this.borderWidth;

            locatorPath.reset();
            locatorPath.moveTo(0, 0);
            locatorPath.lineTo(0, height + (dp));
            locatorPath.lineTo(dp * 2, height + dp);
            locatorPath.lineTo(dp * 2, sizeSquare);
            locatorPath.lineTo(sizeSquare, sizeSquare);
            locatorPath.lineTo(sizeSquare, 0);
            locatorPath.lineTo(0, 0);
        } else {
            textLeft = sizeSquare / 2;
            textTop = height - sizeSquare / 2 + this.borderWidth + metrics.descent;

            locatorPath.reset();
            locatorPath.moveTo(0, height);
            locatorPath.lineTo(0, -(dp));
            locatorPath.lineTo(dp * 2, -dp);
            locatorPath.lineTo(dp * 2, height - (sizeSquare));
            locatorPath.lineTo(sizeSquare, (height - sizeSquare));
            locatorPath.lineTo(sizeSquare, height);
            locatorPath.lineTo(0, height);
        }
    }

    public void changePositionLocator(int positionInTimeLineView) {
        if (isSet && !(positionNormalized < 0)) {
            final int height = getIntrinsicHeight();
            // Width and height come from the current bounds, so this only moves the marker; with
            // value 0.25, width 800 and borderWidth 2 the bounds start at 198.
            final int left = (int) (positionNormalized * positionInTimeLineView);
            final int right = getIntrinsicWidth();
            this.setBounds((int) (left - borderWidth),
                    0, (int) (left + right - borderWidth), height);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if(!isSet) return;

        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);

        // One paint serves both passes, so style and color are reset before the white fill and
        // again before the black outline, and the text is drawn last over the fill.
        locatorPainter.setStyle(Paint.Style.FILL);
        locatorPainter.setColor(Color.WHITE);
        canvas.drawPath(locatorPath, locatorPainter);

        locatorPainter.setStyle(Paint.Style.STROKE);
        locatorPainter.setColor(Color.BLACK);
        canvas.drawPath(locatorPath, locatorPainter);
        canvas.drawText(number, textLeft, textTop, textPainter);

        canvas.restore();
    }

    /**
     * Unlike draw, this paints even when the locator is not set, and it uses the given x instead
     * of the left of the bounds.
     */
    public void drawAt(Canvas canvas, float left){
        canvas.save();
        canvas.translate(left, getBounds().top);

        locatorPainter.setStyle(Paint.Style.FILL);
        locatorPainter.setColor(Color.WHITE);
        canvas.drawPath(locatorPath, locatorPainter);

        locatorPainter.setStyle(Paint.Style.STROKE);
        locatorPainter.setColor(Color.BLACK);
        canvas.drawPath(locatorPath, locatorPainter);
        canvas.drawText(number, textLeft, textTop, textPainter);

        canvas.restore();
    }

    public void removeLocator() {
        this.isSet = false;
    }

    public void setLocator(double valueNormalized, int timeLineViewWidth) {
        this.isSet = true;
        positionNormalized = valueNormalized;
        final double left = valueNormalized * timeLineViewWidth;

        final int width = getIntrinsicWidth();
        final int height = getIntrinsicHeight();

        this.setBounds((int) (left - borderWidth), 0, (int) (left - borderWidth + width), height);
    }

    @Override
    public void setAlpha(int alpha) {
        locatorPainter.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        locatorPainter.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return locatorPainter.getAlpha();
    }

    @Override
    public int getIntrinsicHeight() {
        // The size is derived from the bounds, so it is zero until computeSize has run.
        return getBounds().bottom - getBounds().top;
    }

    @Override
    public int getIntrinsicWidth() {
        return getBounds().right - getBounds().left;
    }
}
