/*
 * Switches two CrossAnimator containers between a player view at mPlayerIndex and several other
 * panes: locator loop, fx, sampler and, outside tablet layout, mixer, each inserted at a fixed
 * child index. The left container is side 0 and the right is side 1. mCurrentIndexLeft and
 * mCurrentIndexRight hold the child each side shows; the value mPlayerIndex means that side's pane
 * is closed. The tab-button touch listener slides a side with movePane while dragging. On release
 * it either snaps the side back through closePane or opens it with toggleExclusiveView, and a tap
 * switches both sides at once. Each PlayerPaneButton keeps open flags per side (0, 1, or 10 for
 * both), updated alongside those indexes.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;

public final class DoubleViewSlidingOverlay extends SimpleSlidingOverlay {
    /**
     * These stay null in tablet layout, where no mixer is inflated, so getMixer then returns null.
     */
    private MixerView mixerLeft = null;
    private MixerView mixerRight = null;
    /**
     * The shared control listener and toggleExclusiveView both read these; each is null until
     * setSlidingContainer has run for its side.
     */
    private SamplerView mSamplerLeft;
    private SamplerView mSamplerRight;

    public DoubleViewSlidingOverlay(final Context context) {
        super(context);
    }

    /**
     * Fills the left container first, then the right, so both sides hold the same panes at the
     * same child indexes.
     */
    public DoubleViewSlidingOverlay(final Context context, CrossAnimator leftAnimator, CrossAnimator rightAnimator, LayoutInflater inflater) {
        super(context);
        setSlidingContainer(0, leftAnimator, inflater);
        setSlidingContainer(1, rightAnimator, inflater);
    }

    @Override
    public boolean closePaneIfNeeded(int playerIndex) {
        // Undoes any partial drag offsets before switching panes, even when neither side changes.
        resetViewPosition();
        boolean hasDoneAnything = false;
        if (mCurrentIndexLeft != mPlayerIndex) {
            hasDoneAnything = true;

            int size = mAdditionalViewsButtons.size();
            for (int i = 0; i < size; i++) {
                mAdditionalViewsButtons.get(i).setPartOpened(0, false);
            }
            toggleExclusiveView(mPlayerIndex, 0, true);
        }
        if (mCurrentIndexRight != mPlayerIndex) {
            hasDoneAnything = true;

            int size = mAdditionalViewsButtons.size();
            for (int i = 0; i < size; i++) {
                mAdditionalViewsButtons.get(i).setPartOpened(1, false);
            }
            toggleExclusiveView(mPlayerIndex, 1, true);
        }
        return hasDoneAnything;
    }

    @Override
    protected View.OnTouchListener getSwitchTouchListener()
    {
        return mAdditionnalViewSlideTouchListener;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // Both sides start closed on the player view; the toggle methods compare against these
        // fields, so they must be set before any toggle call.
        mCurrentIndexRight = mPlayerIndex;
        mCurrentIndexLeft = mPlayerIndex;
    }

    @Override
    public void setSlidingContainer(int playerIdx, CrossAnimator container, LayoutInflater eLayoutInflater) {
        container.setPlayerIdx(playerIdx);
        container.setIsInitialized(false);
        // The vinyl view index is the player view's index, which is the child shown when a side is
        // closed.
        container.setVinylViewIndex(mPlayerIndex);
        //Init children and combine views
        //begin by instanciate mixer, only when not in tablet layout
        MixerView mixerView = null;
        if (!mIsTabletLayout) {
            mixerView = (MixerView) eLayoutInflater.inflate(R.layout.mixer_view, container, false);
            mixerView.setPlayerIdx(playerIdx);
        }
        LocatorLoopView locatorLoopView = (LocatorLoopView) eLayoutInflater.inflate(R.layout.locator_loop_view, container, false);
        locatorLoopView.setPlayerIdx(playerIdx);

        container.addView(locatorLoopView, mLocatorLoopIndex);

        SamplerView samplerView = (SamplerView) eLayoutInflater.inflate(R.layout.sampler_view, container, false);
        samplerView.setPlayerIdx(playerIdx);
        // The samplers on both sides report to this one listener, which is what keeps their record
        // and edit modes in step.
        samplerView.setOnControlButtonListener(mOnControlButtonSelectedListener);

        if (playerIdx == 0) {
            mContainerViewLeft = container;
            this.mixerLeft = mixerView;
            mSamplerLeft = samplerView;
            if (!mIsTabletLayout)
                mContainerViewLeft.addView(mixerLeft, mEqIndex);
        } else {
            mContainerViewRight = container;
            this.mixerRight = mixerView;
            mSamplerRight = samplerView;
            if (!mIsTabletLayout)
                mContainerViewRight.addView(mixerRight, mEqIndex);
        }

        FxView fxView = (FxView) eLayoutInflater.inflate(R.layout.fx_view, container, false);
        fxView.setPlayerIdx(playerIdx);
        container.addView(fxView, mFxIndex);

        container.addView(samplerView, mSamplerIndex);

        container.setIsInitialized(true);
        // Shows the player view, the closed state that matches the index fields set in init.
        container.setDisplayedChildWithoutAnimation(mPlayerIndex);
    }

    @Override
    public MixerView getMixer(int playerIdx) {
        // Any playerIdx other than 0 maps to the right mixer.
        return playerIdx == 0 ? mixerLeft : mixerRight;
    }

    /**
     * Returns the width of the left container's player view, or -1 when that child is absent.
     */
    private int getViewWidth() {
        View view = mContainerViewLeft.getChildAt(mPlayerIndex);

        if (view != null) {
            return view.getWidth();
        }
        return -1;
    }

    /**
     * Attached to the tab buttons. Touch coordinates are relative to the button: x below 0 means
     * the finger went past its left edge, and x above its width means past its right edge. One
     * VelocityTracker is obtained lazily and released on every ACTION_UP.
     */
    private final View.OnTouchListener mAdditionnalViewSlideTouchListener = new View.OnTouchListener() {

        VelocityTracker velocity = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            PlayerPaneButton tabButton = (PlayerPaneButton) v;
            if (mContainerViewLeft == null) {
                return false;
            }
            int width = mContainerViewLeft.getWidth();
            // This is the drag distance needed to open a pane on a slow release: a quarter of the
            // left container's width, e.g. 200 px for an 800 px container.
            final int widthForOpen = width / 4;

            if (velocity == null) {
                velocity = VelocityTracker.obtain();
            }

            switch (event.getAction()){
                case MotionEvent.ACTION_MOVE:
                    float offset = event.getX();
                    velocity.addMovement(event);
                    // Left of the button, the negative x goes straight to movePane for side 0.
                    // Past the right edge, only the distance beyond the button's width goes to
                    // side 1. A side this button already has open is not moved.
                    if (offset < 0 && !tabButton.isPartOpened(0)) {
                        movePane(tabButton.getViewIndex(), offset, 0);
                    } else if (offset > v.getWidth() && !tabButton.isPartOpened(1)) {
                        movePane(tabButton.getViewIndex(), offset - v.getWidth(), 1);
                    }
                    // Consuming the move keeps later events of the gesture coming to this
                    // listener.
                    return true;

                case MotionEvent.ACTION_UP:
                    float x = event.getX();
                    // A unit of 1 gives velocity in pixels per millisecond, so the 1.5 threshold
                    // below means 1.5 px/ms.
                    velocity.computeCurrentVelocity(1);
                    float xVelocity = Math.abs(velocity.getXVelocity());
                    velocity.clear();
                    velocity.recycle();
                    velocity = null;
                    // A release outside the button is a drag decision; a side already open through
                    // this button is left alone.
                    if (x < 0 || x > v.getWidth()) {
                        int side = x < 0 ? 0 : 1;
                        boolean wasOpen = tabButton.isPartOpened(side);
                        if (wasOpen)
                            return false;
                        // A short, slow drag snaps the pane back. With widthForOpen 200, releasing
                        // at x -150 at 0.8 px/ms closes side 0. Releasing at x -250, or at -150 at
                        // 2 px/ms, opens it.
                        if (x > -widthForOpen && xVelocity < 1.5 && side == 0) {
                            closePane(side);
                            return false;
                        }
                        // Same test mirrored for the right side, measured from the button's right
                        // edge.
                        if (x - v.getWidth() < widthForOpen && xVelocity < 1.5 && side == 1) {
                            closePane(side);
                            return false;
                        }

                        //Reset others panel of the same side
                        int size = mAdditionalViewsButtons.size();
                        // Only one button may own the open pane on a side, so that side's flag is
                        // cleared on all buttons before this one claims it.
                        for (int i = 0; i < size; i++) {
                            mAdditionalViewsButtons.get(i).setPartOpened(side, false);
                        }
                        //Open pane
                        tabButton.setPartOpened(side, !wasOpen);
                        // Shows this button's pane on the chosen side with animation. As with any
                        // toggleExclusiveView call, a side that already shows that index goes back
                        // to the player view instead.
                        toggleExclusiveView(tabButton.getViewIndex(), side, true);

                    } else {
                        // A release inside the button counts as a tap, tracked with the both-sides
                        // flag 10.
                        boolean wasOpen = tabButton.isPartOpened(10);
                        if (!wasOpen) {
                            resetViewPosition();

                            int size = mAdditionalViewsButtons.size();
                            for (int i = 0; i < size; i++) {
                                mAdditionalViewsButtons.get(i).setPartOpened(10, false);
                            }

                            int viewIndex = tabButton.getViewIndex();
                            // Switches only the sides not already showing the pane, so a side
                            // already open on it stays open instead of being toggled closed.
                            changeTabViewForEachSide(viewIndex);

                            tabButton.setPartOpened(10, true);
                        } else {
                            // A second tap closes the sides flagged open by a drag, because
                            // toggleExclusiveView returns a side to the player view when it
                            // already shows this index.
                            if (tabButton.isPartOpened(0)) {
                                toggleExclusiveView(tabButton.getViewIndex(), 0, true);
                            }
                            if (tabButton.isPartOpened(1)) {
                                toggleExclusiveView(tabButton.getViewIndex(), 1, true);
                            }
                            tabButton.setPartOpened(10, false);
                        }
                    }
            }
            // Every ACTION_UP path, and every action other than ACTION_MOVE, ends without
            // consuming the event.
            return false;
        }
    };
    
    /**
     * Slides the view currently shown on one side by offset pixels, revealing the target pane,
     * which is made visible underneath. The index check uses the left container's child count for
     * both sides, relying on both containers holding the same panes. Right-side offsets are
     * clamped to the range 0 to the view width: with width 600, 700 becomes 600, -20 becomes 0 and
     * 250 stays 250. The left side uses the mirrored range -600 to 0.
     */
    public void movePane(int viewIndex, float offset, int side) {
        View view;
        if (viewIndex < 0 || viewIndex >= mContainerViewLeft.getChildCount()) {
            return;
        }
        if (side == 0) {
            view = mContainerViewLeft.getChildAt(mCurrentIndexLeft);
            View mix = mContainerViewLeft.getChildAt(viewIndex);
            mix.setVisibility(View.VISIBLE);

            if (offset < -view.getWidth()) {
                // On side 0, when the offset passes one width to the left, the translation is
                // clamped to -width.
                view.setTranslationX(-view.getWidth());
            } else if (offset >= 0) {
                view.setTranslationX(0);
            } else {
                view.setTranslationX(offset);
            }
        } else {
            view = mContainerViewRight.getChildAt(mCurrentIndexRight);
            View mix = mContainerViewRight.getChildAt(viewIndex);
            mix.setVisibility(View.VISIBLE);

            if (offset > view.getWidth()) {
                view.setTranslationX(view.getWidth());
            } else if (offset < 0) {
                view.setTranslationX(0);
            } else {
                view.setTranslationX(offset);
            }
        }
    }

    /**
     * Toggles the same index on both sides and stops at the first side that rejects it. Only the
     * shared range check can reject, so both sides fail together.
     */
    public boolean toggleExclusiveView(int index) {
        if (!toggleExclusiveView(index, 0, false)) {
            return false;
        }
        if (!toggleExclusiveView(index, 1, false)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean toggleExclusiveView(int index, int side) {
        return toggleExclusiveView(index, side, false);
    }

    /**
     * Brings both sides to index, toggling only a side not already on it.
     */
    public void changeTabViewForEachSide(int index) {
        if (mCurrentIndexLeft != index) {
            toggleExclusiveView(index, 0, false);
        }
        if (mCurrentIndexRight != index) {
            toggleExclusiveView(index, 1, false);
        }
    }

    /**
     * Core switch for one side. A side moves to index only when it is not already showing it and
     * index is not the player view; otherwise it returns to mPlayerIndex, so calling twice with
     * the same pane opens and then closes it. Each branch tells the activity whether that side is
     * back on the player view. Outside tablet layout, the sampler panes and the global sampler
     * volume visibility are then updated. Returns false only for an out-of-range index.
     */
    public boolean toggleExclusiveView(int index, int side, boolean withAnimation) {
        if (index < 0 || index >= mContainerViewLeft.getChildCount()) {
            return false;
        }
        if (side == 0) {
            if (mCurrentIndexLeft != index && index != mPlayerIndex) {
                mCurrentIndexLeft = index;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, false);
            } else {
                mCurrentIndexLeft = mPlayerIndex;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, true);
            }
            mContainerViewLeft.setDisplayedChild(mCurrentIndexLeft, withAnimation);
        }
        else {
            if (mCurrentIndexRight != index && index != mPlayerIndex) {
                mCurrentIndexRight = index;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, false);
            } else {
                mCurrentIndexRight = mPlayerIndex;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, true);
            }
            mContainerViewRight.setDisplayedChild(mCurrentIndexRight, withAnimation);
        }

        if (mIsTabletLayout) {
            return true;
        }

        boolean isSamplerGlobalClosed = false;
        // With both sides on the sampler, both get pane mode 1 and isSamplerGlobalClosed becomes
        // true. With only one side on it, that sampler gets mode 0 and the other is left
        // unchanged.
        if (mCurrentIndexLeft == mSamplerIndex && mCurrentIndexRight == mSamplerIndex) {
            mSamplerLeft.managePaneView(1);
            mSamplerRight.managePaneView(1);
            isSamplerGlobalClosed = true;
        } else if (mCurrentIndexLeft == mSamplerIndex) {
            mSamplerLeft.managePaneView(0);
        } else if (mCurrentIndexRight == mSamplerIndex) {
            mSamplerRight.managePaneView(0);
        }

        ((CrossDJActivity) mContext).manageGlobalSamplerVolumeVisibility(isSamplerGlobalClosed);

        return true;
    }

    @Override
    public boolean hasAllCurrentView(int viewIndex, int side) {
        if (mCurrentIndexLeft == viewIndex && mCurrentIndexRight == viewIndex) {
            return true;
        }
        return false;
    }

    @Override
    public boolean toggleExclusiveViewWithNoAnimation(int index, int side) {
        if (index < 0 || index >= mContainerViewLeft.getChildCount()) {
            return false;
        }
        if (side == 0 || side == 10) {
            if (mCurrentIndexLeft == index) {
                mCurrentIndexLeft = mPlayerIndex;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, true);
            } else {
                mCurrentIndexLeft = index;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, false);
            }
            mContainerViewLeft.setDisplayedChildWithoutAnimation(mCurrentIndexLeft);
        }
        if (side == 1 || side == 10) {
            if (mCurrentIndexRight == index) {
                mCurrentIndexRight = mPlayerIndex;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, true);
            } else {
                mCurrentIndexRight = index;
                ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, false);
            }
            mContainerViewRight.setDisplayedChildWithoutAnimation(mCurrentIndexRight);
        }
        return true;
    }

    /**
     * Runs left then right; if the left call rejects the index, the right call is skipped.
     */
    public boolean toggleExclusiveViewWithNoAnimation(int index) {
        if (!toggleExclusiveViewWithNoAnimation(index, 0)) {
            return false;
        }

        if (!toggleExclusiveViewWithNoAnimation(index, 1)) {
            return false;
        }

        return true;
    }

    /**
     * Puts every child of both containers back at x 0 with full opacity, undoing the drag offsets
     * movePane applies.
     */
    public void resetViewPosition() {
        for (int i = 0; i < mContainerViewLeft.getChildCount(); i++) {
            View child = mContainerViewLeft.getChildAt(i);
            child.setX(0);
            child.setAlpha(1);
        }
        for (int i = 0; i < mContainerViewRight.getChildCount(); i++) {
            View child = mContainerViewRight.getChildAt(i);
            child.setX(0);
            child.setAlpha(1);
        }
    }

    /**
     * Has the container close the side's currently shown pane; the touch listener uses this to
     * snap back a short drag.
     */
    public void closePane(int side) {
        if (side == 0) {
            mContainerViewLeft.closePane(mCurrentIndexLeft);
        } else {
            mContainerViewRight.closePane(mCurrentIndexRight);
        }
    }

    /**
     * Keeps record and edit modes mutually exclusive and identical on both samplers. isSelected is
     * the inverse of the button's current selection, so tapping record while it is off turns
     * record on and edit off on both sides.
     */
    private SamplerView.OnControlButtonSelectedListener mOnControlButtonSelectedListener = new SamplerView.OnControlButtonSelectedListener() {
        @Override
        public void onControlButtonSelected(SamplerView view, TextView button, SamplerView.Control_Type controlType) {
            boolean isSelected = !button.isSelected();
            switch (controlType) {
                case record:
                    if (mSamplerLeft != null) {
                        mSamplerLeft.setEditMode(false);
                        mSamplerLeft.setRecordMode(isSelected);
                    }
                    if (mSamplerRight != null) {
                        mSamplerRight.setEditMode(false);
                        mSamplerRight.setRecordMode(isSelected);
                    }

                    break;
                case edit:
                    if (mSamplerLeft != null) {
                        mSamplerLeft.setRecordMode(false);
                        mSamplerLeft.setEditMode(isSelected);
                    }
                    if (mSamplerRight != null) {
                        mSamplerRight.setRecordMode(false);
                        mSamplerRight.setEditMode(isSelected);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
