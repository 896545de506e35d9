/*
 * Button with a two-part DemiCircleDrawable background, one part per player, that tracks which
 * parts are opened and active. Player index 0 is A, 1 is B and 10 addresses both, and the opened
 * flags mirror what was last passed to the drawable for those indices.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class PlayerPaneButton extends CrossButton {

    boolean mPlayerAPartOpened = false;
    boolean mPlayerBPartOpened = false;
    /**
     * Holds -1 until setPlayerBelonging is called.
     */
    private int mBelongToPlayer = -1;
    DemiCircleDrawable mBackground;
    private int mViewIndex;

    public PlayerPaneButton(Context context) {
        this(context, null);
    }

    public PlayerPaneButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerPaneButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBackground = new DemiCircleDrawable(context.getResources());
        setBackground(mBackground);
    }

    public void setViewIndex(int index) {
        mViewIndex = index;
    }

    public int getViewIndex() {
        return mViewIndex;
    }

    public void setPartOpened(int forPlayer, boolean opened) {
        // The drawable receives forPlayer before the switch, so any other index still updates it
        // but leaves both flags unchanged.
        mBackground.setColorBorder(opened ? 1f : 0f, forPlayer);
        mBackground.setBorderOpened(opened, forPlayer);
        switch (forPlayer) {
            case 0:
            case 1:
                if (forPlayer == 0) mPlayerAPartOpened = opened;
                else mPlayerBPartOpened = opened;
                break;
            // 10 addresses both players
            case 10:
                mPlayerAPartOpened = opened;
                mPlayerBPartOpened = opened;
                break;
        }
    }

    public int getPlayerBelonging() {
        return mBelongToPlayer;
    }

    public void setPlayerBelonging(int belongToPlayer) {
        mBelongToPlayer = belongToPlayer;
    }

    public void setPartActive(int forPlayer, boolean active) {
        mBackground.setBorderActive(active, forPlayer);
    }

    public boolean isPartOpened(int forPlayer) {
        switch (forPlayer) {
            case 0:
                return mPlayerAPartOpened;
            case 1:
                return mPlayerBPartOpened;
            case 10: {
                // For both players this is true if either part is open; for example, A open and B
                // closed gives true.
                return mPlayerAPartOpened || mPlayerBPartOpened;
            }
            default:
                return false;
        }
    }
}
