package com.evlevan.common.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the missing list view of the library screens: a RecyclerView whose focused row can
 * be moved by an external controller, like CustomSelectorListView does for a ListView.
 */
public class ContextMenuReyclerView extends RecyclerView {

    private boolean mIsControlled = false;

    public ContextMenuReyclerView(Context context) {
        super(context);
    }

    public ContextMenuReyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuReyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * While a controller drives the selection, the list (and the rows that ask it) are not in
     * touch mode, so a row can take focus and show it.
     */
    @Override
    public boolean isInTouchMode() {
        return super.isInTouchMode() && !mIsControlled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch gives the list back to normal touch behaviour.
        mIsControlled = false;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Moves the focus to the next row (down) or the previous one; with no focused row, the first
     * visible row takes it.
     */
    public void moveControlledSelection(boolean down) {
        mIsControlled = true;
        if (getLayoutManager() == null || getAdapter() == null || getChildCount() == 0) {
            return;
        }
        View focused = getLayoutManager().getFocusedChild();
        final int target = focused == null
                ? getChildAdapterPosition(getChildAt(0))
                : getChildAdapterPosition(focused) + (down ? 1 : -1);
        if (target < 0 || target >= getAdapter().getItemCount()) {
            return;
        }
        scrollToPosition(target);
        ViewHolder holder = findViewHolderForAdapterPosition(target);
        if (holder != null) {
            holder.itemView.requestFocus();
        } else {
            // The row is laid out by the scroll on the next frame.
            post(new Runnable() {
                @Override
                public void run() {
                    ViewHolder laidOut = findViewHolderForAdapterPosition(target);
                    if (laidOut != null) {
                        laidOut.itemView.requestFocus();
                    }
                }
            });
        }
    }
}
