/*
 * A LinearLayout that gives every child an equal share of one axis, chosen by android:orientation.
 * VERTICAL (1) places the children side by side as equal-width columns, and HORIZONTAL (0) stacks
 * them as equal-height rows. onMeasure computes sizeForEach and measures the children, then
 * onLayout positions them from that shared field, so layout depends on a measure pass having run
 * first.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearEqualSizeLayout extends LinearLayout {

	/**
	 * These values match the android:orientation constants for horizontal and vertical, which is
	 * how mOrientation is read.
	 */
	public static int HORIZONTAL = 0;
	public static int VERTICAL = 1;
	public int mOrientation = VERTICAL;
    public int sizeForEach;


    public LinearEqualSizeLayout(final Context context) {
		this(context, null);
	}

	public LinearEqualSizeLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public LinearEqualSizeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final int[] attrsArray = {
				android.R.attr.orientation
		};
		final TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
		mOrientation = ta.getInt(0, VERTICAL);
		ta.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (mOrientation == VERTICAL) {
            distributeSizeVertical(widthMeasureSpec, heightMeasureSpec);
        } else {
            distributeSizeHorizontal(widthMeasureSpec, heightMeasureSpec);
        }
	}

    protected void distributeSizeVertical(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int childNb = getChildCount();
        if (childNb > 0) {
            // Integer division drops the remainder: width 301 with 4 children gives 75 each and
            // leaves 1px unused.
            sizeForEach = width/childNb;
            for (int i = 0; i < childNb; i++) {
                View child = getChildAt(i);
                // Each child is forced to exactly one column width and the full height, whatever
                // its own layout params say.
                child.measure(MeasureSpec.makeMeasureSpec(sizeForEach, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
        // With no children only the layout's own size is set, and sizeForEach keeps its previous
        // value.
        setMeasuredDimension(width,height);
    }

	protected void distributeSizeHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int childNb = getChildCount();
		if (childNb > 0) {
			sizeForEach = height/childNb;
			for (int i = 0; i < childNb; i++) {
				View child = getChildAt(i);
				final MarginLayoutParams mlp = (MarginLayoutParams)child.getLayoutParams();
				// Width comes from the child's layout params less padding and horizontal margins;
				// height is forced to one row.
				child.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + mlp.leftMargin + mlp.rightMargin, mlp.width), MeasureSpec.makeMeasureSpec(sizeForEach, MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(width,height);
	}

	public void layoutHorizontal() {
		final int sizeForRow = sizeForEach;
        int top = 0;
		for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
			MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
			// Rows start at the left margin and at i × sizeForEach from the top; padding and
			// vertical margins are not added.
			int left = mlp.leftMargin;


            top = i*sizeForRow;
			int right = mlp.leftMargin + child.getMeasuredWidth();
            int bottom = top + sizeForRow;

            child.layout(left,top,right,bottom);
        }
    }

	public void layoutVertical(){
        int top = 0;
        int height = getHeight();
        int bottom = height;
        int left = 0;
        int right = 0;
		for(int i = 0; i < getChildCount(); i++){
            View child = getChildAt(i);
            left = i*sizeForEach;
            right = left + sizeForEach;
            // Columns span the whole height; child i covers i × sizeForEach to (i + 1) ×
            // sizeForEach.
            child.layout(left,top,right,bottom);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		if (mOrientation == VERTICAL) {
			layoutVertical();
		} else {
			layoutHorizontal();
		}

	}
}
