/*
 * Shows the automix queue: artwork, title, artist, play order, bpm, duration and key for each row.
 * The title is tinted differently when the row's _ID matches the track AutomixEngine reports as
 * current. A row is dragged by its handle, whose touch listener passes press and release to the
 * enclosing DragAndDropRecyclerView. setElementsAreFloating marks a drag's start and end, and
 * updateFloatingElements records each new target. While a drag is active, getPositionForContent
 * remaps which cursor row each adapter position shows, so the list previews the move without
 * touching the cursor.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.AutomixEngine;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public final class AutomixQueueAdapter extends SongsAdapter {

	/**
	 * Drag state: both positions are -1 when no drag is active, and mCurrentToPosition is the
	 * adapter position the dragged row now occupies.
	 */
	private boolean mElementsAreFloating = false;
	private int mCurrentToPosition = -1;
	private int mOriginalFromPosition = -1;

	public AutomixQueueAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		setHasStableIds(true);
	}

	/**
	 * At drag start both positions equal the origin, so no row is shifted yet. At drag end both
	 * reset to -1 and the parent mapping applies again.
	 */
	public void setElementsAreFloating(boolean elementsAreFloating, int originalFromPosition) {
		mElementsAreFloating = elementsAreFloating;
		mOriginalFromPosition = originalFromPosition;
		mCurrentToPosition = mOriginalFromPosition;
		if (!mElementsAreFloating) {
			mCurrentToPosition = -1;
			mOriginalFromPosition = -1;
		}
	}

	public void updateFloatingElements(int fromPosition, int toPosition) {
		// An unchanged target skips the full refresh. fromPosition is ignored, because the mapping
		// always uses the origin recorded at drag start.
		if (toPosition == mCurrentToPosition) {
			return;
		}
		mCurrentToPosition = toPosition;
		super.notifyDataSetChanged();
	}

	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.row_automix_queue_item, parent, false);
        final AutomixQueueViewHolder automixViewHolder = new AutomixQueueViewHolder(v, this);
        // The parent is cast to DragAndDropRecyclerView, so this adapter works only inside that
        // widget.
        final DragAndDropRecyclerView rv = (DragAndDropRecyclerView) parent;

        final ImageView moveButton = automixViewHolder.moveItemButton;

		moveButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Only press and release are consumed. Other actions, moves included, return false
				// and are left to other listeners.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rv.manageMoveFromTouch(event, automixViewHolder.itemView, view.getTop());
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					rv.touchEventsEnded();
					return true;
				}
				return false;
			}
		});

        return automixViewHolder;
	}

	@Override
	public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
		AutomixQueueViewHolder automixViewHolder = (AutomixQueueViewHolder) viewHolder;
		String title = (mCursor.getString(mCursor.getColumnIndex(
				MediaStore.Audio.Media.TITLE)));
		String cover = mCursor.getString(mCursor.getColumnIndexOrThrow("cover"));
		// The cover column is read three ways: all digits means an album-art id ("17" gives
		// .../albumart/17), a valid URL is loaded as a URI, and anything else is treated as a file
		// path.
		if (!TextUtils.isEmpty(cover)) {
			if (TextUtils.isDigitsOnly(cover)) {
				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
				int coverId = Integer.parseInt(cover);
				Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, coverId);
				Picasso.get().load(albumArtUri).resizeDimen(R.dimen.cover_size, R.dimen.cover_size).centerCrop()
						.placeholder(R.drawable.artwork_default)
						.into(automixViewHolder.artworkSong);
			} else if (URLUtil.isValidUrl(cover)) {
				Picasso.get().load(Uri.parse(cover)).resizeDimen(R.dimen.cover_size, R.dimen.cover_size).centerCrop()
						.placeholder(R.drawable.artwork_default)
						.into(automixViewHolder.artworkSong);
			} else {
				File file = new File(cover);
				Picasso.get().load(file).resizeDimen(R.dimen.cover_size, R.dimen.cover_size).centerCrop()
						.placeholder(R.drawable.artwork_default)
						.into(automixViewHolder.artworkSong);
			}
		} else {
			// With no cover, any pending load is cancelled so a recycled row does not later
			// receive another track's art.
			Picasso.get().cancelRequest(automixViewHolder.artworkSong);
			automixViewHolder.artworkSong.setImageResource(R.drawable.artwork_default);
		}
		final AutomixEngine automixEngine = ((CrossDJApplication) mContext.getApplicationContext()).automixEngine;
		// Both branches set a color because holders are recycled, and a row that once held the
		// current track would otherwise keep its tint.
		if (mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media._ID)) == automixEngine.getCurrentAutomixTrackId()) {
			automixViewHolder.tintTitleSong(0xFFA4C739);
		} else {
			automixViewHolder.tintTitleSong(0xFFFFFFFF);
		}
		automixViewHolder.artistAlbumSong.setText(mCursor.getString(mCursor.getColumnIndex(
				MediaStore.Audio.Media.ARTIST)));

		automixViewHolder.titleSong.setText(title);

		automixViewHolder.debugPlayOrder.setText(mCursor.getString(mCursor.getColumnIndex("play_order")));

		automixViewHolder.bpmSong.setText(mCursor.getString(mCursor.getColumnIndex(
				"bpm")));


		final String duration = mCursor.getString(mCursor.getColumnIndex(
				MediaStore.Audio.Media.DURATION));
		// Only all-digit durations are parsed; null or other text shows zero. An empty string also
		// shows zero.
		if(duration != null && duration.matches("\\d+")){
			automixViewHolder.durationSong.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(duration), true));
		} else automixViewHolder.durationSong.setText(CollectionUtils.convertTimeToPresentableString(0, true));


		try {
			final int key = mCursor.getInt(mCursor.getColumnIndex(
					"harmonic_key"));
			// The stored integer key is turned into display text by KeyUtils. Only a
			// NumberFormatException is caught, which blanks the key.
			String stringKey = KeyUtils.getKeyFromIndex(key);
			automixViewHolder.keySong.setText(stringKey);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			automixViewHolder.keySong.setText("");
		}

	}

	// While an item is dragged, shifts the items between its original and current position
	@Override
	public int getPositionForContent(int position) {
		int result = super.getPositionForContent(position);
		// Example, origin 2 and target 5: position 5 shows row 2, and positions 2, 3 and 4 show
		// rows 3, 4 and 5. In reverse, origin 5 and target 2: position 2 shows row 5, and
		// positions 3, 4 and 5 show rows 2, 3 and 4. When target equals origin, no branch changes
		// the result. The shifted results are derived from the raw position, not from the parent's
		// result.
		if (mElementsAreFloating) {
			if (position == mCurrentToPosition) {
				result = mOriginalFromPosition;
			} else if (position > mCurrentToPosition && position < mOriginalFromPosition) {
				result = position - 1;
			} else if ((position < mCurrentToPosition && position > mOriginalFromPosition)) {
				result = position + 1;
			} else if (position == mOriginalFromPosition) {
				if(mCurrentToPosition > mOriginalFromPosition){
					result = position+1;
				} else if (mCurrentToPosition < mOriginalFromPosition){
					result = position-1;
				}
			}
		}


		return result;
	}

	/**
	 * Holds the row views found once at creation so that binding only sets their contents.
	 */
	static public class AutomixQueueViewHolder extends ClickableViewHolder{

        private TextView titleSong;
        private ImageView artworkSong;
        private ImageView moveItemButton;
        private TextView debugPlayOrder;
        private TextView bpmSong;
        private TextView keySong;
        private TextView artistAlbumSong;
        private TextView fromLabelSong;
        private TextView durationSong;

        AutomixQueueViewHolder(View itemView, OnViewHolderClickListener listener) {
            super(itemView, listener);

            titleSong = (TextView) itemView.findViewById(R.id.song_title_text_view);
            artworkSong = (ImageView) itemView.findViewById(R.id.song_artwork_image_view);
            moveItemButton = (ImageView) itemView.findViewById(R.id.move_item_image_button);
            debugPlayOrder = (TextView) itemView.findViewById(R.id.debug_playOrder);
            bpmSong = (TextView) itemView.findViewById(R.id.song_bpm_text_view);
            keySong = (TextView) itemView.findViewById(R.id.song_key_text_view);
            artistAlbumSong = (TextView) itemView.findViewById(R.id.song_artist_and_album_text_view);
            fromLabelSong = (TextView) itemView.findViewById(R.id.song_label_text_view);
            durationSong = (TextView) itemView.findViewById(R.id.song_duration_text_view);

        }


        /**
         * Sets only the title color. Binding calls it for every row, so recycled rows never keep a
         * stale tint.
         */
        public void tintTitleSong(int color) {
            titleSong.setTextColor(color);

        }
    }
}
