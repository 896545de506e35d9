/*
 * Lists the songs of one genre, with mContentUri as the genre URI, through a GenreSongsLoader
 * sorted by the chosen column and direction. After each load it keeps the loader's final where
 * clause. When the sort index is 3 or 5, computeAutomixQueryInfo switches to the app's collection
 * store, filtered by that clause; otherwise it uses the genre URI. getCurrentPlaylistParameter
 * turns the result into a GENRE parameter when the URI lies under the genre content URI, and a
 * LOCAL_QUERY parameter otherwise.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.loaders.GenreSongsLoader;

public class GenreSongsFragment extends SongsFragment {

    /**
     * Where clause from the latest finished load; null until the first load completes.
     */
    private String mTrackSelectionStr;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        GenreSongsLoader genreLoader;

        // Defaults to the title column unless a valid sort index picks another column.
        String sortOrder = MediaStore.Audio.Media.TITLE
                + (mAscendantOrder ? " ASC " : " DESC ");

        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            sortOrder = mSortColumns[mSortColumnIndex].columnDBName
                    + (mAscendantOrder ? " ASC " : " DESC ");
        }

        genreLoader = new GenreSongsLoader(
                getActivity(), /* context */
                mContentUri, /* Uri */
                null,  /* Projection (String[]) */
                null,  /* Selection (String) */
                null,  /* Selection args (String)*/
                sortOrder /* Sort Order (String)*/
        );

        return genreLoader;
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo result = new LocalQueryMediaInfo();
        result.contentMediaUri = mContentUri;
        result.columnNames = new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // The cast assumes the finished loader is the GenreSongsLoader created above.
        mTrackSelectionStr = ((GenreSongsLoader) loader).getFinalWhereClause();
    }

    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo result = new LocalQueryMediaInfo();
        // The collection store branch depends on onLoadFinished having stored the selection first;
        // before that, the selection is null.
        if (mSortColumnIndex == 3 || mSortColumnIndex == 5) {
            result.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
            result.selectionAndFilterStr = mTrackSelectionStr;
        } else {
            result.contentMediaUri = mContentUri;
        }
        computeColumnSortToLocalQuery(result);
        return result;
    }

    @Override
    protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {

        LocalQueryMediaInfo info = computeAutomixQueryInfo();

        PlaylistManager.AddPlaylistParameter param = new PlaylistManager.AddPlaylistParameter();
        // A plain substring test against the genre content URI string decides between a GENRE and
        // a LOCAL_QUERY parameter.
        if (info.contentMediaUri.toString().contains(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString())) {
            param.path = info.contentMediaUri.toString();
            param.addType = PlaylistManager.AddTypes.GENRE;
            param.optionalOrder = info.sortOrder;
        } else {
            param.addType = PlaylistManager.AddTypes.LOCAL_QUERY;
            param.localQueryMediaInfo = info;
        }

        return param;
    }

}
