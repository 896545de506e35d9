/*
 * Lists the device's artists in a grid, always sorted by artist name and searchable by that name.
 * onCreateLoader builds an optional filter and passes it to a CursorLoader. onLoadFinished swaps
 * the cursor into the adapter, toggles the empty view and sets the subtitle to the artist count.
 * The popup menu queues or automixes all of an artist's songs once the "automix" purchase is
 * owned. Tapping an artist opens an AlbumsFragment for that artist's albums, with the album count
 * as its subtitle.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Artists;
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
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.ArtistsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class ArtistsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    /*======================================================= Loader ====================================================================*/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The sort is fixed to the artist column with no direction, which SQL treats as ascending;
        // sort options are disabled in onCreate.
        String sortOrder = Artists.ARTIST;

        String selectionAndFilter = null;
        String[] selectionAndFilterArgs = null;

        // Two arguments test the artist name against the decomposed (NFD) and raw filter text.
        if (!TextUtils.isEmpty(mFilterText)) {
            String filterText = mFilterText;
            String normalizedFilterText = Normalizer.normalize(filterText, Normalizer.Form.NFD);

            selectionAndFilter = "(" + Artists.ARTIST + " LIKE ? OR " + Artists.ARTIST + " " +
                    "LIKE ?)";
            selectionAndFilterArgs = new String[]{
                    "%" + normalizedFilterText + "%",
                    "%" + filterText + "%"
            };
        }


        // A null projection returns every column, including the number of albums read on click.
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
            // The subtitle changes only when artists exist; 5 rows give the plural form filled
            // with 5.
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_artists, data.getCount(), data.getCount());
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
        // This fragment adds no options menu and no sort choices; only fast scrolling stays on.
        setHasOptionsMenu(false);
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        setHasFastScrollerOptions(true);
        setHasAutomixOptions(false);
        mTitle = getString(R.string.artists);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_artists_found);
    }

    /*========================================================= Adapter ===================================================================*/
    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new ArtistsAdapter(getActivity(), null);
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
        // The column count comes from the same integer resource as the album grid.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
            getResources().getInteger(R.integer.numCoverInCollection)));

    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // No sort columns, which leaves the base class without a sort list, consistent with
        // sorting being disabled.
        return null;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return Artists.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_artists;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // No preference key, since there is no sort index to store.
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        // No preference key, since there is no sort direction to store.
        return null;
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder holder, int position) {
        super.onPopulatePopupMenu(menuInflater, menu, holder, position);
        // add our own items to the menu
        menuInflater.inflate(R.menu.add_and_start_queue_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder holder, int position) {

        if (getActivity() == null) {
            return false;
        }

        // Until "automix" is owned, every item, including base ones, starts the purchase flow and
        // the click counts as handled.
        if (!InAppBillingManager.isInAppPurchased("automix")) {
            CrossDJApplication.iabManager.buyInapp("automix", getActivity());
            return true;
        }
        int id = item.getItemId();
        Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
        // The artist's _ID with the ARTIST type tells the receiver to take all of that artist's
        // songs, in the current song order.
        addPlaylistParameter.id = c.getLong(c.getColumnIndex(BaseColumns._ID));
        addPlaylistParameter.addType = PlaylistManager.AddTypes.ARTIST;
        addPlaylistParameter.optionalOrder = SongsFragment.currentSongOrder(getActivity());
        boolean result;
        if (id == R.id.action_add_to_queue) {
            MediaQueue mediaQueue = MediaQueue.getInstance();
            // Queue additions go to the shared MediaQueue instance.
            mediaQueue.add(addPlaylistParameter);
            result = true;
        } else if (id == R.id.action_start_automixing) {
            ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine.restartAutomixWithListParameter(addPlaylistParameter);
            // After automix restarts, the base class also receives this item, and its return value
            // becomes the result.
            result = super.onPopupMenuItemSelected(item, holder, position);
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
        String artist;
        String album;
        Uri contentUri;
        artist = cursor.getString(cursor.getColumnIndex(Artists.ARTIST));
        // The album count picks the subtitle: 3 gives the plural form filled with 3, and 0 gives
        // the no-albums string.
        int numberOfAlbums = cursor.getInt(cursor.getColumnIndex(Artists.NUMBER_OF_ALBUMS));
        album = (
                numberOfAlbums > 0 ?
                        getResources().getQuantityString(R.plurals.number_of_albums, numberOfAlbums, numberOfAlbums) :
                        getResources().getString(R.string.no_albums)
        );
        // The MediaStore uri listing the albums of this artist on the external volume.
        contentUri = Artists.Albums.getContentUri("external", cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

        // create new bundle
        Bundle b = new Bundle();
        // The title and subtitle show the artist and album count; the parent entries record this
        // fragment's uri, saved state and class name.
        b.putString("titleName", artist);
        b.putString("subtitleName", album);
        b.putParcelable("content_uri", contentUri);
        b.putParcelable("parent_content_uri", mContentUri);
        b.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        b.putString("parent_class_name", getClass().getName());

        // create fragment and send to activity
        AlbumsFragment fragment = new AlbumsFragment();
        fragment.setArguments(b);

        // With no listener attached, the album list is built but never shown.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, fragment, null);
        }
    }
}
