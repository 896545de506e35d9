/*
 * Shows a cursor of saved mixes as rows with artwork, title and formatted duration, and marks
 * which row is playing. Columns are looked up by name on each bind. The playing row is tracked as
 * an adapter position in mCurrentPositionPlaying. setCurrentMixIdPlaying changes that position and
 * asks RecyclerView to rebind the old and new rows, and the bind then sets the play button's
 * selected state to match.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.MyMixesViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public final class MyMixesAdapter  extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Adapter position of the playing mix. -1 means none is playing.
     */
    private int mCurrentPositionPlaying = -1;

    public MyMixesAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, final int position) {
        MyMixesViewHolder holder = ((MyMixesViewHolder) viewHolder);
        // getColumnIndexOrThrow throws if the cursor lacks "title", "cover_art" or "duration", so
        // the query must project all three.
        String mixName = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
        String artworkPath = mCursor.getString(mCursor.getColumnIndexOrThrow("cover_art"));
        long duration = mCursor.getLong(mCursor.getColumnIndexOrThrow("duration"));

        // Empty artwork cancels any pending load for this recycled holder and shows the default
        // image. Otherwise the value is loaded as a URL when URLUtil accepts it, and as a file
        // path when it does not.
        if (TextUtils.isEmpty(artworkPath)) {
            Picasso.get().cancelRequest(holder.songArtworkImageView);
            holder.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        } else if (URLUtil.isValidUrl(artworkPath)) {
            Picasso.get().load(artworkPath)
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop()
                    .placeholder(R.drawable.artwork_default)
                    .into(holder.songArtworkImageView);
        } else {
            Picasso.get().load(new File(artworkPath))
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop()
                    .placeholder(R.drawable.artwork_default)
                    .into(holder.songArtworkImageView);
        }

        holder.songTitleTextView.setText(mixName);
        holder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(duration, true));

        // Both branches set the state because a recycled holder would otherwise keep the selected
        // look of the row it showed before.
        if(position == mCurrentPositionPlaying) {
            holder.playMixBtn.setSelected(true);
        }else {
            holder.playMixBtn.setSelected(false);
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup layout = (ViewGroup) mInflater.inflate(R.layout.row_my_mix_item, parent, false);
        return new MyMixesViewHolder(layout, this);
    }

    /**
     * The argument is used as an adapter position, not an id. Moving from 2 to 5 rebinds rows 5
     * and 2, negative positions are skipped, and passing the current position rebinds that row
     * twice.
     */
    public void setCurrentMixIdPlaying(int newPosition) {
        int prevPosition = mCurrentPositionPlaying;
        mCurrentPositionPlaying = newPosition;
        if (mCurrentPositionPlaying >= 0) {
            notifyItemChanged(mCurrentPositionPlaying);
        }
        if (prevPosition >= 0) {
            notifyItemChanged(prevPosition);
        }
    }
}
