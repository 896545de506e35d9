/*
 * Checks how RecyclerViewAdapter lays out rows from per-view-type counts, using an anonymous
 * subclass that is never attached to a list, so onCreateViewHolder and the bind method are not
 * called. With types 7, 9 and 11 given in that order and counts of 1, 3 and 0, rows 0 to 3 are one
 * header and three contents, and the footer takes no row.
 */
package com.evlevan.common.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Rows are blocks of view types, in the order the adapter gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecyclerViewAdapterTest {

    @Test
    public void rowsAreBlocksOfViewTypesInTheGivenOrder() {
        Application context = RuntimeEnvironment.getApplication();
        final int header = 7, content = 9, footer = 11;
        RecyclerViewAdapter<ClickableViewHolder> adapter = new RecyclerViewAdapter<ClickableViewHolder>(context, new int[]{header, content, footer}) {
            @Override
            public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
                return null;
            }

            @Override
            public void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads) {
            }

            @Override
            public int getItemCountFor(int viewType) {
                return viewType == header ? 1 : viewType == content ? 3 : 0;
            }

            @Override
            public long getItemIdForViewType(int position, int viewType) {
                // The ids show which position arrives here: row 3 yields 903, that is 9 * 100 + 3,
                // so the adapter position is passed in rather than the index within the content
                // block, which would give 902.
                return viewType * 100 + position;
            }
        };

        assertEquals(4, adapter.getItemCount());
        assertEquals(header, adapter.getItemViewType(0));
        assertEquals(content, adapter.getItemViewType(1));
        assertEquals(content, adapter.getItemViewType(3));
        assertEquals(903, adapter.getItemId(3));
        // Content positions are adapter positions unless an adapter maps them.
        assertEquals(3, adapter.getPositionForContent(3));
    }
}
