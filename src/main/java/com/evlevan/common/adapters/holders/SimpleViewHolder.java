/*
 * Holds the one text view, looked up by its layout id, that a RecyclerView row shows for a
 * single-text item.
 */
package com.evlevan.common.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlevan.mvlib.R;

public final class SimpleViewHolder extends RecyclerView.ViewHolder {
	public TextView simpleTextView;

	public SimpleViewHolder(View itemView) {
		super(itemView);
		simpleTextView = (TextView) itemView.findViewById(R.id.simple_text_view);
	}
}
