/*
 * Stacks a deck player's views vertically: a top bar, an optional switch-pane button, the main
 * view, an optional mixer spacer and a bottom bar. Every constructor adds the spacer in code when
 * the tablet-layout boolean resource is set, and onFinishInflate looks up the inflated children by
 * id. The top bar, main view and bottom bar are used without null checks, so the inflated layout
 * must contain them. onMeasure sizes the bars and gives the main view the height that is left, and
 * onLayout then places the same views top to bottom from their measured heights and margins. The
 * index set through setPlayerIndex is read while measuring to pick the side of the top bar's
 * margin in landscape.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

/**
 * Container Specific layouts in order to show the player
 */
public class PlayerViewGroup extends ViewGroup {

    /**
     * Read only in landscape by onMeasure: 0 puts the top bar's end margin on its right, and any
     * other value puts it on its left.
     */
    private int mPlayerIdx;

    public PlayerViewGroup(Context context) {
        super(context);
        initOptionnalViews();
    }

    public PlayerViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOptionnalViews();
    }

    public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOptionnalViews();
    }

    @TargetApi(21)
    public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initOptionnalViews();
    }

    public void setPlayerIndex(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    /**
     * Runs from every constructor, so on tablets the spacer is already a child before inflation
     * adds the others. Its height comes from the mixerSpace dimension and its width matches this
     * group.
     */
    private void initOptionnalViews() {
        if (getResources().getBoolean(R.bool.isLayoutTablet)) {
            mMixerSpace = new View(getContext());
            mMixerSpace.setId(R.id.mixer_space_player);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.mixerSpace));
            addView(mMixerSpace, params);
        }
    }

    private View mTopBar;
    private View mMainView;
    private View mBottomBar;
    private View mSwitchPaneLayout;
    private View mMixerSpace;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A missing btn_switch_layout leaves that field null, which onMeasure and onLayout treat
        // as absent.
        mTopBar = findViewById(R.id.player_top_bar);
        mMainView = findViewById(R.id.player_main_view);
        mBottomBar = findViewById(R.id.player_bottom_bar);
        mSwitchPaneLayout = findViewById(R.id.btn_switch_layout);
    }

    /**
     * These overrides keep children on MarginLayoutParams, so the casts in onMeasure and
     * layoutPlayerViews hold. checkLayoutParams rejects other types, so addView converts them
     * through generateLayoutParams(p).
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }


    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        // This group always takes the full size of both specs, whatever their mode.
        setMeasuredDimension(availableWidth, availableHeight);

        int remainingHeight = availableHeight;

        if (mMixerSpace != null) {
            // The spacer is measured against this group's own specs. Its height, plus the switch
            // pane's height and vertical margins below, is removed from the height left for the
            // main view.
            measureChild(mMixerSpace,widthMeasureSpec, heightMeasureSpec);
            remainingHeight -= mMixerSpace.getMeasuredHeight();
        }

        if (mSwitchPaneLayout != null) {
            measureChildWithMargins(mSwitchPaneLayout, widthMeasureSpec, 0, heightMeasureSpec, 0);

            MarginLayoutParams layoutParams = (MarginLayoutParams) mSwitchPaneLayout.getLayoutParams();
            remainingHeight -= mSwitchPaneLayout.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
        }
        final int topHeight;
        final int bottomHeight;

        int ori = getResources().getConfiguration().orientation;

        // In landscape the top bar takes 24% of the height, and the bottom bar takes 15% in both
        // orientations, each capped at control_bar_max_height. For example, a 1000 px height with
        // a 200 px cap gives 200 for the top bar and 150 for the bottom bar.
        int topHeightLand = (int) (availableHeight * 0.24f);
        int bottomHeightLand = (int) (availableHeight * 0.15f);
        int maxSizeBar = getResources().getDimensionPixelSize(R.dimen.control_bar_max_height);

        if (topHeightLand > maxSizeBar) {
            topHeightLand = maxSizeBar;
        }
        if (bottomHeightLand > maxSizeBar) {
            bottomHeightLand = maxSizeBar;
        }

        MarginLayoutParams layoutParams = (MarginLayoutParams) mTopBar.getLayoutParams();
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            topHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        } else {
            topHeight = topHeightLand;
            // The margin is written into the top bar's params before measurePlayerViews subtracts
            // side margins from its width, so player 0 loses width on the right and the other
            // player loses it on the left.
            if (mPlayerIdx == 0) {
                layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
            } else {
                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
            }
        }
        bottomHeight = bottomHeightLand;

        // Bars are measured at exact heights, whatever their content would ask for.
        measurePlayerViews(mTopBar, topHeight, widthMeasureSpec);
        measurePlayerViews(mBottomBar, bottomHeight, widthMeasureSpec);


        // Only the top bar's bottom margin is subtracted, matching the gap layoutPlayerViews
        // leaves after it; on small heights the result is held at zero.
        int mainSize = Math.max(0, remainingHeight - (topHeight + bottomHeight) - layoutParams.bottomMargin);
        measurePlayerViews(mMainView, mainSize, widthMeasureSpec);
    }


    /**
     * Forces the given height exactly and fills the width less this group's padding and the view's
     * side margins.
     */
    private void measurePlayerViews(View view, int size, int widthMeasureSpec) {
        int height = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        view.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, LayoutParams.MATCH_PARENT),
                height);
    }

    /**
     * Places the view at its left margin, below top plus its top margin, at its measured size. It
     * returns the y just past its bottom margin so the next view stacks below it: for top 100, top
     * margin 8, height 50 and bottom margin 4, it spans 108 to 158 and returns 162.
     */
    private int layoutPlayerViews(View view, int top) {
        MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
        int bottom;

        bottom = layoutParams.topMargin + top + view.getMeasuredHeight();

        view.layout(layoutParams.leftMargin, layoutParams.topMargin + top, layoutParams.leftMargin + view.getMeasuredWidth(), bottom);
        return bottom + layoutParams.bottomMargin;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The call order sets screen order: the switch pane sits directly under the top bar, and
        // the spacer sits between the main view and the bottom bar.
        int offset;
        offset = layoutPlayerViews(mTopBar, 0);
        if (mSwitchPaneLayout != null) {
            offset = layoutPlayerViews(mSwitchPaneLayout, offset);
        }
        offset = layoutPlayerViews(mMainView, offset);
        if (mMixerSpace != null) {
            offset = layoutPlayerViews(mMixerSpace, offset);
        }
        layoutPlayerViews(mBottomBar, offset);
    }
}
