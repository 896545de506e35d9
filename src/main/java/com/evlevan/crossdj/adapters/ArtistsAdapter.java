/*
 * Binds media-store artist rows: the artist name as title and an album count as subtitle. Artwork
 * needs a second query. Each bind therefore starts an AsyncTask that finds one album id for the
 * artist off the main thread, then loads that album's art with Picasso on the main thread. The
 * holder keeps its running task in currentTask, so a later bind of the same holder cancels the
 * earlier lookup. The row shows the default artwork until then.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.squareup.picasso.Picasso;

public class ArtistsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {
	
	protected LayoutInflater mInflater;

	public ArtistsAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArtistsAdapter(Context context, Cursor cursor, int[] locks) {
		super(context, cursor, locks);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
		final ItemViewHolder ivh = (ItemViewHolder) viewHolder;

		if (ivh.currentTask != null) {
			// cancel(false) does not interrupt a running query. AsyncTask skips onPostExecute for
			// a cancelled task, so a recycled row never receives the previous artist's art.
			ivh.currentTask.cancel(false);
		}
		// Looks up the first album of the artist to use its artwork
		final AsyncTask<Long, Void, Long> getTrackTask = new AsyncTask<Long, Void, Long>() {
			@Override
			protected Long doInBackground(Long... params) {
				long artistId = params[0];
				Long albumArtUri = null;
				// A missing context or a negative id returns null, and the row keeps the default
				// artwork.
				if(mContext != null && artistId >= 0) {
					ContentResolver resolver = mContext.getContentResolver();
					Uri artistAlbumsUri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
					Cursor cursor = resolver.query(artistAlbumsUri, new String[]{MediaStore.Audio.Albums._ID}, null, null, null);
					if(cursor != null) {
						// Cancellation is checked once the query returns, so a stale lookup closes
						// its cursor and stops before reading it.
						if (isCancelled()) {
							cursor.close();
							return null;
						}
						if(cursor.moveToFirst()) {
							// Only the first row of the artist's albums is used. The query passes
							// no sort order, so the provider decides which album comes first.
							albumArtUri = cursor.getLong(0);
						}
						cursor.close();
						return albumArtUri;
					}
				}
				return null;

			}

			@Override
			protected void onPostExecute(Long aLong) {
				// A null result means no album was found, and the placeholder set during binding
				// stays.
				if(aLong != null && mContext != null) {
					Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
					Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, aLong);
					Picasso.get()
							.load(albumArtUri)
							.resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_big)
							.centerCrop()
							.placeholder(R.drawable.artwork_default)
							.into(ivh.artworkImageView);
				}

			}
		};
		ivh.currentTask = getTrackTask;
		// The artist id is read here on the main thread, while mCursor is still on this row. By
		// the time the task runs, the cursor may have moved.
		getTrackTask.execute((long) mCursor.getLong(mCursor.getColumnIndex(
				MediaStore.Audio.Artists._ID)));


		// Any Picasso load still pending for this view is cancelled and the default image is set
		// right away. The new art only arrives later through onPostExecute.
		Picasso.get().cancelRequest(ivh.artworkImageView);
		ivh.artworkImageView.setImageResource(R.drawable.artwork_default);

		try {
			String artist = (mCursor.getString(mCursor.getColumnIndex(
					MediaStore.Audio.Artists.ARTIST)));
			int numberAlbum = (mCursor.getInt(mCursor.getColumnIndex(
					MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)));

			String numberAlbums = "";
			// A count of 0 or less uses the no_albums string. Otherwise the plural is chosen by
			// count and the count is formatted in, so 3 gives the number_of_albums string for
			// quantity 3.
			if(numberAlbum <= 0) numberAlbums = mContext.getResources().getString(R.string.no_albums);
			else numberAlbums =  mContext.getResources().getQuantityString(R.plurals.number_of_albums, numberAlbum, numberAlbum);

			// If any read above throws, neither text view is updated and the error is only logged.
			ivh.titleTextView.setText(artist);
			ivh.subtitleTextView.setText(numberAlbums);
		} catch (Exception e) {
			Log.e("AlbumParser", "Cannot retrieve Album data");
		}

	}

	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.case_media_item, parent, false);
		return new ItemViewHolder(v, this);
	}
}
