package com.evlevan.common.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for the missing base of the list adapters. The rows are blocks of view types, in the
 * order given to the constructor, each as long as getItemCountFor says. Row clicks reported by the
 * holders go to the OnItemClickListener with the row's adapter position.
 */
public abstract class RecyclerViewAdapter<VH extends ClickableViewHolder> extends RecyclerView.Adapter<VH>
        implements ClickableViewHolder.OnViewHolderClickListener {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder, int position, View clickedView);
    }

    protected Context mContext;
    protected final int[] mViewTypes;
    private OnItemClickListener mOnItemClickListener;

    public RecyclerViewAdapter(Context context, int[] viewTypes) {
        mContext = context;
        mViewTypes = viewTypes;
    }

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager);

    public abstract void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads);

    public abstract int getItemCountFor(int viewType);

    public abstract long getItemIdForViewType(int position, int viewType);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.LayoutManager layoutManager = parent instanceof RecyclerView
                ? ((RecyclerView) parent).getLayoutManager() : null;
        return onCreateViewHolder(parent, viewType, layoutManager);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewTypeToViewHolder(holder, position, getItemViewType(position), Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        onBindViewTypeToViewHolder(holder, position, getItemViewType(position), payloads);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int viewType : mViewTypes) {
            count += getItemCountFor(viewType);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (int viewType : mViewTypes) {
            int count = getItemCountFor(viewType);
            if (position < count) {
                return viewType;
            }
            position -= count;
        }
        return mViewTypes[mViewTypes.length - 1];
    }

    @Override
    public long getItemId(int position) {
        return getItemIdForViewType(position, getItemViewType(position));
    }

    /**
     * Index in the adapter's data of the content shown at an adapter position; adapters that
     * put extra rows or move rows around override it.
     */
    public int getPositionForContent(int position) {
        return position;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onViewHolderClick(ClickableViewHolder viewHolder, View clickedView) {
        int position = viewHolder.getAdapterPosition();
        if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
            mOnItemClickListener.onItemClick(viewHolder, position, clickedView);
        }
    }
}
