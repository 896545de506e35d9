package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.R;

/**
 * Stands in for the missing row holder of a history session's tracks: a song row with the track
 * number and the source label.
 */
public class HistorySongViewHolder extends SongViewHolder {
    public TextView songTrackNumberTextView;
    public TextView songLabelTextView;

    public HistorySongViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);

        songTrackNumberTextView = (TextView) itemView.findViewById(R.id.song_track_number_text_view);
        songLabelTextView = (TextView) itemView.findViewById(R.id.song_label_text_view);
    }
}
