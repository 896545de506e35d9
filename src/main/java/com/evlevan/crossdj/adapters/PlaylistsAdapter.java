/*
 * Shows playlist names from a cursor as rows with default artwork and no subtitle.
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

public class PlaylistsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public PlaylistsAdapter(final Context context, final Cursor c) {
        super(context, c);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, final int index) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;

        // The artwork is reset on every bind because the holder may be recycled, and this adapter
        // never loads real playlist art.
        holder.artworkImageView.setImageResource(R.drawable.artwork_default);
        // getColumnIndex looks up the column by name on each bind, so the cursor must include a
        // "name" column.
        String name = mCursor.getString(mCursor.getColumnIndex("name"));
        holder.titleTextView.setText(name);


    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup layout = (ViewGroup) mInflater.inflate(R.layout.row_playlist_item, parent, false);

        ItemViewHolder viewHolder = new ItemViewHolder(layout, this);
        // The subtitle is hidden once at creation. Bind never touches it, so it stays hidden when
        // the holder is reused.
        viewHolder.subtitleTextView.setVisibility(View.GONE);
        return viewHolder;
    }
}
