/*
 * Binds the current row of the cursor to a SongViewHolder. The row shows the title, "artist -
 * album", the formatted duration and the BPM. It also shows album art from the platform media
 * store looked up by album_id. When the cursor has a harmonic_key column, a key name is shown too.
 * Every row uses the same layout, whatever the view type.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

/**
 * Adapter which binds the songs of a cursor to the rows of a RecyclerView.
 */
public class SongsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    public SongsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder holder, int position) {
        final SongViewHolder viewHolder = (SongViewHolder) holder;
        long albumID;
        // Cursor.getColumnIndex returns -1 for a missing title, artist or bpm column. The album_id
        // and duration columns use getColumnIndexOrThrow, which throws IllegalArgumentException
        // when they are missing.
        String msc_title = mCursor.getString(mCursor.getColumnIndex("title"));
        String msc_artist = mCursor.getString(mCursor.getColumnIndex("artist"));
        String msc_bpm = mCursor.getString(mCursor.getColumnIndex("bpm"));
        albumID = mCursor.getLong(mCursor.getColumnIndexOrThrow("album_id"));

        Uri albumArtwork = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumID);
        viewHolder.songTitleTextView.setText(msc_title);
        String album = mCursor.getString(mCursor.getColumnIndex("album"));
        viewHolder.songArtistAlbumTextView.setText(msc_artist + " - " + album);
        long msc_duration = mCursor.getLong(mCursor.getColumnIndexOrThrow("duration"));
        viewHolder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(msc_duration, true));


        CrossUtils.computeTextColor(viewHolder, mCursor.getString(mCursor.getColumnIndex("track_id")));

        Picasso.get()
                .load(albumArtwork)
                .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)//This is optional but recommended
                .centerCrop()
                .placeholder(R.drawable.artwork_default)
                .into(viewHolder.songArtworkImageView);
        // A null or empty BPM clears the view, so a recycled row does not keep the previous song's
        // value.
        if (TextUtils.isEmpty(msc_bpm)) {
            viewHolder.songBpmTextView.setText("");
        } else {
            viewHolder.songBpmTextView.setText(msc_bpm);
        }

        int keyIndex = mCursor.getColumnIndex("harmonic_key");
        // Index -1 means the column is missing. Rows from cursors without a harmonic_key
        // column return early, with their key view cleared.
        if (keyIndex < 0) {
            // key index is not on database loading a project, etc..
            viewHolder.songKeyTextView.setText("");
            return;
        }
        String sKey;
        try {
            // The key column is read as an int and turned into a name by KeyUtils. An empty name
            // clears the view, and any other name is shown after a ♪ character. If a
            // NumberFormatException is caught, the key view keeps its previous text.
            int intkey = mCursor.getInt(keyIndex);
            sKey = KeyUtils.getKeyFromIndex(intkey);
            if(TextUtils.isEmpty(sKey)){
                viewHolder.songKeyTextView.setText("");
            }else{
                viewHolder.songKeyTextView.setText("\u266A"+sKey);
            }
        } catch (NumberFormatException nfe) {
            // unexpected behaviour;
            nfe.printStackTrace();
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType, RecyclerView.LayoutManager layoutManager) {
        // create a new view
        ViewGroup v = (ViewGroup) mInflater
                .inflate(R.layout.row_song_item, viewGroup, false);
        return new SongViewHolder(v, this);
    }

    protected LayoutInflater mInflater;
}
