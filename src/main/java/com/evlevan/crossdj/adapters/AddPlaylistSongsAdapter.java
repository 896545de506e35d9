/*
 * Lets the user pick songs with a checkbox on each row and keeps the picks as a set of track ids.
 * Binding checks the box when the row's "track_id" is in the set. checkPosition flips the id for a
 * tapped row and updates that box directly. getTrackIdsAddedSet returns the set field itself.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;

import java.util.HashSet;
import java.util.Set;

public class AddPlaylistSongsAdapter extends SongsAdapter {
	/**
	 * The selection lives here and not in the views, so recycled rows are rechecked from it on
	 * bind. Adding an id twice has no effect.
	 */
	private Set<Long> mTrackIdsAddedSet = new HashSet<Long>();
	
	public AddPlaylistSongsAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}
	
	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.row_add_song_item, parent, false);
		return new AddPlaylistSongsViewHolder(v, this);
	}
	
	@Override
	public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
		super.onBindCursorToViewHolder(viewHolder, position);
		AddPlaylistSongsViewHolder holder = (AddPlaylistSongsViewHolder) viewHolder;
		long trackId = mCursor.getLong(mCursor.getColumnIndexOrThrow("track_id"));

		holder.songToAddCheckBox.setChecked(mTrackIdsAddedSet.contains(trackId));
	}
	
	/* 
	 * Toggles the selection of the track shown at the given adapter position */
	public void checkPosition(AddPlaylistSongsViewHolder holder, int position) {
        // The adapter position is mapped to a cursor row before the cursor moves, so the id read
        // belongs to the tapped row.
        position = getPositionForContent(position);
		mCursor.moveToPosition(position);
		long trackId = mCursor.getLong(mCursor.getColumnIndexOrThrow("track_id"));
		
		if (mTrackIdsAddedSet.contains(trackId)) {
			mTrackIdsAddedSet.remove(trackId);
			holder.songToAddCheckBox.setChecked(false);
		} else {
			mTrackIdsAddedSet.add(trackId);
			holder.songToAddCheckBox.setChecked(true);
		}
	}

	public Set<Long> getTrackIdsAddedSet() {
		return mTrackIdsAddedSet;
	}

}
