package com.evlevan.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the missing reorderable list of the automix queue and the playlist editor. A row's
 * move handle starts a drag with manageMoveFromTouch; the list then takes the rest of the gesture
 * and reports the row under the dragged row's centre, and the drop when the finger lifts.
 */
public class DragAndDropRecyclerView extends ContextMenuReyclerView {

    public interface OnMoveElementListener {
        void startMove(int fromPosition);

        void onElementMoved(int fromPosition, int toPosition);

        void endMove(int fromPosition, int toPosition);
    }

    private OnMoveElementListener mOnMoveListener;
    private boolean mMoving = false;
    private int mFromPosition = NO_POSITION;
    private int mToPosition = NO_POSITION;
    /**
     * Distance from the finger to the centre of the dragged row.
     */
    private float mTouchOffsetY;

    public DragAndDropRecyclerView(Context context) {
        super(context);
    }

    public DragAndDropRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMoveListener(OnMoveElementListener onMoveListener) {
        mOnMoveListener = onMoveListener;
    }

    /**
     * Starts dragging the row itemView. The event is the handle's down event, in the handle's
     * coordinates, and top is the handle's top inside the row.
     */
    public void manageMoveFromTouch(MotionEvent event, View itemView, int top) {
        int from = getChildAdapterPosition(itemView);
        if (from == NO_POSITION) {
            return;
        }
        mMoving = true;
        mFromPosition = from;
        mToPosition = from;
        mTouchOffsetY = top + event.getY() - itemView.getHeight() / 2f;
        if (mOnMoveListener != null) {
            mOnMoveListener.startMove(from);
        }
    }

    /**
     * Drops the dragged row on the last row it hovered.
     */
    public void touchEventsEnded() {
        if (!mMoving) {
            return;
        }
        mMoving = false;
        int from = mFromPosition;
        int to = mToPosition;
        mFromPosition = NO_POSITION;
        mToPosition = NO_POSITION;
        if (mOnMoveListener != null) {
            mOnMoveListener.endMove(from, to);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // During a drag the list takes the moves from the handle, so no scroll or swipe starts; a
        // lift before any move stays with the handle, which ends the drag.
        if (mMoving && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!mMoving) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View hovered = findChildViewUnder(getWidth() / 2f, e.getY() - mTouchOffsetY);
                int to = hovered == null ? NO_POSITION : getChildAdapterPosition(hovered);
                if (to != NO_POSITION && to != mToPosition) {
                    mToPosition = to;
                    if (mOnMoveListener != null) {
                        mOnMoveListener.onElementMoved(mFromPosition, to);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchEventsEnded();
                break;
        }
        return true;
    }
}
