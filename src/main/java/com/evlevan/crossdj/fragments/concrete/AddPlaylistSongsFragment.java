/*
 * Shows the song collection as a checkable list from which the caller collects track ids for a
 * playlist. onCreateLoader builds one query from the filter text and sort choice kept by the base
 * class and hands it to a CursorLoader. onLoadFinished swaps the resulting cursor into the
 * adapter, and onLoaderReset clears it. Tapping a row forwards to the adapter's checkPosition, and
 * retrieveTrackIdsAdded reads back the adapter's set of checked ids.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dj.mixer.providers.CrossContentProvider;
import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.AddPlaylistSongsAdapter;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

/**
 * Lets the user pick songs from the collection to add to a playlist.
 */
public final class AddPlaylistSongsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Search and sort controls are enabled here; analysis and automix controls are turned off
        // because this screen only picks tracks.
        setHasAnalysisOptions(false);
        setHasSearchOptions(true);
        setHasSortOrderOptions(true);
        setHasAutomixOptions(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();
        localQueryMediaInfo.contentMediaUri = mContentUri;
        localQueryMediaInfo.columnNames = CrossContentProvider.defaultSongColumns;

        // Both helpers fill separate fields of the same query object, so their order does not
        // matter; with no filter text the selection fields are left as the object created them.
        computeFilterToLocalQuery(localQueryMediaInfo);
        computeColumnSortToLocalQuery(localQueryMediaInfo);

        return new CursorLoader(getActivity(), localQueryMediaInfo.contentMediaUri, localQueryMediaInfo.columnNames,
                                localQueryMediaInfo.selectionAndFilterStr,
                                localQueryMediaInfo.selectionAndFilterArgs, localQueryMediaInfo.sortOrder);
    }

    private void computeFilterToLocalQuery(LocalQueryMediaInfo localQueryMediaInfo) {
        // A null or empty filter adds no selection, so every row of the content uri is returned.
        if (!TextUtils.isEmpty(mFilterText)) {
            String filterText = mFilterText;
            // NFD splits accented letters into a base letter plus a combining mark, so text stored
            // in either form can match; each column is tested against both the decomposed and the
            // raw text.
            String normalizedFilterText = Normalizer.normalize(filterText, Normalizer.Form.NFD);
            // Six placeholders pair with the six arguments below in order; for filter "mix" each
            // argument is "%mix%", a substring match on title, album or artist.
            localQueryMediaInfo.selectionAndFilterStr = "(title LIKE ? OR title LIKE ? OR album LIKE ? OR album LIKE ?"
                    + " OR artist LIKE ? OR artist LIKE ?)";
            localQueryMediaInfo.selectionAndFilterArgs = new String[]{"%" + normalizedFilterText + "%",
                    "%" + filterText + "%",
                    "%" + normalizedFilterText + "%",
                    "%" + filterText + "%",
                    "%" + normalizedFilterText + "%",
                    "%" + filterText + "%"};
        }
    }

    private void computeColumnSortToLocalQuery(LocalQueryMediaInfo localQueryMediaInfo) {
        String sortColumnName = "title";
        // Falls back to "title" when no sort columns exist or the saved index is past the end of
        // the array.
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            sortColumnName = mSortColumns[mSortColumnIndex].columnDBName;
        }
        // For example, index 3 with ascending order gives "bpm ASC ".
        localQueryMediaInfo.sortOrder = sortColumnName + (mAscendantOrder ? " ASC " : " DESC ");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reset can arrive when no adapter exists, so there is no cursor to drop.
        if (mAdapter == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // Starts without a cursor; onLoadFinished supplies it.
        return new AddPlaylistSongsAdapter(getActivity(), null);
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // Array position is the value held in mSortColumnIndex, so reordering these entries
        // changes which column a saved index selects; entry 0 matches the "title" fallback.
        SortColumnItem s1 = new SortColumnItem();
        s1.columnPresentableNameIndex = getString(R.string.title);
        s1.columnDBName = "title";
        SortColumnItem s2 = new SortColumnItem();
        s2.columnPresentableNameIndex = getString(R.string.artists);
        s2.columnDBName = "artist";
        SortColumnItem s3 = new SortColumnItem();
        s3.columnPresentableNameIndex = getString(R.string.albums);
        s3.columnDBName = "album";
        SortColumnItem s4 = new SortColumnItem();
        s4.columnPresentableNameIndex = getString(R.string.bpm);
        s4.columnDBName = "bpm";
        SortColumnItem s5 = new SortColumnItem();
        s5.columnPresentableNameIndex = getString(R.string.duration);
        s5.columnDBName = "duration";
        SortColumnItem s6 = new SortColumnItem();
        s6.columnPresentableNameIndex = getString(R.string.key);
        s6.columnDBName = "harmonic_key";
        return new SortColumnItem[]{s1, s2, s3, s4, s5, s6};
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View view) {
        super.onRecyclerItemClick(holder, position, view);
        // The cast relies on AddPlaylistSongsAdapter creating AddPlaylistSongsViewHolder rows.
        AddPlaylistSongsViewHolder addPlaylistSongsViewHolder = (AddPlaylistSongsViewHolder) holder;
        ((AddPlaylistSongsAdapter) mAdapter).checkPosition(addPlaylistSongsViewHolder, position);
    }

    /**
     * Retrieve all track ids the user add at the potential playlist
     *
     * @return a set of all track ids which will be added to playlist
     */
    public Set<Long> retrieveTrackIdsAdded() {
        // Callers always get a non-null set, which is empty before the adapter exists.
        if (mAdapter == null) {
            return new HashSet<>();
        }
        return ((AddPlaylistSongsAdapter) mAdapter).getTrackIdsAddedSet();
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Preference key for the chosen sort column index.
        return "sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        // Preference key for the chosen sort direction.
        return "sort_orientation_order";
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }
}
