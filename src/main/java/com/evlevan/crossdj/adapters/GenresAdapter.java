/*
 * Binds a cursor of genres to title-only rows. Each row shows the default artwork and the row's
 * "name" column. The subtitle is hidden once when the holder is created, because genre rows never
 * show one.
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

public class GenresAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

	protected LayoutInflater mInflater;

	public GenresAdapter(Context context, Cursor cursor) {
		super(context, cursor);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onBindCursorToViewHolder(ClickableViewHolder holder, int position) {
		ItemViewHolder theRealHolder = (ItemViewHolder) holder;

		theRealHolder.artworkImageView.setImageResource(R.drawable.artwork_default);
		// getColumnIndex is looked up on each bind on the cursor positioned by the base adapter.
		String genreName = mCursor.getString(mCursor.getColumnIndex("name"));
		theRealHolder.titleTextView.setText(genreName);
	}

	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		ViewGroup rowView = (ViewGroup) mInflater.inflate(R.layout.row_folder_item, parent, false);
		ItemViewHolder holder = new ItemViewHolder(rowView, this);
		// Hidden at creation only, since no bind here changes the subtitle.
		holder.subtitleTextView.setVisibility(View.GONE);
		return holder;
	}
}
