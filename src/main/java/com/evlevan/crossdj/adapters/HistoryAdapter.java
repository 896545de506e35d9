/*
 * Binds a cursor of history entries to rows showing each entry's "name". The artwork icon is
 * visible only for entries whose "record_id" column is not null. Rows are inflated from the
 * history row layout with no extra setup.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;

public class HistoryAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

	protected LayoutInflater mInflater;

	public HistoryAdapter(Context context, Cursor cursor) {
		super(context, cursor);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onBindCursorToViewHolder(ClickableViewHolder holder, int position) {
		ItemViewHolder theRealHolder = (ItemViewHolder) holder;

		String name = mCursor.getString(mCursor.getColumnIndex("name"));
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no "record_id"
		// column.
		String recordId = mCursor.getString(mCursor.getColumnIndexOrThrow("record_id"));
		// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not an
		// entry has a record. Both branches set visibility, so recycled rows never keep a stale
		// state.
		if (recordId != null) {
			theRealHolder.artworkImageView.setVisibility(View.VISIBLE);
		} else {
			theRealHolder.artworkImageView.setVisibility(View.INVISIBLE);
		}

		theRealHolder.titleTextView.setText(name);
	}

	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		ViewGroup rowView = (ViewGroup) mInflater.inflate(R.layout.row_history_item, parent, false);
		ItemViewHolder holder = new ItemViewHolder(rowView, this);
		return holder;
	}
}
