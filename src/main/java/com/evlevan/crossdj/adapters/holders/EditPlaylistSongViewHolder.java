package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.ImageView;

import com.evlevan.crossdj.R;

/**
 * Stands in for the missing row holder of the playlist editor: a song row with the handle that
 * starts a drag.
 */
public class EditPlaylistSongViewHolder extends SongViewHolder {
    public ImageView moveItemImageButton;

    public EditPlaylistSongViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);

        moveItemImageButton = (ImageView) itemView.findViewById(R.id.move_item_image_button);
    }
}
