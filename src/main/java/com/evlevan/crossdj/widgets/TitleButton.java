/*
 * Draws a fixed title line in its own paint on top of the base CrossButton, and sizes and places
 * the base text relative to that title. The constructor reads text size, style, font family, color
 * and title from styled attributes and sets the first title baseline. onSizeChanged then rebuilds
 * the text color list from the stored player color and computes text size and baselines, in one of
 * two ways depending on textRatio. onDraw draws the title at one of two baselines, depending on
 * whether there is text to display.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class TitleButton extends CrossButton {

    TextPaint titlePainter = new TextPaint();
    /**
     * Holds a color value from ThemeUtils.getPlayerColor, not an index; only onSizeChanged reads
     * it, so a later player change shows after the next size change.
     */
    int colorIndex;
    String title;
    /**
     * Baseline of the title when text is shown below it.
     */
    float paddingTitleTop;
    /**
     * Baseline that centers the title vertically when there is no text; set in onSizeChanged.
     */
    float paddingTitleTopWithoutText;

    public TitleButton(Context context) {
        this(context, null);
    }

    public TitleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        // The title button does not draw the player-colored background of the base class.
        mDrawColoredPlayerBackground = false;

        float density = context.getResources().getDisplayMetrics().density;
        titlePainter.density = density;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleButton, defaultStyle, 0);

        title = a.getString(5);

        // Falls back to 15 pixels when the attribute is missing.
        float textSize = a.getDimensionPixelSize(0, 15);
        int style = a.getInt(1, Typeface.NORMAL);
        String fontFamily = a.getString(2);

        titlePainter.setTextSize(textSize);

        Typeface typeface;
        if (fontFamily != null) {
            typeface = Typeface.create(fontFamily, style);
        } else {
            typeface = Typeface.defaultFromStyle(style);
        }
        titlePainter.setTypeface(typeface);

        int c = a.getColor(4, 0xFFFFFFFF);
        titlePainter.setColor(c);

        titlePainter.setTextAlign(Paint.Align.CENTER);
        titlePainter.setAntiAlias(true);

        Paint.FontMetricsInt fm = titlePainter.getFontMetricsInt();
        // Ascent is negative, so the baseline sits one ascent below the top padding; for example
        // paddingTop 8 and ascent -14 give 22.
        paddingTitleTop = paddingTop - fm.ascent;

        a.recycle();

    }

    @Override
    protected void computeTextSize(int height) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Every state maps to the same player color, so pressed and selected look like the default
        // state.
        stateTextColors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected,},
                        new int[]{}
                },
                new int[]{
                        colorIndex,
                        colorIndex,
                        colorIndex
                }
        );

        currentTextColor = stateTextColors.getColorForState(getDrawableState(), colorIndex);

        textPainter.setColor(currentTextColor);

        float currentTextSize;
        // h >> 1 is half the height, rounded down.
        int heightOver2 = h >> 1;
        // A negative textRatio makes the text fill the space left below the title; for example h
        // 100, title baseline 22, descent 4 and bottom padding 8 give a text size of 66.
        if (textRatio < 0) {
            Paint.FontMetricsInt fm = titlePainter.getFontMetricsInt();
            currentTextSize = h - (paddingTitleTop + fm.descent) - paddingBottom;
            textPainter.setTextSize(currentTextSize);
            Paint.FontMetricsInt fmText = textPainter.getFontMetricsInt();
            // The text baseline is placed one text ascent below the title baseline.
            topTextToDisplay = paddingTitleTop - fmText.ascent;
            // fm.ascent / 2 is integer division; subtracting a negative ascent pulls the baseline
            // down so the title is centered.
            paddingTitleTopWithoutText = heightOver2 - fm.ascent / 2;
        } else {
            // Otherwise title and text share one size, a fraction of the height, and sit on each
            // side of the middle with marginTextSync split between them.
            currentTextSize = h * textRatio;
            float marginTextSync = getResources().getDimension(R.dimen.marginTextSync);
            titlePainter.setTextSize(currentTextSize);
            textPainter.setTextSize(currentTextSize);
            Paint.FontMetricsInt fm = titlePainter.getFontMetricsInt();
            Paint.FontMetricsInt fmText = textPainter.getFontMetricsInt();

            topTextToDisplay = heightOver2 - fmText.ascent + (marginTextSync / 2f);
            // This overwrites the baseline set in the constructor, which only the negative-ratio
            // branch keeps.
            paddingTitleTop = heightOver2 - (marginTextSync / 2f);
            paddingTitleTopWithoutText = heightOver2 - fm.ascent / 2;
        }
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        colorIndex = ThemeUtils.getPlayerColor(playerIdx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getTextToDisplay() != null && !getTextToDisplay().isEmpty())
            canvas.drawText(title, getWidth() >> 1, paddingTitleTop, titlePainter);
        else
            canvas.drawText(title, getWidth() >> 1, paddingTitleTopWithoutText, titlePainter);
    }
}
