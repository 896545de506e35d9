/*
 * A radio button that paints a flat grey rectangle with a 2px black border behind the standard
 * radio button drawing; the paint colors are set on each size change.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class LayoutSwitchButton extends RadioButton {

    Paint borderPainter = new Paint();
    Paint backgroundGradientPainter = new Paint();

    //============================================================================================= extends RadioButton
    public LayoutSwitchButton(Context context) {
        super(context);

        borderPainter.setStyle(Paint.Style.STROKE);
        borderPainter.setStrokeWidth(2);
    }

    public LayoutSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        borderPainter.setStyle(Paint.Style.STROKE);
        borderPainter.setStrokeWidth(2);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String val = attrs.getAttributeValue(i);
        }
    }

    public LayoutSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Colors are assigned here, so until the first size change both paints keep their default
        // color.
        backgroundGradientPainter.setColor(0xFF4C4E52);
        borderPainter.setColor(0xFF000000);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundGradientPainter);
        // Inset by 1px so the 2px stroke, centered on the edge, stays inside the view.
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, borderPainter);
        // Called last so the button and its text appear over the custom background.
        super.onDraw(canvas);
    }
}
