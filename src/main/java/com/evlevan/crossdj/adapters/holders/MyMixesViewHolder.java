/*
 * Binds a mix row with title, duration and artwork views plus share, edit and play buttons. The
 * row and all three buttons report clicks to this holder's inherited click handler.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

public class MyMixesViewHolder extends ClickableViewHolder {

    public TextView songTitleTextView;
    public TextView songDurationTextView;
    public ImageView songArtworkImageView;
    public View shareMixBtn;
    public View editMixBtn;
    public View playMixBtn;

    public MyMixesViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);

        // The fixed row id lets a click on the row be told apart, by view id, from clicks on the
        // three buttons.
        itemView.setId(R.id.item_recycler_parent_view);
        itemView.setOnClickListener(this);

        songTitleTextView = (TextView) itemView.findViewById(R.id.song_title_text_view);
        songDurationTextView = (TextView) itemView.findViewById(R.id.song_duration_text_view);
        songArtworkImageView = (ImageView) itemView.findViewById(R.id.song_artwork_image_view);

        // The three buttons are dereferenced right away, unlike the text and artwork views. The
        // layout must contain all three, or construction throws a NullPointerException.
        shareMixBtn = itemView.findViewById(R.id.shareMixButton);
        shareMixBtn.setOnClickListener(this);
        editMixBtn = itemView.findViewById(R.id.editMixButton);
        editMixBtn.setOnClickListener(this);
        playMixBtn = itemView.findViewById(R.id.playMixButton);
        playMixBtn.setOnClickListener(this);
    }
}
