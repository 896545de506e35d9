/*
 * Draws an extra drawable, taken from its own styled attribute, just left of the text so text and
 * drawable are centred together. onDraw shifts the normal text drawing right by half the drawable
 * width plus compound padding, then draws the drawable left of the text, vertically centred within
 * the padding.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;

public final class CenteredAlignedDrawableTextView extends AppCompatTextView {

    private Drawable centeredDrawable;

    public CenteredAlignedDrawableTextView(Context context) {
        this(context, null);
    }

    public CenteredAlignedDrawableTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenteredAlignedDrawableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CenteredAlignedDrawableTextView, defStyleAttr, 0);
        // The drawable is used without a null check, so the attribute must be set.
        centeredDrawable = a.getDrawable(0);
        // Bounds sit at the origin with intrinsic size, so onDraw positions it by translating the
        // canvas alone.
        centeredDrawable.setBounds(0, 0, centeredDrawable.getIntrinsicWidth(), centeredDrawable.getIntrinsicHeight());
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate((centeredDrawable.getIntrinsicWidth() + getCompoundDrawablePadding())/2, 0); //Move text so it is centered
        super.onDraw(canvas);
        canvas.restore();
        canvas.save();
        int textWidth = (int) getPaint().measureText(getText().toString());
        // Width 300, text 100, drawable 24 and padding 8 give x = (300 − 100 − 24 − 8) / 2 = 84,
        // while the text moved (24 + 8) / 2 = 16.
        canvas.translate((getWidth()-textWidth-centeredDrawable.getIntrinsicWidth()-getCompoundDrawablePadding())/2,
                getPaddingTop() + (getHeight()-getPaddingTop()-getPaddingBottom()-centeredDrawable.getIntrinsicHeight())/2);
        centeredDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the view tall enough for the drawable plus vertical padding.
        int height = Math.max(getMeasuredHeight(), centeredDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
