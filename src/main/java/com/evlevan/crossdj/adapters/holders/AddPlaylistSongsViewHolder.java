/*
 * Adds a checkbox to the song row. Clicks on the checkbox go to this holder's own click handler,
 * the same one the row and its inherited views use.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.CheckBox;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

public class AddPlaylistSongsViewHolder extends SongViewHolder {
    public CheckBox songToAddCheckBox;

    public AddPlaylistSongsViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener listener) {
        super(itemView, listener);

        // The layout must contain this checkbox, because the next line dereferences it and would
        // throw if it were missing.
        songToAddCheckBox = (CheckBox) itemView.findViewById(R.id.song_to_add_check_box);
        songToAddCheckBox.setOnClickListener(this);
    }
}
