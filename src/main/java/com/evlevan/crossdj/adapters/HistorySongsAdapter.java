/*
 * Binds rows of a play-history cursor into history song rows. The base cursor adapter positions
 * mCursor on the row before onBindCursorToViewHolder runs, and this class reads columns by fixed
 * index, so the query behind the cursor must return its columns in the order the index constants
 * give. Cover art is loaded through Picasso from one of three kinds of source. BPM, duration and
 * musical key are formatted through CollectionUtils and KeyUtils before display.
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
import android.webkit.URLUtil;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.HistorySongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class HistorySongsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;
    /**
     * Fixed column positions in the cursor. They are public, static and non-final, so another
     * class can change them and every later bind of every instance will use the new values.
     */
    public static int TRACK_NUM_COL_INDEX = 0;
    public static int TITLE_COL_INDEX = 3;
    public static int REF_TABLE_COL_INDEX = 4;
    public static int ARTIST_COL_INDEX = 5;
    public static int TRACK_PATH_COL_INDEX = 6;
    public static int COVER_ART_COL_INDEX = 7;
    public static int BPM_COL_INDEX = 8;
    public static int DURATION_COL_INDEX = 9;
    public static int KEY_COL_INDEX = 10;
    public static int START_TIME_COL_INDEX = 11;

    public HistorySongsAdapter(final Context context, final Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int index) {

        // This cast holds because onCreateViewHolder only ever returns a HistorySongViewHolder.
        HistorySongViewHolder holder = (HistorySongViewHolder) viewHolder;

        String title_present = mCursor.getString(TITLE_COL_INDEX);
        holder.songTitleTextView.setText(title_present);

        String track_num = mCursor.getString(TRACK_NUM_COL_INDEX);
        holder.songTrackNumberTextView.setText(track_num);

        String title_artist = mCursor.getString(ARTIST_COL_INDEX);
        holder.songArtistAlbumTextView.setText(title_artist);

        //cover art is either a media store album id, a URL or a file path
        final String trackPath = mCursor.getString(COVER_ART_COL_INDEX);
        // Cancelling first stops a pending Picasso load, started when this recycled holder showed
        // another row, from replacing the default artwork later.
        if (TextUtils.isEmpty(trackPath)) {
            Picasso.get().cancelRequest(holder.songArtworkImageView);
            holder.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        } else {
            if (TextUtils.isDigitsOnly(trackPath)) {
                Uri uri = ContentUris
                        .withAppendedId(Uri
                                        .parse("content://media/external/audio/albumart"),
                                Integer.parseInt(trackPath));

                Picasso.get().load(uri)
                        .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                        .centerCrop()
                        .placeholder(R.drawable.artwork_default)
                        .into(holder.songArtworkImageView);
            } else {
                // A value that is not an id is loaded as a URI when URLUtil accepts it as a URL,
                // and otherwise as a local file path.
                if (URLUtil.isValidUrl(trackPath)) {
                    Picasso.get().load(Uri.parse(trackPath))
                            .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                            .centerCrop()
                            .placeholder(R.drawable.artwork_default)
                            .into(holder.songArtworkImageView);
                } else {
                    Picasso.get().load(new File(trackPath))
                            .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                            .centerCrop()
                            .placeholder(R.drawable.artwork_default)
                            .into(holder.songArtworkImageView);
                }
            }

        }
        final String refTable = mCursor.getString(REF_TABLE_COL_INDEX);
        // The label is cleared in the else branch because holders are reused, and a previous row's
        // text would otherwise stay.
        if (TextUtils.equals(refTable, "collectionCloud")) {
            holder.songLabelTextView.setText("SoundCloud");
        } else {
            holder.songLabelTextView.setText("");
        }
        final String bpm = mCursor.getString(BPM_COL_INDEX);
        holder.songBpmTextView.setText(bpm);
        String durationString = mCursor.getString(DURATION_COL_INDEX);
        // Only a non-empty run of digits is parsed. Null, "12.5" or "-3" all display as the
        // formatted value of 0, and "185000" is parsed to 185000 before formatting.
        if (durationString == null || !durationString.matches("\\d+")) {
            holder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(0, true));
        } else {
            long duration = Long.parseLong(durationString);
            holder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(duration, true));
        }
        // The stored key index is turned into display text by KeyUtils. If a NumberFormatException
        // comes up, the trace is printed and the key text is cleared.
        try {
            final int key = mCursor.getInt(KEY_COL_INDEX);
            String keyStr = KeyUtils.getKeyFromIndex(key);
            holder.songKeyTextView.setText(keyStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            holder.songKeyTextView.setText("");
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        // The row is inflated with the parent for layout params but not attached, because
        // RecyclerView attaches it itself.
        ViewGroup layout = (ViewGroup) mInflater.inflate(R.layout.row_history_song_item, parent, false);

        HistorySongViewHolder viewHolder = new HistorySongViewHolder(layout, this);
        return viewHolder;
    }
}
