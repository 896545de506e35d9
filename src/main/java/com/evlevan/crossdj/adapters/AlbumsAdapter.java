/*
 * Binds media-store album rows to generic item views. Each row shows album art loaded with Picasso
 * from a content URI built from the row's _ID, with the album name as title and the artist as
 * subtitle. Both constructors get the inflater that onCreateViewHolder uses to inflate rows.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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

public class AlbumsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {
	
	protected LayoutInflater mInflater;

	public AlbumsAdapter(Context context, Cursor cursor, int[] locks) {
		super(context, cursor, locks);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public AlbumsAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
		ItemViewHolder holder = (ItemViewHolder) viewHolder;
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        long id = Long.valueOf(mCursor.getLong(mCursor.getColumnIndex(
                MediaStore.Audio.Media._ID)));
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, id);
        // The art is resized to a square of cover_size_big, center-cropped, and shows the default
        // artwork while it loads. No callback is passed.
        Picasso.get().load(albumArtUri).placeholder(R.drawable.artwork_default).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_big).centerCrop()
                .into(holder.artworkImageView, null);

        // Both strings are read before either view is set. An exception from either read is logged
        // and leaves both text views with their previous contents.
        try {
            String album = (mCursor.getString(mCursor.getColumnIndex(
                    MediaStore.Audio.Media.ALBUM)));
            String artist = (mCursor.getString(mCursor.getColumnIndex(
                    MediaStore.Audio.Media.ARTIST)));

            holder.titleTextView.setText(album);
            holder.subtitleTextView.setText(artist);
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
