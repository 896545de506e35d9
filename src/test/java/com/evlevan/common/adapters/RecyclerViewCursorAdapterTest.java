/*
 * Exercises RecyclerViewCursorAdapter through TitleAdapter, a subclass that writes each row's
 * title into a TextView and can reverse the mapping from adapter position to content position.
 * Rows come from a MappedCursor built by playlist or from a plain MatrixCursor. listOf attaches
 * the adapter to a RecyclerView that is measured and laid out by hand, so rows are created and
 * bound at once without running the looper. The cases check which cursor row each adapter row
 * binds, what changeCursor does with the old cursor and with null, where item ids come from, and
 * how clicks reach the item listener.
 */
package com.evlevan.common.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.mvlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The list adapters: rows from a cursor, content positions, row ids and clicks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecyclerViewCursorAdapterTest {

    /** Shows each row's title; with reversed set, row i shows content count-1-i. */
    static class TitleAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {
        boolean reversed = false;

        TitleAdapter(Activity activity, Cursor cursor) {
            super(activity, cursor);
        }

        @Override
        public int getPositionForContent(int position) {
            // With reversed set and 3 rows, adapter position 0 maps to content 2 and position 2
            // maps to content 0; otherwise the base mapping is used.
            return reversed ? getItemCount() - 1 - position : super.getPositionForContent(position);
        }

        /**
         * Reads the title column from mCursor where it stands, so the adapter must move mCursor to
         * the row's content position before calling this; the title assertions depend on that.
         */
        @Override
        public void onBindCursorToViewHolder(ClickableViewHolder holder, int position) {
            ((TextView) ((ViewGroup) holder.itemView).getChildAt(0)).setText(mCursor.getString(mCursor.getColumnIndex("title")));
        }

        @Override
        public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
            // The first child is the title view that binding and titleAt read, and the image
            // button carries the menu id that ClickableViewHolder is given. Rows 20 pixels high
            // fit all three test rows into the 200-pixel list, so every position gets a holder.
            FrameLayout row = new FrameLayout(parent.getContext());
            row.addView(new TextView(parent.getContext()));
            ImageButton menu = new ImageButton(parent.getContext());
            menu.setId(R.id.item_menu_image_button);
            row.addView(menu);
            row.setLayoutParams(new RecyclerView.LayoutParams(100, 20));
            return new ClickableViewHolder(row, this);
        }
    }

    /**
     * Each member id picks a track from info for the track_id and title columns, and its row gets
     * the playlist member id 100 plus its index; playlist(3, 1, 2) gives the rows Three/100,
     * One/101 and Two/102.
     */
    private static MappedCursor playlist(long... members) {
        MappedCursor cursor = new MappedCursor(new String[]{"track_id", "title"});
        Map<Long, String[]> info = new HashMap<>();
        info.put(1L, new String[]{"1", "One"});
        info.put(2L, new String[]{"2", "Two"});
        info.put(3L, new String[]{"3", "Three"});
        cursor.setInfoTracks(info);
        ArrayList<Long[]> ids = new ArrayList<>();
        for (int i = 0; i < members.length; i++) {
            ids.add(new Long[]{members[i], 100L + i});
        }
        cursor.setIdsOrdered(ids);
        return cursor;
    }

    private static RecyclerView listOf(Activity activity, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(100, 200));
        relayout(list);
        return list;
    }

    /**
     * Measuring and laying out at exactly 100 by 200 is what creates and binds the visible rows;
     * after notifyDataSetChanged or changeCursor it must run again before titleAt sees the new
     * titles.
     */
    private static void relayout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 200);
    }

    private static String titleAt(RecyclerView list, int position) {
        // Throws a NullPointerException if the position has no laid-out holder.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
    }

    @Test
    public void rowsShowTheCursorRowOfTheirContentPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TitleAdapter adapter = new TitleAdapter(activity, playlist(3, 1, 2));
        RecyclerView list = listOf(activity, adapter);

        assertEquals(3, adapter.getItemCount());
        assertEquals("Three", titleAt(list, 0));
        assertEquals("One", titleAt(list, 1));

        adapter.reversed = true;
        // The cursor handed out for a row is the adapter's own one, moved to that row's content.
        MappedCursor at = (MappedCursor) adapter.getCursorAtAdapterPosition(0);
        // Reversed, adapter row 0 is content 2, the third member, whose member id is 100 + 2.
        assertEquals(102L, at.getPlaylistMemberId());
        adapter.notifyDataSetChanged();
        relayout(list);
        assertEquals("Two", titleAt(list, 0));
        assertEquals("Three", titleAt(list, 2));
        // Position 3 is past the three rows, so no cursor is handed out.
        assertNull(adapter.getCursorAtAdapterPosition(3));
    }

    @Test
    public void changeCursorShowsTheNewRowsClosesTheOldAndNullEmpties() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MappedCursor first = playlist(1);
        TitleAdapter adapter = new TitleAdapter(activity, first);
        RecyclerView list = listOf(activity, adapter);

        adapter.changeCursor(playlist(2, 3));
        relayout(list);
        // changeCursor closes the replaced cursor; the new rows appear only after the relayout
        // above.
        assertTrue(first.isClosed());
        assertEquals(2, adapter.getItemCount());
        assertEquals("Two", titleAt(list, 0));

        adapter.changeCursor(null);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getCursorAtAdapterPosition(0));
    }

    @Test
    public void rowIdIsTheContentRowsIdColumn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title"});
        cursor.addRow(new Object[]{40L, "a"});
        cursor.addRow(new Object[]{41L, "b"});
        TitleAdapter adapter = new TitleAdapter(activity, cursor);
        assertEquals(40L, adapter.getItemId(0));
        adapter.reversed = true;
        // Reversed, row 0 reads content 1, the second row, and so gets its _id of 41; no list is
        // needed because the ids come from the cursor alone.
        assertEquals(41L, adapter.getItemId(0));
    }

    @Test
    public void clicksOnARowOrItsMenuButtonReachTheItemListenerWithThePosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TitleAdapter adapter = new TitleAdapter(activity, playlist(1, 2, 3));
        RecyclerView list = listOf(activity, adapter);
        final List<Object[]> clicks = new ArrayList<>();
        adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, int position, View clickedView) {
                clicks.add(new Object[]{viewHolder, position, clickedView});
            }
        });

        // This is the holder at adapter position 2, the third row; the row click lands first in
        // clicks and the menu button click second.
        ClickableViewHolder second = (ClickableViewHolder) list.findViewHolderForAdapterPosition(2);
        second.itemView.performClick();
        second.contextMenuImageButton.performClick();

        assertEquals(2, clicks.size());
        assertSame(second, clicks.get(0)[0]);
        assertEquals(2, clicks.get(0)[1]);
        assertSame(second.itemView, clicks.get(0)[2]);
        assertEquals(R.id.item_menu_image_button, ((View) clicks.get(1)[2]).getId());
    }
}
