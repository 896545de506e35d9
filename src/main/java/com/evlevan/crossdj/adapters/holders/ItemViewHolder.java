/*
 * Binds a generic list row that has title, subtitle and artwork views. Clicks on the whole row,
 * and on its menu button when the layout has one, go to this holder's inherited click handler.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

public final class ItemViewHolder extends ClickableViewHolder {

    public TextView titleTextView;
    public TextView subtitleTextView;
    public ImageView artworkImageView;

    public ItemViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);

        // Every row gets the same fixed id, so the click handler can tell a click on the row apart
        // from a click on the menu button by the view id.
        itemView.setId(R.id.item_recycler_parent_view);
        itemView.setOnClickListener(this);
        ViewGroup itemViewGroup = (ViewGroup) itemView;
        itemViewGroup.setFocusable(true);
        // The row takes focus itself and blocks its children, so keyboard or D-pad focus lands on
        // the whole row and not on the menu button inside it.
        itemViewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        titleTextView = (TextView) itemViewGroup.findViewById(R.id.title_text_view);
        subtitleTextView = (TextView) itemViewGroup.findViewById(R.id.subtitle_text_view);
        artworkImageView = (ImageView) itemViewGroup.findViewById(R.id.song_artwork_image_view);
        contextMenuImageButton = (ImageButton) itemViewGroup.findViewById(R.id.item_menu_image_button);
        // findViewById returns null for layouts without a menu button, so the listener is attached
        // only when the button exists.
        if (contextMenuImageButton != null) {
            contextMenuImageButton.setOnClickListener(this);
        }
    }
}
