/*
 * Lays out a deck's jog area from three children found by id: an optional pitch view on one side
 * edge, a jog wheel at the bottom and a key-note view in the bottom corner opposite the pitch
 * view. onMeasure measures the pitch view first because its width is taken from the space given to
 * the jog wheel, and onLayout places all three from those measured sizes. The player index mirrors
 * the arrangement, and a tablet resource flag chooses between two ways of sizing and placing the
 * jog wheel.
 */
package com.evlevan.crossdj.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public final class JogZoneLayout extends ViewGroup {

    private View mPitchView;
    private View mJogWheel;
    private View mKeyNote;
    private int mZoneSwitchHeight;

    /**
     * 0 puts the pitch view on the left; every other value mirrors the layout with the pitch view
     * on the right.
     */
    private int mPlayerIdx;

    public JogZoneLayout(Context context) {
        super(context);
        init(context);
    }

    public JogZoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JogZoneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JogZoneLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
    private void init(Context context){
        mZoneSwitchHeight = (int) context.getResources().getDimensionPixelSize(R.dimen.default_btn_size);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Looked up after inflation; the jog wheel and key note are used later without null checks
        // and must exist, while the pitch view may be absent.
        mPitchView = findViewById(R.id.pitch_view);
        mJogWheel = findViewById(R.id.jogWheel);
        mKeyNote = findViewById(R.id.player_key_note);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without params fill the parent; these overrides give every child
        // MarginLayoutParams, so the casts in onMeasure and onLayout hold.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return new MarginLayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = 0;

        int pitchWidth = 0;

        if (mPitchView != null) {
            // No space is marked as used, so the pitch view may take the full spec minus its own
            // margins.
            measureChildWithMargins(mPitchView, widthMeasureSpec, 0, heightMeasureSpec, height);
            pitchWidth = mPitchView.getMeasuredWidth();
        }

        final boolean isTabletDisplay = getResources().getBoolean(R.bool.isLayoutTablet);
        MarginLayoutParams lp = (MarginLayoutParams) mJogWheel.getLayoutParams();

        if (isTabletDisplay) {
            // Tablet: the wheel gets the width left after the pitch view, padding and its margins,
            // and keeps its own width and height params.
            final int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                    pitchWidth + getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin,
                    lp.width);
            final int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                    lp.height);
            mJogWheel.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        } else {
            final int widthPadding = (int) (getResources().getDimensionPixelSize(R.dimen.btn_switch_layout_width)/2);
            final int heightPadding = getResources().getDimensionPixelSize(R.dimen.btn_switch_layout_height);
            // Phone: the wheel is square. With a = maxJogWidth − widthPadding and b = maxJogHeight
            // − heightPadding the half side is (a + b) − √(2ab); e.g. maxJogWidth 500,
            // widthPadding 50, maxJogHeight 400, heightPadding 80 give a = 450, b = 320, (1540 −
            // √1152000) / 2 ≈ 233, side 466.
            final int maxJogHeight = (int) (heightSize - lp.topMargin - lp.bottomMargin);

            int maxJogWidth = (int) (widthSize - pitchWidth - lp.leftMargin - lp.rightMargin);

            final double resultRadius = (maxJogWidth - widthPadding + (maxJogHeight - heightPadding))*2;

            // If a and b have opposite signs the square root is NaN and the int cast gives 0.
            final int newJobWheelSize = (int) ((resultRadius - Math.sqrt((float) (8*(heightPadding - maxJogHeight)*(widthPadding - maxJogWidth))))/2);

            // The side is capped at the available height, rounded down to even: with maxJogHeight
            // 401 the 466 above becomes 400.
            final int sizeToUse = newJobWheelSize*2 > maxJogHeight ? maxJogHeight/2*2 : newJobWheelSize*2;
            final int jogWheelMeasureSpec = MeasureSpec.makeMeasureSpec(sizeToUse, MeasureSpec.EXACTLY);

            mJogWheel.measure(jogWheelMeasureSpec, jogWheelMeasureSpec);
        }
        // The key note is measured against the full parent specs with nothing reserved.
        lp = (MarginLayoutParams) mKeyNote.getLayoutParams();
        final int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                0,
                lp.width);
        // The key-note height is derived from the height spec.
        final int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                0,
                lp.height);
        mKeyNote.measure(childWidthMeasureSpec, childHeightMeasureSpec);

    }

    public void setPlayerIdx(int playerIdx){
        mPlayerIdx = playerIdx;
        // Forces a new measure and layout pass so the mirrored placement is applied.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pitchWidthSpace = 0;
        if (mPitchView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) mPitchView.getLayoutParams();
            if (mPlayerIdx == 0){
                mPitchView.layout(lp.leftMargin, lp.topMargin,
                        lp.leftMargin + mPitchView.getMeasuredWidth(),
                        lp.topMargin + mPitchView.getMeasuredHeight());
            } else {
                mPitchView.layout(getWidth() - lp.rightMargin - mPitchView.getMeasuredWidth(), lp.topMargin,
                        getWidth() - lp.rightMargin,
                        lp.topMargin + mPitchView.getMeasuredHeight());
            }
            // Space taken by the pitch view including both margins; the wheel is placed beside it.
            pitchWidthSpace = lp.leftMargin + mPitchView.getMeasuredWidth() + lp.rightMargin;
        }

        final MarginLayoutParams lp = (MarginLayoutParams) mJogWheel.getLayoutParams();
        final boolean isTabletDisplay = getResources().getBoolean(R.bool.isLayoutTablet);
        if (isTabletDisplay) {
            if (mPlayerIdx == 0){
                // ">>" binds after "+" and "-", so the whole sum is halved, centring the wheel in
                // the strip right of the pitch view: width 800, pitch space 120 and wheel 400 give
                // left (800 + 120 − 400) / 2 = 260 and right 660, centred at 460, midway between
                // 120 and 800.
                int centerX = (getWidth() + pitchWidthSpace - mJogWheel.getMeasuredWidth() >> 1);
                // b − t is this view's height, so the wheel rests on the bottom edge above its
                // bottom margin.
                mJogWheel.layout(centerX, b - t - mJogWheel.getMeasuredHeight() - lp.bottomMargin,
                        pitchWidthSpace + getWidth() + mJogWheel.getMeasuredWidth() >> 1, b - t - lp.bottomMargin);
            } else {
                // Mirrored: centred in the strip from 0 to the width minus the pitch space; the
                // same numbers give 140 to 540.
                int centerX = r - l - pitchWidthSpace - mJogWheel.getMeasuredWidth() >> 1;
                mJogWheel.layout(centerX, b - t - mJogWheel.getMeasuredHeight() - lp.bottomMargin,
                        r - l - pitchWidthSpace + mJogWheel.getMeasuredWidth() >> 1, b - t - lp.bottomMargin);
            }
        } else {
            if (mPlayerIdx == 0){
                // Phone: the wheel sits right next to the pitch view, offset only by its own left
                // margin, or right margin when mirrored.
                mJogWheel.layout(pitchWidthSpace + lp.leftMargin, b - t - mJogWheel.getMeasuredHeight() - lp.bottomMargin,
                        pitchWidthSpace + lp.leftMargin + mJogWheel.getMeasuredWidth(), b - t - lp.bottomMargin);
            } else {
                mJogWheel.layout(r - l - lp.rightMargin - pitchWidthSpace - mJogWheel.getMeasuredWidth(),
                        b - t - mJogWheel.getMeasuredHeight() - lp.bottomMargin,
                        r - l - lp.rightMargin - pitchWidthSpace, b - t - lp.bottomMargin);
            }
        }

        final MarginLayoutParams spLP = (MarginLayoutParams) mKeyNote.getLayoutParams();
        // The key note goes to the bottom corner opposite the pitch view, flush with the bottom
        // edge since its bottom margin is not applied.
        if (mPlayerIdx == 0){
            mKeyNote.layout(r - l - spLP.rightMargin - mKeyNote.getMeasuredWidth(), b - t - mKeyNote.getMeasuredHeight(),
                    r - l - spLP.rightMargin, b - t);
        } else {
            mKeyNote.layout(spLP.leftMargin, b - t - mKeyNote.getMeasuredHeight(),
                    spLP.leftMargin + mKeyNote.getMeasuredWidth(), b - t);
        }
    }
}
