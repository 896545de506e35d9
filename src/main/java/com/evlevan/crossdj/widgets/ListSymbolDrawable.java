/*
 * A drawable that shows evenly spaced white horizontal bars, three by default, like a list icon;
 * they are built as one path that is rebuilt whenever the bounds change.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ListSymbolDrawable extends Drawable {

    int numberOfLines = 3;
    int spaceRatio = 3;
    Paint linePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path mPath = new Path();


    public ListSymbolDrawable() {
        super();
        linePainter.setColor(Color.WHITE);
        linePainter.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Bars are spread over the height: height 24 with three lines gives deltaDistance 12 and
        // bar height 12 / 4 = 3, so bars at 0–3, 10.5–13.5 and 21–24; numberOfLines must be at
        // least 2 to avoid dividing by zero.
        int lineW = bounds.bottom - bounds.top;
        int deltaDistance = lineW/(numberOfLines-1);
        float heightBar = deltaDistance/(spaceRatio+1);
        mPath = new Path();
        mPath.moveTo(0,0);
        // Every rectangle spans x from 0 to bounds.right.
        mPath.addRect(0,0,bounds.right,heightBar, Path.Direction.CW);
        for(int i = 1; i < numberOfLines-1; i++){
            mPath.addRect(0,deltaDistance*i - heightBar/2,bounds.right,deltaDistance*i + heightBar/2, Path.Direction.CW);
        }
        mPath.addRect(0,lineW - heightBar,bounds.right,lineW, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(mPath,linePainter);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
