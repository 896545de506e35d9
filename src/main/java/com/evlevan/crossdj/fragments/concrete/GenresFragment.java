/*
 * Lists the device's audio genres from the media store through a GenresLoader, filtered by the
 * shared search text, and feeds the resulting cursor to a GenresAdapter inside the base songs
 * fragment. The base class drives the loader lifecycle. onCreateLoader builds the query,
 * onLoadFinished swaps the cursor in and updates the empty view and subtitle, and onLoaderReset
 * drops the cursor. Tapping a genre opens a GenreSongsFragment on that genre's members and hands
 * over this fragment's saved state so the list can be rebuilt. The popup menu queues or automixes
 * the whole genre once the automix purchase is owned.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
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
import com.evlevan.crossdj.adapters.GenresAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.GenresLoader;

import java.text.Normalizer;

public final class GenresFragment extends AbstractSongsFragment<Cursor> {

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Selection and arguments stay null when there is no filter, so the loader returns every
        // genre.
        String selectionString = null;
        String[] args = null;
        if (!TextUtils.isEmpty(mFilterText)) {
            // The filter is matched twice, once in NFD-decomposed form and once as typed, so an
            // accented name stored either way still matches. For the filter text "rock" both
            // arguments are "%rock%", which matches those letters anywhere in the name.
            args = new String[]{"%"
                    + Normalizer.normalize(mFilterText, Normalizer.Form.NFD)
                    + "%", "%" + mFilterText + "%"};
            selectionString = "(" + MediaStore.Audio.GenresColumns.NAME + " LIKE ? OR "
                    + MediaStore.Audio.GenresColumns.NAME + " LIKE ?)";
        }
        return new GenresLoader(getActivity(), mContentUri, new String[]{
                BaseColumns._ID, MediaStore.Audio.Genres.DEFAULT_SORT_ORDER}, selectionString, args, MediaStore.Audio.Genres.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textView = (TextView) mEmptyView;
        textView.setText(R.string.no_genres_found);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Genres have no sort columns, since the sort getters below return null, so sort options
        // are turned off. Fast scrolling stays on for long lists.
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(true);
        setHasAnalysisOptions(false);
        setHasAutomixOptions(false);

        mTitle = getString(R.string.genres);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // The load can finish after the fragment is detached. getResources and getActionBar below
        // need an attached activity, so the update stops here.
        if (getActivity() == null)
            return;

        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        // A null cursor counts as empty, so the empty view shows and the subtitle keeps its
        // previous text. With 3 rows, the plural resource is chosen for quantity 3 and formatted
        // with 3.
        boolean empty = data == null || data.getCount() <= 0;
        manageEmptyView(empty);
        if (!empty && data != null) {
            mSubtitle = getResources().getQuantityString(
                    R.plurals.number_of_genres, data.getCount(),
                    data.getCount());
            getActionBar().setSubtitle(mSubtitle);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // A reset can arrive after the adapter is gone. Otherwise the old cursor is released by
        // swapping in null.
        if (mAdapter == null)
            return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // The adapter starts with no cursor, and rows appear only once onLoadFinished supplies
        // one.
        return new GenresAdapter(getActivity(),  null);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, final int adapterPosition, View v) {
        // The name and _id columns are read from the tapped row. The id then selects that genre's
        // members table on external storage.
        final Cursor cursor = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter())
                .getCursorAtAdapterPosition(adapterPosition);
        // build args
        final String titleName = cursor.getString(cursor
                .getColumnIndex(MediaStore.Audio.Genres.NAME));
        long genreId = cursor
                .getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
        Uri playListUri = MediaStore.Audio.Genres.Members.getContentUri(
                "external", genreId);
        Bundle args = new Bundle();
        args.putString("titleName", titleName);
        args.putParcelable("content_uri", playListUri);
        args.putParcelable("parent_content_uri", mContentUri);
        // The parent's URI, saved instance state and class name travel in the arguments so the
        // child fragment can rebuild this list when navigating back.
        Parcelable stateFragment = getFragmentManager()
                .saveFragmentInstanceState(this);
        args.putParcelable("parent_saved_state", stateFragment);
        args.putString("parent_class_name", this.getClass().getName());
        GenreSongsFragment genreSongsFragment = new GenreSongsFragment();
        genreSongsFragment.setArguments(args);
        // Without a listener the child fragment is built but never shown.
        if (mChangeFragmentListener != null)
            mChangeFragmentListener.onNeedToChangeFragment(this, genreSongsFragment, null);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater popupMenuInflater, Menu pm,
                                       RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        super.onPopulatePopupMenu(popupMenuInflater, pm, viewHolder, adapterPosition);
        popupMenuInflater.inflate(R.menu.add_and_start_queue_menu, pm);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item,
                                              RecyclerView.ViewHolder viewHolder, int adapterPosition) {

        if (getActivity() == null)
            return false;

        // Both menu actions require the automix purchase. Without it the purchase flow starts, and
        // the item still counts as handled.
        if (!InAppBillingManager.isInAppPurchased("automix")) {
            CrossDJApplication.iabManager.buyInapp("automix", getActivity());
            return true;
        }

        int subMenuId = item.getItemId();

        final Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter)
                .getCursorAtAdapterPosition(adapterPosition);

        // Despite the variable name, this is the genre row's _id. It is tagged with addType GENRE,
        // and the song order follows SongsFragment's current order.
        long playlistId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

        PlaylistManager.AddPlaylistParameter parameters = new PlaylistManager.AddPlaylistParameter();
        parameters.id = playlistId;
        parameters.addType = PlaylistManager.AddTypes.GENRE;
        parameters.optionalOrder = SongsFragment.currentSongOrder(getActivity());
        // Any other item id is ignored but still returns true.
        if (subMenuId == R.id.action_add_to_queue) {
            MediaQueue.getInstance().add(parameters);
        } else if (subMenuId == R.id.action_start_automixing) {
            ((CrossDJApplication) getActivity().getApplicationContext())
                    .automixEngine.restartAutomixWithListParameter(parameters);
        }

        return true;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.songs_fragment, parent, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_genres;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Null preference names and columns go with the sort options disabled in onCreate.
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }
}
