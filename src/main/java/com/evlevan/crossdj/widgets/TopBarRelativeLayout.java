/*
 * Lays out a three-child top bar: an art view as a square sized from the bar height, a top bar,
 * and an album-artist line centered vertically over the top bar's width. playerIdx 0 places the
 * art on the left; any other value mirrors the layout, putting the art on the right. onMeasure
 * sizes the children and rewrites the top bar's side margins for the current side, and onLayout
 * then places them from those margins and measured sizes. The children are read by position, so
 * there must be at least three, in that order.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class TopBarRelativeLayout extends RelativeLayout {

    /**
     * Read in both onMeasure and onLayout; setting it only stores the value, so the new side shows
     * on the next measure and layout pass.
     */
    private int playerIdx;

    public TopBarRelativeLayout(Context context) {
        super(context);
    }

    public TopBarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopBarRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int childMeasureWidth;
        int childMeasureHeight;

        // measure topBarArt
        View child = getChildAt(0);
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        // The art is square: both sides are the parent height minus that child's margins, so
        // height 100 with no margins gives 100×100.
        childMeasureHeight = height - params.topMargin - params.bottomMargin;
        childMeasureWidth = height - params.leftMargin - params.rightMargin;
        childMeasureHeight = MeasureSpec.makeMeasureSpec(childMeasureHeight, MeasureSpec.EXACTLY);
        childMeasureWidth = MeasureSpec.makeMeasureSpec(childMeasureWidth, MeasureSpec.EXACTLY);
        child.measure(childMeasureWidth, childMeasureHeight);

        // measure topBar
        child = getChildAt(1);
        LayoutParams paramsBis = (LayoutParams) child.getLayoutParams();
        // Half the bar height is kept free on the side away from the art, and the margin on the
        // art side is cleared.
        if (playerIdx == 0) {
            paramsBis.rightMargin = height / 2;
            paramsBis.leftMargin = 0;
        } else {
            paramsBis.leftMargin = height / 2;
            paramsBis.rightMargin = 0;
        }
        // The top bar gets the width left after the art and all margins; for example width 500,
        // height 100 and no art margins give 500 - 100 - 50 = 350.
        childMeasureWidth = width - (height - params.leftMargin - params.rightMargin);
        childMeasureWidth -= params.leftMargin + params.rightMargin + paramsBis.leftMargin + paramsBis.rightMargin;
        childMeasureHeight = height - paramsBis.topMargin - paramsBis.bottomMargin;
        childMeasureWidth = MeasureSpec.makeMeasureSpec((int) childMeasureWidth, MeasureSpec.EXACTLY);
        childMeasureHeight = MeasureSpec.makeMeasureSpec((int) childMeasureHeight, MeasureSpec.EXACTLY);
        child.measure(childMeasureWidth, childMeasureHeight);

        // measure albumArtist, same width as topBar
        child = getChildAt(2);
        // The album-artist line is half the bar height tall and reuses the top bar's width spec,
        // so both have the same width.
        childMeasureHeight = height / 2 - paramsBis.topMargin - paramsBis.bottomMargin;
        childMeasureHeight = MeasureSpec.makeMeasureSpec(childMeasureHeight, MeasureSpec.EXACTLY);
        child.measure(childMeasureWidth, childMeasureHeight);


        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Holds the full height; the album-artist line is centered in it, so height 100 and child
        // height 50 place it from 25 to 75.
        int paddingTop = getHeight();

        if (playerIdx == 0) {
            // layout top bar art
            View child = getChildAt(0);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            child.layout(params.leftMargin, params.topMargin,
                    params.leftMargin + child.getMeasuredWidth(), params.topMargin + child.getMeasuredHeight());

            // Horizontal space taken by the art including its margins; children after it start
            // here.
            int offset = params.leftMargin + child.getMeasuredWidth() + params.rightMargin;
            // layout topbar
            child = getChildAt(1);
            if (child.getVisibility() != GONE) {
                params = (LayoutParams) child.getLayoutParams();
                child.layout(params.leftMargin + offset, params.topMargin,
                        params.leftMargin + offset + child.getMeasuredWidth(), params.topMargin + child.getMeasuredHeight());
            }
            child = getChildAt(2);
            if (child.getVisibility() != GONE) {
                params = (LayoutParams) child.getLayoutParams();
                child.layout(params.leftMargin + offset, (paddingTop - child.getMeasuredHeight()) >> 1,
                        offset + params.leftMargin + child.getMeasuredWidth(),
                        (paddingTop + child.getMeasuredHeight()) >> 1);
            }

        } else { // art on the right side
            // layout topbar
            View child = getChildAt(1);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() != GONE) {
                child.layout(params.leftMargin, params.topMargin,
                        params.leftMargin + child.getMeasuredWidth(), params.topMargin + child.getMeasuredHeight());
            }

            // Uses the measured width even when the top bar is GONE, so the art keeps its place on
            // the right; for example 50 + 350 puts it at 400.
            int offset = params.leftMargin + child.getMeasuredWidth() + params.rightMargin;

            // layout album artist
            child = getChildAt(2);
            if (child.getVisibility() != GONE) {
                // params still holds the top bar's layout params here, so this line starts at the
                // top bar's left margin.
                child.layout(params.leftMargin, (paddingTop - child.getMeasuredHeight()) >> 1,
                        params.leftMargin + child.getMeasuredWidth(),
                        (paddingTop + child.getMeasuredHeight()) >> 1);
            }

            // layout top bar art
            child = getChildAt(0);
            params = (LayoutParams) child.getLayoutParams();
            child.layout(params.leftMargin + offset, params.topMargin,
                    offset + params.leftMargin + child.getMeasuredWidth(), params.topMargin + child.getMeasuredHeight());
        }
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
    }
}
