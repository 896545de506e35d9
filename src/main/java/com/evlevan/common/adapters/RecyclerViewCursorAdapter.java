package com.evlevan.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.mvlib.R;

import java.util.List;

/**
 * Stands in for the missing cursor-backed list adapter: one row per cursor row, and mCursor is
 * moved to the row's content position before onBindCursorToViewHolder runs.
 */
public abstract class RecyclerViewCursorAdapter<VH extends ClickableViewHolder> extends RecyclerViewAdapter<VH> {

    protected Cursor mCursor;

    public RecyclerViewCursorAdapter(Context context, Cursor cursor) {
        this(context, cursor, new int[]{R.id.media_content});
    }

    public RecyclerViewCursorAdapter(Context context, Cursor cursor, int[] viewTypes) {
        super(context, viewTypes);
        mCursor = cursor;
    }

    public abstract void onBindCursorToViewHolder(VH holder, int position);

    @Override
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager);

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads) {
        if (getCursorAtAdapterPosition(position) != null) {
            onBindCursorToViewHolder((VH) holder, position);
        }
    }

    @Override
    public int getItemCountFor(int viewType) {
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    /**
     * The row's _id when the cursor has one, else the content position.
     */
    @Override
    public long getItemIdForViewType(int position, int viewType) {
        Cursor cursor = getCursorAtAdapterPosition(position);
        if (cursor == null) {
            return RecyclerView.NO_ID;
        }
        int idColumn = cursor.getColumnIndex(BaseColumns._ID);
        return idColumn >= 0 ? cursor.getLong(idColumn) : getPositionForContent(position);
    }

    /**
     * Moves mCursor to the content shown at this adapter position and returns it, or null when
     * there is no such row.
     */
    public Cursor getCursorAtAdapterPosition(int position) {
        if (mCursor == null || mCursor.isClosed() || !mCursor.moveToPosition(getPositionForContent(position))) {
            return null;
        }
        return mCursor;
    }

    /**
     * Shows the new cursor and closes the one it replaces.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }
}
