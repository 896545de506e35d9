/*
 * Binds a song row's title, artist/album, duration, artwork, BPM and key views, and makes the
 * whole row one focusable, clickable unit. AddPlaylistSongsViewHolder extends this setup with its
 * own checkbox.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

public class SongViewHolder extends ClickableViewHolder {

    public TextView songTitleTextView, songArtistAlbumTextView, songDurationTextView;
    public ImageView songArtworkImageView;
    public TextView songBpmTextView, songKeyTextView;

    public SongViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);

        ViewGroup mainLayout = (ViewGroup)itemView;
        mainLayout.setFocusable(true);
        // The shared row id lets click handling tell a row click apart from clicks on child
        // controls.
        itemView.setId(R.id.item_recycler_parent_view);
        itemView.setOnClickListener(this);
        // Blocking descendant focus keeps keyboard or D-pad focus on the row itself rather than on
        // the menu button inside it.
        mainLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        songTitleTextView = (TextView) mainLayout.findViewById(R.id.song_title_text_view);
        songArtistAlbumTextView = (TextView) mainLayout.findViewById(R.id.song_artist_and_album_text_view);
        songDurationTextView = (TextView) mainLayout.findViewById(R.id.song_duration_text_view);
        songArtworkImageView = (ImageView) mainLayout.findViewById(R.id.song_artwork_image_view);
        // The button is stored in the inherited field only, and this constructor attaches no
        // listener to it.
        contextMenuImageButton = (ImageButton) mainLayout.findViewById(R.id.item_menu_image_button);

        // The BPM and key views get no null check, so a layout without them leaves these fields
        // null.
        songBpmTextView = (TextView) mainLayout.findViewById(R.id.song_bpm_text_view);
        songKeyTextView = (TextView)mainLayout.findViewById(R.id.song_key_text_view);
    }
}
