/*
 * Adapts a playlist's song cursor so rows can be reordered by drag and drop. While a row floats,
 * setElementsAreFloating records where the drag started, updateFloatingElements tracks where the
 * row now sits, and getPositionForContent remaps displayed positions so the list previews the move
 * before the cursor changes. Stable ids come from playlist member ids, so rows keep their identity
 * as they shift.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.EditPlaylistSongViewHolder;
import com.evlevan.crossdj.cursors.MappedCursor;

public class EditPlaylistSongsAdapter extends SongsAdapter {

	/**
	 * Both positions are -1 whenever no row is floating.
	 */
	private boolean mElementsAreFloating = false;
	private int mCurrentToPosition = -1;
	private int mOriginalFromPosition = -1;

	public EditPlaylistSongsAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		setHasStableIds(true);
	}

	/**
	 * Starting a drag sets the target equal to the start, so the mapping stays the identity until
	 * the row moves. Ending a drag puts both positions back to -1.
	 */
	public void setElementsAreFloating(boolean elementsAreFloating, int originalFromPosition) {
		mElementsAreFloating = elementsAreFloating;
		mOriginalFromPosition = originalFromPosition;
		mCurrentToPosition = originalFromPosition;

		if (!mElementsAreFloating) {
			//reset to invalid values
			mCurrentToPosition = -1;
			mOriginalFromPosition = -1;
		}
	}

	/**
	 * Only the latest target is stored, since the first argument is not read here. Each new target
	 * rebinds the whole list.
	 */
	public void updateFloatingElements(int originalFrom, int lastTo) {
		if (lastTo == mCurrentToPosition) {
			//target position unchanged, nothing to refresh
			return;
		}
		mCurrentToPosition = lastTo;
		notifyDataSetChanged();
	}

	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		ViewGroup rowView = (ViewGroup) mInflater.inflate(R.layout.row_edit_song_item, parent, false);
		final EditPlaylistSongViewHolder holder = new EditPlaylistSongViewHolder(rowView, this);

		final DragAndDropRecyclerView recyclerView = (DragAndDropRecyclerView) parent;

		// Pressing the handle passes the event, the row view and the handle's top offset to the
		// recycler view to begin a move. Releasing it ends the move. Other actions return false,
		// so they are not consumed here.
		holder.moveItemImageButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					recyclerView.manageMoveFromTouch(event, holder.itemView, v.getTop());
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					recyclerView.touchEventsEnded();
					return true;
				} else {
					return false;
				}
			}
		});

		return holder;
	}

	/**
	 * Shifts every row between the start and the target by one. Example with start 5 and target 2:
	 * position 2 shows content 5, positions 3 and 4 show 2 and 3, and position 5 shows 4. Dragging
	 * down from 2 to 5 maps 2→3, 3→4, 4→5 and 5→2. Outside that range, or with no drag, the
	 * parent's mapping stands.
	 */
	@Override
	public int getPositionForContent(int adapterPosition) {
		int superReturn = super.getPositionForContent(adapterPosition);
		if (mElementsAreFloating) {
			if (adapterPosition == mCurrentToPosition) {
				superReturn = mOriginalFromPosition;
			} else if (adapterPosition > mCurrentToPosition //must be below current to position
					&& adapterPosition < mOriginalFromPosition //must be above from original position
			) {
				superReturn = adapterPosition - 1;
			} else if (adapterPosition < mCurrentToPosition
					&& adapterPosition > mOriginalFromPosition) {
				superReturn = adapterPosition + 1;
			} else if (adapterPosition == mOriginalFromPosition) {
				if (mCurrentToPosition > mOriginalFromPosition) {
					superReturn = adapterPosition + 1;
				} else if (mCurrentToPosition < mOriginalFromPosition) {
					superReturn = adapterPosition - 1;
				}
			}

		}
		return superReturn;
	}

	/**
	 * The id is read from the cursor at the displayed position, so a row that moves keeps its id.
	 */
	@Override
	public long getItemId(int position) {
		MappedCursor currentCursor = (MappedCursor) getCursorAtAdapterPosition(position);
		return currentCursor.getPlaylistMemberId();
	}
}
