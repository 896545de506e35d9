/*
 * Places the cue, play, sync and master downbeat buttons in one row, mirrored by player index.
 * onMeasure takes the full size offered by the parent and measures every button with one spec
 * built from the available height, and onLayout separates the buttons by an equal gap computed
 * from their measured widths. Player 0 runs left to right from the left edge; any other index runs
 * right to left from the right edge.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public final class BottomBarLayout extends ViewGroup {

    private View mCueBtn;
    private View mPlayBtn;
    private View mSyncBtn;
    private View mMasterDownBeatBtn;

    private int mPlayerIdx;

    public BottomBarLayout(Context context) {
        super(context);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomBarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only stored; the new order appears on the next layout pass, as no relayout is requested
     * here.
     */
    public void setPlayerIdx(int playerIdx){
        mPlayerIdx = playerIdx;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The four buttons are used without null checks and must exist among the inflated
        // children.
        mCueBtn = findViewById(R.id.cueBtn);
        mPlayBtn = findViewById(R.id.playBtn);
        mSyncBtn = findViewById(R.id.syncBtn);
        mMasterDownBeatBtn = findViewById(R.id.masterDownBeatBtn);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // MATCH_PARENT turns the height spec into one for the height minus vertical padding.
        final int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), ViewGroup.LayoutParams.MATCH_PARENT);

        setMeasuredDimension(widthSize, heightSize);

        int newWidth = (int) ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? (widthSize * .23f) : (widthSize * .3f));
        final int maxWidth = getResources().getDimensionPixelSize(R.dimen.control_btn_max_width);
        if (newWidth > maxWidth) {
            newWidth = maxWidth;
        }

        final int childHWMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);

        // The height spec also serves as the width spec, so with an exact parent height each
        // button is as wide as it is tall.
        mCueBtn.measure(childHeightMeasureSpec, childHeightMeasureSpec);
        mPlayBtn.measure(childHeightMeasureSpec, childHeightMeasureSpec);
        mSyncBtn.measure(childHeightMeasureSpec, childHeightMeasureSpec);
        mMasterDownBeatBtn.measure(childHeightMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int spaceWidth;
        final int width = r - l;
        // Gap between buttons, with landscape using 70% of the width: width 1000 in landscape with
        // three 150-pixel buttons gives (700 − 450) / 4 = 62.
        spaceWidth = (int) ((width * (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? .7f : 1f)
                - mCueBtn.getMeasuredWidth() - mPlayBtn.getMeasuredWidth() - mSyncBtn.getMeasuredWidth())/4);

        // Cue then play, each after one gap; sync and master downbeat share the slot after play,
        // and only visible ones are laid out.
        if (mPlayerIdx == 0){
            mCueBtn.layout(spaceWidth, getPaddingTop(), spaceWidth + mCueBtn.getMeasuredWidth(), getPaddingTop() + mCueBtn.getMeasuredHeight());
            l = spaceWidth + mCueBtn.getMeasuredWidth();

            mPlayBtn.layout(l + spaceWidth, getPaddingTop(), l + spaceWidth + mPlayBtn.getMeasuredWidth(), getPaddingTop() + mPlayBtn.getMeasuredHeight());
            l = l + spaceWidth + mPlayBtn.getMeasuredWidth();

            if (mSyncBtn.getVisibility() == View.VISIBLE){
                mSyncBtn.layout(l + spaceWidth, getPaddingTop(), l + spaceWidth + mSyncBtn.getMeasuredWidth(), getPaddingTop() + mSyncBtn.getMeasuredHeight());
            }
            if (mMasterDownBeatBtn.getVisibility() == View.VISIBLE){
                mMasterDownBeatBtn.layout(l + spaceWidth, getPaddingTop(), l + spaceWidth + mMasterDownBeatBtn.getMeasuredWidth(), getPaddingTop() + mMasterDownBeatBtn.getMeasuredHeight());
            }
        } else {
            // Mirrored: play sits one gap in from the right edge, cue to its left, then the shared
            // sync and master downbeat slot.
            r = width - spaceWidth;
            mPlayBtn.layout(r - mPlayBtn.getMeasuredWidth(), getPaddingTop(), r, getPaddingTop() + mPlayBtn.getMeasuredHeight());
            r = r - spaceWidth - mPlayBtn.getMeasuredWidth();

            mCueBtn.layout(r - mCueBtn.getMeasuredWidth(), getPaddingTop(), r, getPaddingTop() + mCueBtn.getMeasuredHeight());
            r = r - spaceWidth - mPlayBtn.getMeasuredWidth();

            if (mSyncBtn.getVisibility() == View.VISIBLE){
                mSyncBtn.layout(r - mSyncBtn.getMeasuredWidth(), getPaddingTop(), r, getPaddingTop() + mSyncBtn.getMeasuredHeight());
            }
            if (mMasterDownBeatBtn.getVisibility() == View.VISIBLE){
                mMasterDownBeatBtn.layout(r - mMasterDownBeatBtn.getMeasuredWidth(), getPaddingTop(), r, getPaddingTop() + mMasterDownBeatBtn.getMeasuredHeight());
            }
        }
    }
}
