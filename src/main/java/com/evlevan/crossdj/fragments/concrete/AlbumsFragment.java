/*
 * Lists the device's albums in a grid, with search by album or artist name and sorting by either.
 * onCreateLoader builds a selection from the filter text, always excludes the album named
 * 'CrossDJRecords', and passes it to a CursorLoader. onLoadFinished swaps the cursor into the
 * adapter, toggles the empty view and sets the subtitle to the album count. The popup menu queues
 * or automixes a whole album once the "automix" purchase is owned, and tapping an album opens a
 * SongsFragment built from that album's uri.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Albums;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.AlbumsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class AlbumsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    /*======================================================= Loader ====================================================================*/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Defaults to the album name when no sort columns exist or the saved index is out of
        // range; index 1 with descending order gives "artist DESC".
        String sortColumnName = Albums.ALBUM;
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            sortColumnName = mSortColumns[mSortColumnIndex].columnDBName;
        }
        String sortOrder = sortColumnName + (mAscendantOrder ? " ASC" : " DESC");
        String selectionAndFilter = null;
        String[] selectionAndFilterArgs = null;

        // Four arguments pair the decomposed (NFD) and raw filter text for album and then artist,
        // matching the placeholders in order.
        if (!TextUtils.isEmpty(mFilterText)) {
            String filterText = mFilterText;
            String normalizedFilterText = Normalizer.normalize(filterText, Normalizer.Form.NFD);

            selectionAndFilter = "(" + Albums.ALBUM + " LIKE ? OR " + Albums.ALBUM + " " +
            "LIKE ? OR " + Albums.ARTIST + " LIKE ? OR " + Albums.ARTIST + " LIKE ?)";
            selectionAndFilterArgs = new String[]{
                    "%" + normalizedFilterText + "%",
                    "%" + filterText + "%",
                    "%" + normalizedFilterText + "%",
                    "%" + filterText + "%"
            };
        }

        // SQLite's IS NOT also treats a NULL album as unequal, so albums with no name are kept.
        String invalidAlbum = Albums.ALBUM + " IS NOT 'CrossDJRecords'";

        // concatenateWhere joins both clauses with AND when a filter exists and returns only the
        // exclusion clause when the filter is null.
        selectionAndFilter = DatabaseUtils.concatenateWhere(invalidAlbum, selectionAndFilter);

        // A null projection asks for every column, which later code relies on for album, artist
        // and _ID.
        return new CursorLoader(getActivity(), mContentUri, null, selectionAndFilter, selectionAndFilterArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        // A null cursor and a zero-row cursor are both treated as empty.
        boolean isEmpty = data == null || data.getCount() <= 0;
        manageEmptyView(isEmpty);
        if (!isEmpty) {
            // The subtitle is only replaced when rows exist, so an empty result keeps the previous
            // subtitle; 12 albums pass 12 both to pick the plural form and to fill it.
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_albums, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to clear if the adapter was never created.
        if (mAdapter == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }
    /*====================================================== LifeCycle ===================================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasAnalysisOptions(false);
        // Fast scrolling is on for this long grid; analysis and automix toolbar options are off.
        setHasFastScrollerOptions(true);
        setHasAutomixOptions(false);
        mTitle = getString(R.string.albums);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_albums);
    }

    /*========================================================= Adapter ===================================================================*/

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new AlbumsAdapter(getActivity(), null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        // Without an activity there is no context for the layout manager or the resources.
        if (getActivity() == null) {
            // we can't continue
            return;
        }
        handleSectionIndexer(recyclerView);
        // The grid's column count comes from an integer resource, so it can vary by device
        // configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
            getResources().getInteger(R.integer.numCoverInCollection)));

    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // Array position is the saved sort index; entry 0 matches the default album-name sort.
        SortColumnItem s1 = new SortColumnItem();
        s1.columnPresentableNameIndex = getString(R.string.name);
        s1.columnDBName = Albums.ALBUM;
        SortColumnItem s2 = new SortColumnItem();
        s2.columnPresentableNameIndex = getString(R.string.artists);
        s2.columnDBName = Albums.ARTIST;
        return new SortColumnItem[]{s1, s2};
    }

    @Override
    protected Uri getDefaultContentUri() {
        return Albums.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_albums;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "album_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "album_sort_orientation_order";
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder holder, int position) {
        // Base items are inflated first and the queue and automix items are added after them.
        super.onPopulatePopupMenu(menuInflater, menu, holder, position);
        // add our own items to the menu
        menuInflater.inflate(R.menu.add_and_start_queue_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder holder, int position) {

        if (getActivity() == null) {
            return false;
        }

        // Every item, including base ones, goes to the purchase flow until "automix" is owned;
        // returning true marks the click handled.
        if (!InAppBillingManager.isInAppPurchased("automix")) {
            CrossDJApplication.iabManager.buyInapp("automix", getActivity());
            return true;
        }
        int id = item.getItemId();
        // Cursor positioned on the clicked album's row.
        Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
        // Songs are added in the order currently chosen for the songs list.
        addPlaylistParameter.optionalOrder = SongsFragment.currentSongOrder(getActivity());

        // The album type plus the album's _ID identify which songs to add.
        addPlaylistParameter.addType = PlaylistManager.AddTypes.ALBUM;
        addPlaylistParameter.id = c.getLong(c.getColumnIndex(BaseColumns._ID));
        boolean result;
        if (id == R.id.action_add_to_queue) {
            // Queue additions go to the shared MediaQueue instance.
            MediaQueue mediaQueue = MediaQueue.getInstance();
            mediaQueue.add(addPlaylistParameter);
            result = true;
        } else if (id == R.id.action_start_automixing) {
            ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine.restartAutomixWithListParameter(addPlaylistParameter);
            result = true;
        } else {
            // Any other item is handled by the base class.
            result = super.onPopupMenuItemSelected(item, holder, position);
        }
        return result;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View view) {
        super.onRecyclerItemClick(holder, position, view);
        // get cursor
        Cursor cursor = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);
        // retrieve info
        String album = cursor.getString(cursor.getColumnIndex(Albums.ALBUM));
        String artist = cursor.getString(cursor.getColumnIndex(Albums.ARTIST));

        // The target uri lists the songs of the album with this _ID.
        Uri contentUri = CrossMediaStore.Collection.getAlbumUri(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

        // create new bundle
        Bundle b = new Bundle();
        // The title and subtitle show the album and artist; the parent entries record this
        // fragment's uri, saved state and class name.
        b.putString("titleName", album);
        b.putString("subtitleName", artist);
        b.putParcelable("content_uri", contentUri);
        b.putParcelable("parent_content_uri", mContentUri);
        b.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        b.putString("parent_class_name", getClass().getName());

        // create fragment and send to activity
        SongsFragment fragment = new SongsFragment();
        fragment.setArguments(b);

        // With no listener attached, the new fragment is built but never shown.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, fragment, null);
        }
    }
}
