package com.evlevan.common.adapters.holders;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.evlevan.mvlib.R;

/**
 * Stands in for the missing row holder base of the recycler adapters: it reports clicks on the
 * row and on its menu button to the adapter that created it.
 */
public class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnViewHolderClickListener {
        void onViewHolderClick(ClickableViewHolder viewHolder, View clickedView);
    }

    /**
     * The row's menu button, or null when the row layout has none.
     */
    public ImageButton contextMenuImageButton;
    /**
     * Background work bound to this row, cancelled by the adapter when the row is rebound.
     */
    public AsyncTask<?, ?, ?> currentTask;

    private final OnViewHolderClickListener mListener;

    public ClickableViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView);
        mListener = listener;
        itemView.setOnClickListener(this);
        contextMenuImageButton = (ImageButton) itemView.findViewById(R.id.item_menu_image_button);
        if (contextMenuImageButton != null) {
            contextMenuImageButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onViewHolderClick(this, v);
        }
    }
}
