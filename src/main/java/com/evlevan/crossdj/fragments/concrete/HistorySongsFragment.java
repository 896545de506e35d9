/*
 * Lists playback history tracks loaded from mContentUri through a CursorLoader, with the sort,
 * automix and fast-scroller options switched off. When a load finishes, the cursor goes into the
 * adapter, the empty view is toggled and the subtitle becomes the track count. A click builds a
 * MediaInfo from the clicked row's columns. The row's reference table then sets a source type and
 * picks a second query for a unique id, and the result goes to the hosting CollectionActivity.
 * SoundCloud remote tracks first have their path resolved to a URL on a background task while a
 * progress dialog is shown.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

public class HistorySongsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // History keeps the order the query returns, so the sort-related overrides below have
        // nothing to supply and return null.
        setHasSortOrderOptions(false);
        setHasAutomixOptions(false);
        setHasFastScrollerOptions(false);
    }

    @Override
    protected String getSortColumnIndexPrefName() {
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection or sort order is given, so every column comes back in the
        // provider's default order. The click handler reads most columns by the fixed
        // HistorySongsAdapter indexes, so the provider's column order must match those constants.
        return new CursorLoader(getActivity(), mContentUri, null, null, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_tracks_found);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // The load can finish after the fragment is detached; with no activity the cursor is not
        // handed to the adapter and getResources below is never reached.
        if (getActivity() == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);

        // A null cursor counts as empty, the same as a zero count. For example, 12 rows ask the
        // number_of_tracks plural for quantity 12, with 12 as the format argument.
        boolean noAdapterItems = data == null || data.getCount() <= 0;
        manageEmptyView(noAdapterItems);
        if (!noAdapterItems) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_tracks, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset can arrive before the adapter is created. Otherwise the adapter drops its cursor
        // so nothing keeps using the one the loader is about to close.
        if (mAdapter == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // The adapter starts without a cursor; onLoadFinished supplies one.
        return new HistorySongsAdapter(getActivity(), null);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View clickedView) {
        super.onRecyclerItemClick(viewHolder, position, clickedView);
        Cursor clickedCursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        MediaInfo selectedMediaInfo = new MediaInfo();
        // The id is looked up by column name, while the other fields below use the adapter's fixed
        // column indexes.
        selectedMediaInfo.Id = clickedCursor.getLong(clickedCursor.getColumnIndex(BaseColumns._ID));
        selectedMediaInfo.title = clickedCursor.getString(HistorySongsAdapter.TITLE_COL_INDEX);
        selectedMediaInfo.artist = clickedCursor.getString(HistorySongsAdapter.ARTIST_COL_INDEX);
        selectedMediaInfo.filePath = clickedCursor.getString(HistorySongsAdapter.TRACK_PATH_COL_INDEX);
        selectedMediaInfo.artworkPath = clickedCursor.getString(HistorySongsAdapter.COVER_ART_COL_INDEX);
        String capturedDurationMsTxt = clickedCursor.getString(HistorySongsAdapter.DURATION_COL_INDEX);
        // Duration is stored as text; only all-digit strings are parsed, so other text leaves the
        // default. An empty string does not match "\\d+", so it also leaves the default.
        if (capturedDurationMsTxt != null && capturedDurationMsTxt.matches("\\d+")) {
            selectedMediaInfo.durationMs = Long.parseLong(capturedDurationMsTxt);
        }
        // "collectionCloud" gives source type 3 and track_code_id from CollectionCloud by _ID.
        // "myMixes" gives 1 and the MediaStore audio _ID found by file path. Any other value, null
        // included, gives 0 and track_id from Collection by _ID.
        final String refTable = clickedCursor.getString(HistorySongsAdapter.REF_TABLE_COL_INDEX);
        if (TextUtils.equals(refTable, "collectionCloud")) {
            selectedMediaInfo.sourceType = 3;

            //  retrieve "unique id"
            Cursor uniqueIdCursor = getActivity().getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI,
                    new String[]{"track_code_id"},
                    BaseColumns._ID + " =?", new String[]{String.valueOf(selectedMediaInfo.Id)}, null);

            // If the lookup returns no cursor or no row, the click ends here and the activity is
            // not told.
            if (uniqueIdCursor == null) return;
            if (!uniqueIdCursor.moveToFirst()) {
                uniqueIdCursor.close();
                return;
            }
            selectedMediaInfo.mvUniqueId = uniqueIdCursor.getString(0);
            uniqueIdCursor.close();

            // Only cloud rows whose path holds the SoundCloud remote-track marker take the
            // asynchronous branch. Other cloud rows fall through to the shared hand-off at the end
            // of the method.
            if (selectedMediaInfo.filePath.contains("remote-track://SoundCloud")) {
                // The queue index is set here because the return below skips the shared assignment
                // at the end.
                selectedMediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);

                // The indeterminate dialog stays up until onPostExecute dismisses it.
                final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);

                new AsyncTask<MediaInfo, Void, MediaInfo>() {
                    @Override
                    protected MediaInfo doInBackground(MediaInfo... params) {
                        MediaInfo mediaInfo = params[0];
                        // Runs off the main thread and replaces the remote-track path with the URL
                        // returned for the SoundCloud service.
                        mediaInfo.filePath = MixSession.getDjMixInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, mediaInfo.filePath);
                        return mediaInfo;
                    }

                    @Override
                    protected void onPostExecute(MediaInfo mediaInfo) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        // The fragment may have been detached while the URL was fetched. The
                        // dialog is dismissed first either way, then the result is dropped.
                        if (getActivity() == null) {
                            return;
                        }

                        ((CollectionActivity) getActivity()).onMediaSelected(HistorySongsFragment.this, mediaInfo, null, null);
                    }
                }.execute(selectedMediaInfo);
                // Returning here means the activity hears about this track only once, from
                // onPostExecute.
                return;
            }
        } else if (TextUtils.equals(refTable, "myMixes")) {
            selectedMediaInfo.sourceType = 1;
            //  retrieve "unique id" from the audio media table, looked up by file path
            Cursor uniqueIdCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.AudioColumns._ID},
                    MediaStore.Audio.AudioColumns.DATA + " =?", new String[]{selectedMediaInfo.filePath}, null);

            if (uniqueIdCursor == null) return;
            if (!uniqueIdCursor.moveToFirst()) {
                uniqueIdCursor.close();
                return;
            }
            // Here the unique id is the MediaStore row id read as a string, not a collection
            // column.
            selectedMediaInfo.mvUniqueId = uniqueIdCursor.getString(0);
            uniqueIdCursor.close();
        } else {
            selectedMediaInfo.sourceType = 0;
            //  retrieve "unique id"
            Cursor uniqueIdCursor = getActivity().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                    new String[]{"track_id"},
                    BaseColumns._ID + " =?", new String[]{String.valueOf(selectedMediaInfo.Id)}, null);

            if (uniqueIdCursor == null) return;
            if (!uniqueIdCursor.moveToFirst()) {
                uniqueIdCursor.close();
                return;
            }
            selectedMediaInfo.mvUniqueId = uniqueIdCursor.getString(0);
            uniqueIdCursor.close();
        }
        // Reached by local collection rows, my-mixes rows and non-SoundCloud cloud rows; each gets
        // its queue index from the adapter and goes to the activity.
        selectedMediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);
        ((CollectionActivity) getActivity()).onMediaSelected(HistorySongsFragment.this, selectedMediaInfo, null, null);
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }


    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        // The default URI is the history tracks URI built with 0L.
        return CrossMediaStore.HistoryTracks.getContentUri(0L);
    }
}
