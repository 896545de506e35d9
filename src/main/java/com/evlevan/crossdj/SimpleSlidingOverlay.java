/*
 * Builds and drives the two per-deck sliding containers, left for player 0 and right for any other
 * player id. Each container holds a player view plus locator/loop, mixer, FX and sampler panes,
 * placed at child positions read from integer resources. Switch buttons registered through
 * findSwitchButtons record which pane and which player they control, and clicks on them call
 * toggleExclusiveView. mCurrentIndexLeft and mCurrentIndexRight track the shown child, and
 * toggling the same pane twice returns to the player view. setSlidingContainer must run for a side
 * before the toggle methods use it, since they read that container's child count.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;

import java.util.ArrayList;
import java.util.List;

public class SimpleSlidingOverlay {

    /**
     * Every registered switch button, for both players; it is rebuilt per player by
     * findSwitchButtons and scanned by the click handler, closePaneIfNeeded and the pane-selection
     * methods.
     */
    protected List<PlayerPaneButton> mAdditionalViewsButtons = new ArrayList<>();

    protected Context mContext;

    protected CrossAnimator mContainerViewLeft;

    protected CrossAnimator mContainerViewRight;

    protected int mPlayerIndex;

    /**
     * Child index shown by each deck's container; a value equal to mPlayerIndex means no pane is
     * open on that side.
     */
    protected int mCurrentIndexLeft;
    protected int mCurrentIndexRight;

    /**
     * Child positions of each pane inside a container, loaded in init and used both when adding
     * the panes and when toggling them.
     */
    protected int mEqIndex;
    protected int mFxIndex;
    protected int mLocatorLoopIndex;
    protected int mSamplerIndex;

    protected boolean mIsTabletLayout;

    public SimpleSlidingOverlay(Context ctx) {
        init(ctx);
    }

    /**
     * A non-negative buttonsBelonging keeps only the buttons owned by other players, so
     * re-scanning one deck's layout replaces that deck's buttons without touching the other's; a
     * negative value drops every button.
     */
    public void findSwitchButtons(Context ctx, View parent, View.OnLayoutChangeListener ad, int buttonsBelonging) {
        if (parent == null) {
            return;
        }
        if (buttonsBelonging >= 0) {
            int size = mAdditionalViewsButtons.size();
            // A new list is built, which avoids removing items from the list while indexing
            // through it.
            List<PlayerPaneButton> tmpList = new ArrayList<PlayerPaneButton>();
            for (int index = 0; index < size; index++) {
                PlayerPaneButton ppb = mAdditionalViewsButtons.get(index);
                if (mAdditionalViewsButtons.get(index).getPlayerBelonging() != buttonsBelonging) {
                    tmpList.add(ppb);
                }
            }
            mAdditionalViewsButtons = tmpList;
        } else {
            mAdditionalViewsButtons.clear();
        }
        // Buttons absent from this layout come back null and are skipped by
        // computeAdditionnalSwitchBtn, so a layout may hold any subset of the four switches.
        PlayerPaneButton switchEq = (PlayerPaneButton) parent.findViewById(R.id.switch_eq_btn);
        PlayerPaneButton switchLocLoop = (PlayerPaneButton) parent.findViewById(R.id.switch_loc_loop_btn);
        PlayerPaneButton switchFx = (PlayerPaneButton) parent.findViewById(R.id.switch_fx_btn);
        PlayerPaneButton switchSamp = (PlayerPaneButton) parent.findViewById(R.id.switch_sampler_btn);
        computeAdditionnalSwitchBtn(switchEq, mEqIndex, ad, buttonsBelonging);
        computeAdditionnalSwitchBtn(switchLocLoop, mLocatorLoopIndex, ad, buttonsBelonging);
        computeAdditionnalSwitchBtn(switchFx, mFxIndex, ad, buttonsBelonging);
        computeAdditionnalSwitchBtn(switchSamp, mSamplerIndex, ad, buttonsBelonging);
        // The FX switch gets the bold italic typeface only if ThemeUtils has already loaded it.
        if (switchFx != null && ThemeUtils.sRobotoBoldItalicTf != null) {
            switchFx.setTypeface(ThemeUtils.sRobotoBoldItalicTf);
        }
    }

    /**
     * Forwards the active state to every button whose pane index equals view_index, whichever
     * player owns it.
     */
    public void setActiveEffectOnPane(int playerPartOpened, int view_index, boolean pane_name_selected) {
        int m_size = mAdditionalViewsButtons.size();
        for (int i = 0; i < m_size; i++) {
            PlayerPaneButton ppb = mAdditionalViewsButtons.get(i);
            if (ppb.getViewIndex() == view_index) {
                ppb.setPartActive(playerPartOpened, pane_name_selected);
            }
        }
    }

    /**
     * Registers one switch button: attaches the layout listener, stores the pane index it opens
     * and, if buttonsBelonging is non-negative, its owning player. With a negative value the
     * button keeps its earlier player, and the click handler ignores buttons whose player is
     * negative.
     */
    protected void computeAdditionnalSwitchBtn(PlayerPaneButton additionnalBtn, int viewIndex, View.OnLayoutChangeListener ad, int buttonsBelonging) {
        if (additionnalBtn == null) {
            return;
        }
        if (ad != null) {
            additionnalBtn.addOnLayoutChangeListener(ad);
        }
        mAdditionalViewsButtons.add(additionnalBtn);
        additionnalBtn.setViewIndex(viewIndex);
        if (buttonsBelonging >= 0) {
            additionnalBtn.setPlayerBelonging(buttonsBelonging);
        }
        // getSwitchTouchListener returns null in this class, so the click listener is used; a
        // subclass that returns a listener gets touch handling instead and no click listener is
        // set here.
        View.OnTouchListener switchListener = getSwitchTouchListener();
        if (switchListener == null) {
            additionnalBtn.setOnClickListener(mSimpleOnSwitchClickListener);
        } else {
            additionnalBtn.setOnTouchListener(switchListener);
        }

    }

    /**
     * Clears the opened state on all of the owning player's buttons, then either opens the clicked
     * pane or, if it is already shown, returns that deck to the player view.
     */
    protected View.OnClickListener mSimpleOnSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerPaneButton button = (PlayerPaneButton) v;
            int playerBelonging = button.getPlayerBelonging();
            if (playerBelonging < 0) return;
            int m_size = mAdditionalViewsButtons.size();
            //deselect each other button
            for (int i = 0; i < m_size; i++) {
                PlayerPaneButton ppb = mAdditionalViewsButtons.get(i);
                if (ppb.getPlayerBelonging() == playerBelonging) {
                    ppb.setPartOpened(10, false);
                }

            }
            // Player 0 maps to the left deck and every other id to the right.
            int currentIndexForPlayer = playerBelonging == 0 ? mCurrentIndexLeft : mCurrentIndexRight;
            if (button.getViewIndex() != currentIndexForPlayer) {
                // Open right view
                toggleExclusiveView(button.getViewIndex(), playerBelonging);
                //Open button part
                button.setPartOpened(10, true);
            } else {// close view if needed
                // Since the current index is the clicked pane and not mPlayerIndex, toggling
                // mPlayerIndex makes it the shown child, closing the pane.
                toggleExclusiveView(mPlayerIndex, playerBelonging);
            }
        }
    };

    /**
     * Index 0 fills the left container and any other value the right. Panes are inserted at their
     * resource positions in the order locator/loop, mixer, FX, sampler; ViewGroup.addView throws
     * if a position exceeds the current child count, so the indices must fit that order. The
     * container is marked uninitialized during the inserts and finally shows the player view
     * without animation.
     */
    public void setSlidingContainer(int index, CrossAnimator container, LayoutInflater inflater) {
        if (index == 0) mContainerViewLeft = container;
        else mContainerViewRight = container;
        container.setPlayerIdx(index);
        container.setIsInitialized(false);
        container.setVinylViewIndex(mPlayerIndex);
        LocatorLoopView lv = (LocatorLoopView) inflater.inflate(R.layout.locator_loop_view, container, false);
        lv.setPlayerIdx(index);
        container.addView(lv, mLocatorLoopIndex);
        MixerView mixerView = (MixerView) inflater.inflate(R.layout.mixer_view, container, false);
        mixerView.setPlayerIdx(index);
        container.addView(mixerView, mEqIndex);

        // The sampler is inflated here but added only after the FX view, so its resource position
        // is applied last.
        SamplerView sa = (SamplerView) inflater.inflate(R.layout.sampler_view, container, false);
        sa.setPlayerIdx(index);

        FxView fxView = (FxView) inflater.inflate(R.layout.fx_view, container, false);
        fxView.setPlayerIdx(index);
        container.addView(fxView, mFxIndex);
        container.addView(sa, mSamplerIndex);
        container.setIsInitialized(true);
        container.setDisplayedChildWithoutAnimation(mPlayerIndex);
    }

    /**
     * Reads the layout flag and all pane positions from resources; both decks start on the player
     * view.
     */
    protected void init(Context ctx) {
        mContext = ctx;
        mIsTabletLayout = mContext.getResources().getBoolean(R.bool.isLayoutTablet);
        mPlayerIndex = mContext.getResources().getInteger(R.integer.player_index);
        mEqIndex = mContext.getResources().getInteger(R.integer.eq_index);
        mFxIndex = mContext.getResources().getInteger(R.integer.fx_index);
        mLocatorLoopIndex = mContext.getResources().getInteger(R.integer.locator_loop_index);
        mSamplerIndex = mContext.getResources().getInteger(R.integer.sampler_index);
        mCurrentIndexLeft = mPlayerIndex;
        mCurrentIndexRight = mPlayerIndex;
    }

    /**
     * Returns false and changes nothing when viewIndex is outside the container's children.
     * Otherwise toggles: with mPlayerIndex 0 and the left deck showing 0, toggleExclusiveView(2,
     * 0) shows child 2, and a second identical call goes back to 0.
     */
    public boolean toggleExclusiveView(int viewIndex, int playerId) {
        if (playerId == 0) {
            if (viewIndex < 0 || viewIndex >= mContainerViewLeft.getChildCount()) {
                return false;
            }
            if (mCurrentIndexLeft == viewIndex) {
                mCurrentIndexLeft = mPlayerIndex;
            } else {
                mCurrentIndexLeft = viewIndex;
            }
            mContainerViewLeft.setDisplayedChild(mCurrentIndexLeft);
        } else {
            if (viewIndex < 0 || viewIndex >= mContainerViewRight.getChildCount()) {
                return false;
            }
            if (mCurrentIndexRight == viewIndex) {
                mCurrentIndexRight = mPlayerIndex;
            } else {
                mCurrentIndexRight = viewIndex;
            }
            mContainerViewRight.setDisplayedChild(mCurrentIndexRight);
        }
        return true;
    }

    /**
     * Same toggle without animation; the value 10 applies it to both decks. For 10 the left deck
     * is updated before the right range check, so a false result can still leave the left deck
     * changed.
     */
    public boolean toggleExclusiveViewWithNoAnimation(int viewIndex, int playerId) {
        // For both players
        if (playerId == 0 || playerId == 10) {
            if (viewIndex < 0 || viewIndex >= mContainerViewLeft.getChildCount()) {
                return false;
            }
            if (mCurrentIndexLeft == viewIndex) {
                mCurrentIndexLeft = mPlayerIndex;
            } else {
                mCurrentIndexLeft = viewIndex;
            }
            mContainerViewLeft.setDisplayedChildWithoutAnimation(mCurrentIndexLeft);
        }
        if (playerId == 1 || playerId == 10) {
            if (viewIndex < 0 || viewIndex >= mContainerViewRight.getChildCount()) {
                return false;
            }
            if (mCurrentIndexRight == viewIndex) {
                mCurrentIndexRight = mPlayerIndex;
            } else {
                mCurrentIndexRight = viewIndex;
            }
            mContainerViewRight.setDisplayedChildWithoutAnimation(mCurrentIndexRight);
        }
        return true;
    }


    /**
     * Returns true only when the deck showed a pane; its buttons are then cleared and the deck
     * goes back to the player view.
     */
    public boolean closePaneIfNeeded(int playerId) {
        boolean result = false;
        int currentIndexForPlayer = playerId == 0 ? mCurrentIndexLeft : mCurrentIndexRight;
        if (currentIndexForPlayer != mPlayerIndex) {
            //deselect each other button
            int m_size = mAdditionalViewsButtons.size();
            for (int i = 0; i < m_size; i++) {
                PlayerPaneButton ppb = mAdditionalViewsButtons.get(i);
                if (ppb.getPlayerBelonging() == playerId) {
                    ppb.setPartOpened(10, false);
                }
            }
            toggleExclusiveView(mPlayerIndex, playerId);
            result =true;
        }
        return result;
    }

    /**
     * Returns null until setSlidingContainer has set that side; the cast relies on the mixer
     * having been inserted at mEqIndex.
     */
    public MixerView getMixer(int playerIdx){
        CrossAnimator ca = playerIdx==0?mContainerViewLeft:mContainerViewRight;
        if(ca == null) return null;
        return (MixerView) ca.getChildAt(mEqIndex);
    }

    /**
     * Marks each button opened when its pane index matches and closed otherwise, passing playerId
     * through, then shows the pane without animation.
     */
    public void callSpecificViewWithNoAnimation(int viewIndex, int playerId) {

        List<PlayerPaneButton> viewButtons = mAdditionalViewsButtons;
        for (PlayerPaneButton ppb : viewButtons) {
            if (ppb.getViewIndex() == viewIndex) {
                ppb.setPartOpened(playerId, true);
            } else {
                ppb.setPartOpened(playerId, false);
            }
        }
        // For both decks each side is toggled only when it differs, because toggling a deck
        // already on viewIndex would close the pane.
        if (playerId == 10) {
            if (mCurrentIndexLeft != viewIndex) toggleExclusiveViewWithNoAnimation(viewIndex, 0);
            if (mCurrentIndexRight != viewIndex) toggleExclusiveViewWithNoAnimation(viewIndex, 1);
        } else if (!hasAllCurrentView(viewIndex, playerId)) {
            toggleExclusiveViewWithNoAnimation(viewIndex, playerId);
        }
    }

    /**
     * For 10 both decks must show viewIndex; otherwise only the given player's deck is checked.
     */
    public boolean hasAllCurrentView(int viewIndex, int playerId) {
        if (10 == playerId) {
            return viewIndex == mCurrentIndexLeft && viewIndex == mCurrentIndexRight;
        } else {
            return viewIndex == (playerId == 0 ? mCurrentIndexLeft : mCurrentIndexRight);
        }
    }

    /**
     * Hook that lets a subclass replace click handling on the switch buttons with a touch
     * listener; null keeps the click listener.
     */
    protected View.OnTouchListener getSwitchTouchListener() {
        return null;
    }
}
