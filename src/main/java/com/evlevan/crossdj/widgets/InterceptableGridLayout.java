/*
 * Arranges exactly six children in a two-column, three-row grid and routes all touches itself, so
 * a finger sliding across cells presses each cell in turn. onInterceptTouchEvent claims down, move
 * and up events. onTouchEvent hit-tests them against the children, converts coordinates into the
 * hit child's space and dispatches them. When a move crosses into another child, the old one gets
 * an up and the new one a down. onMeasure splits the space into equal cells and onLayout stacks
 * children column by column, both relying on MarginLayoutParams.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class InterceptableGridLayout extends ViewGroup {

    /**
     * Measure and layout both assume exactly NUM_CHILDREN children in this shape.
     */
    private static final int NUM_ROWS = 3;
    private static final int NUM_COLS = 2;
    private static final int NUM_CHILDREN = 6;

    private View currentChildSelected = null;


    public InterceptableGridLayout(Context context) {
        super(context);
    }

    public InterceptableGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled layout consumes touches without passing them to any child.
        if (!isEnabled()) {
            return true;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect childRect = new Rect();
            // The hit rect is in this layout's coordinates, the same space as x and y.
            child.getHitRect(childRect);

            //if user clicks on a button, dispatch event to corresponding view
            if (childRect.contains(x, y)) {

                // On sliding into a different child, the previous child gets the same event as an
                // up in its own coordinates, and the event is then turned into a down for the new
                // child. If no child was selected yet, the move passes on unchanged.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (child != currentChildSelected) {
                        if (currentChildSelected != null) {
                            event.setAction(MotionEvent.ACTION_UP);
                            event.offsetLocation(-currentChildSelected.getLeft(), -currentChildSelected.getTop());
                            currentChildSelected.dispatchTouchEvent(event);
                            // Offsets are undone after each dispatch because the same event object
                            // is reused for the next step.
                            event.offsetLocation(currentChildSelected.getLeft(), currentChildSelected.getTop());
                            event.setAction(MotionEvent.ACTION_DOWN);
                        }
                    }
                }
                currentChildSelected = child;
                // This moves the point into the child's coordinates: a touch at (250, 130) over a
                // child at left 200, top 100 reaches it as (50, 30).
                event.offsetLocation(-child.getLeft(), -child.getTop());
                child.dispatchTouchEvent(event);
                event.offsetLocation(child.getLeft(), child.getTop());
                return true;
            }
        }

        //when touch is in padding area, send event to last pressed button
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Outside every child only an up is forwarded, to the last child touched, so it can
            // release. This event keeps the layout's coordinates.
            if (currentChildSelected != null) {
                currentChildSelected.dispatchTouchEvent(event);
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return true;
        }

        // Claiming these actions sends them to this layout's onTouchEvent rather than straight to
        // the children. Other actions, such as cancel, fall through to normal dispatch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Each cell is an equal share of the space. The child is measured to its cell minus its
        // own margins and the layout's padding on both sides: 600x900 with 8px margins and no
        // padding gives 300x300 cells and 284x284 children.
        int childWidth = widthSize / NUM_COLS;
        int childHeight = heightSize / NUM_ROWS;

        int paddingStart = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingEnd = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        for (int index = 0; index < NUM_CHILDREN; ++index) {
            View child = getChildAt(index);
            // The cast needs MarginLayoutParams, which generateLayoutParams supplies for children
            // inflated from XML.
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidthWithPaddingAndMargin = childWidth - lp.leftMargin - lp.rightMargin - paddingStart - paddingEnd;
            int childHeightWithPaddingAndMargin = childHeight - lp.topMargin - lp.bottomMargin - paddingTop - paddingBottom;
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthWithPaddingAndMargin, MeasureSpec.EXACTLY);
            int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightWithPaddingAndMargin, MeasureSpec.EXACTLY);
            child.measure(childWidthMeasureSpec, childheightMeasureSpec);
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int catchUpLeft = getPaddingLeft();

        int childIdx = 0;
        // children are laid out column by column, top to bottom
        for (int col = 0; col < NUM_COLS; ++col) {

            int paddingTop = getPaddingTop();

            View child = getChildAt(childIdx);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            // Every child in a column shares the left edge of the column's first child, so only
            // that child's left margin counts.
            int childLeft = catchUpLeft + lp.leftMargin;
            int childTop = paddingTop + lp.topMargin;

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            child.layout(childLeft, childTop, childLeft + width, childTop + height);

            int catchUpTop = childTop + height + lp.bottomMargin;
            childIdx++;

            for (int row = 1; row < NUM_ROWS; ++row) {

                child = getChildAt(childIdx);
                lp = (MarginLayoutParams) child.getLayoutParams();
                // Each later child starts below the previous one's bottom margin plus its own top
                // margin.
                catchUpTop += lp.topMargin;
                width = child.getMeasuredWidth();
                height = child.getMeasuredHeight();

                child.layout(childLeft, catchUpTop, childLeft + width, catchUpTop + height);

                catchUpTop += height + lp.bottomMargin;
                childIdx++;
            }
            // The next column starts after the last child's right edge and right margin, so
            // children 0-2 fill the first column and 3-5 the second.
            catchUpLeft = childLeft + width + lp.rightMargin;
        }
    }

    /**
     * Margin params built from a size and four margins. The constructor is private, so only this
     * class can create them.
     */
    public static class LayoutParams extends MarginLayoutParams {

        private LayoutParams(int width, int height, int left, int top, int right, int bottom) {
            super(width, height);
            setMargins(left, top, right, bottom);
        }
    }

}
