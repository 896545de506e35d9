/*
 * Builds a six-row list, each row 20 px tall with a 20 px square handle at its left edge, and lays
 * it out at 200 by 120 px. setUp registers a move listener that writes each start, hover and drop
 * callback into moves as a string. The tests send touch events to the list through
 * dispatchTouchEvent and compare the whole recorded sequence. setUp must run before touch so that
 * the rows exist and have their positions.
 */
package com.evlevan.common.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A drag from a row's move handle, as the automix queue and playlist editor rows start it:
 * the list reports the start, each new row hovered and the drop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragAndDropRecyclerViewTest {

    /**
     * Row height and handle size in pixels. Every y coordinate in the tests is a multiple of it
     * plus an offset, so ROW + 10 = 30 is the middle of row 1.
     */
    private static final int ROW = 20;
    private DragAndDropRecyclerView list;
    /**
     * The listener in setUp fills this in callback order, and its toString form is what the
     * assertions compare.
     */
    private final List<String> moves = new ArrayList<>();

    /** Rows of ROW px with a handle at the left that starts the drag like the queue adapters do. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cast holds because setUp sets this adapter only on a DragAndDropRecyclerView.
            final DragAndDropRecyclerView rv = (DragAndDropRecyclerView) parent;
            final FrameLayout row = new FrameLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
            View handle = new View(parent.getContext());
            // The handle covers x 0 to 20 of its row, so touches at x = 10 land on it and touches
            // at x = 150 land only on the row.
            row.addView(handle, new FrameLayout.LayoutParams(ROW, ROW));
            handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // A press on the handle passes the event, the row and the handle's top within
                    // the row to the list. Moves return false here, so the hover reports during a
                    // drag come from the list itself and not from this listener.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        rv.manageMoveFromTouch(event, row, view.getTop());
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A release on the handle tells the list that the touch sequence is over,
                        // and the tests see this as the end callback.
                        rv.touchEventsEnded();
                        return true;
                    }
                    return false;
                }
            });
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            // Six rows of 20 px exactly fill the 120 px height given in setUp, so every row is
            // laid out at once and a y coordinate maps straight to a position.
            return 6;
        }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new DragAndDropRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Rows());
        activity.setContentView(list, new ViewGroup.LayoutParams(200, 6 * ROW));
        // Measuring and laying out by hand places the rows now, so touch coordinates hit them
        // without waiting for a frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6 * ROW, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 6 * ROW);
        list.setOnMoveListener(new DragAndDropRecyclerView.OnMoveElementListener() {
            @Override
            public void startMove(int fromPosition) {
                moves.add("start " + fromPosition);
            }

            @Override
            public void onElementMoved(int fromPosition, int toPosition) {
                moves.add("over " + fromPosition + ">" + toPosition);
            }

            @Override
            public void endMove(int fromPosition, int toPosition) {
                moves.add("end " + fromPosition + ">" + toPosition);
            }
        });
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event gets the same down time and event time and no meta state. It is recycled
        // after dispatch because MotionEvent.obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragFromAHandleReportsEachNewRowHoveredAndTheDrop() {
        // A press at y 30 is on row 1's handle and gives start 1. The move to y 32 stays in row 1
        // and reports nothing. y 70 lies in row 3 (60 to 80) and gives over 1>3, y 75 is still row
        // 3 and adds nothing, and y 90 gives over 1>4. The release ends at 1>4, so the origin
        // stays row 1 throughout.
        touch(MotionEvent.ACTION_DOWN, 10, ROW + 10);
        touch(MotionEvent.ACTION_MOVE, 10, ROW + 12);
        touch(MotionEvent.ACTION_MOVE, 10, 3 * ROW + 10);
        touch(MotionEvent.ACTION_MOVE, 10, 3 * ROW + 15);
        touch(MotionEvent.ACTION_MOVE, 10, 4 * ROW + 10);
        touch(MotionEvent.ACTION_UP, 10, 4 * ROW + 10);

        assertEquals("[start 1, over 1>3, over 1>4, end 1>4]", moves.toString());
    }

    @Test
    public void aTapOnTheHandleDropsTheRowWhereItWasAndATouchElsewhereMovesNothing() {
        // A press and release at y 50 on row 2's handle with no move gives start 2 and then end
        // 2>2. The second gesture at x 150 misses every handle, so manageMoveFromTouch is never
        // called and its move to y 60 adds nothing to moves.
        touch(MotionEvent.ACTION_DOWN, 10, 2 * ROW + 10);
        touch(MotionEvent.ACTION_UP, 10, 2 * ROW + 10);
        touch(MotionEvent.ACTION_DOWN, 150, 10);
        touch(MotionEvent.ACTION_MOVE, 150, 3 * ROW);
        touch(MotionEvent.ACTION_UP, 150, 3 * ROW);

        assertEquals("[start 2, end 2>2]", moves.toString());
    }
}
