/*
 * Reads tracks out of content-provider playlists and turns automix queue rows into MediaInfo. Each
 * row's source type is set from its ref_table, and cloud entries get a remote stream URL as their
 * file path. The static block sets the base class's column names when the class is initialised,
 * and getInstance installs this class's factory before asking the base class for its instance.
 * Adding tracks is delegated to a provider call rather than direct inserts.
 */
package com.evlevan.crossdj.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dj.mixer.providers.CrossContentProvider;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;

public class CrossPlaylistManager extends PlaylistManager {
    protected CrossPlaylistManager(Context context) {
        super(context);
    }

    @Override
    public MediaInfo getTrackFromPlaylist(@NonNull Uri playlistUri, int playlistPosition) {
        MediaInfo mediaInfo = null;
        final String selectionOrderStr = getColumnPlayOrder(playlistUri);
        // MEDIA_INFO_COLUMNS is null, so every column is requested, sorted by the order string
        // from getColumnPlayOrder.
        final Cursor cursor = mContext.getContentResolver().query(playlistUri, MEDIA_INFO_COLUMNS, null, null, selectionOrderStr);

        if (cursor == null) return mediaInfo;


        // Positions are 1-based: position 1 reads row 0, and a position past the end leaves the
        // result null.
        if (cursor.moveToPosition(playlistPosition - 1)) {
            mediaInfo = getMediaInfoFromCursor(playlistUri, cursor);
        }

        cursor.close();
        return mediaInfo;
    }

    @Override
    protected MediaInfo getMediaInfoFromCursor(@NonNull Uri playlist, @NonNull Cursor cursor) {
        MediaInfo mediaInfo = null;
        final String playlistUriStr = playlist.toString();

        // Only automix queue URIs are mapped; for any other playlist the method returns null.
        if (playlistUriStr.contains(CrossMediaStore.AutomixQueue.CONTENT_URI.toString())) {
            mediaInfo = new MediaInfo();
            mediaInfo.title = cursor.getString(cursor.getColumnIndex("title"));
            mediaInfo.durationMs = cursor.getLong(cursor.getColumnIndex("duration"));
            mediaInfo.artworkPath = cursor.getString(cursor.getColumnIndex("cover"));
            mediaInfo.filePath = cursor.getString(cursor.getColumnIndex("_data"));
            mediaInfo.Id = cursor.getLong(cursor.getColumnIndex("_id"));

            mediaInfo.mvUniqueId = cursor.getString(cursor.getColumnIndex("track_id"));

            String refTable = cursor.getString(cursor.getColumnIndex("ref_table"));

            // These numbers line up with CrossCollectionController's source types: 1 selects the
            // local collection table, and 3 selects the cloud table, whose file path is replaced
            // by a URL from the remote media service.
            if (TextUtils.equals("myMixes", refTable)) {
                mediaInfo.sourceType = 1;
            } else if (TextUtils.equals("collectionCloud", refTable)) {
                mediaInfo.sourceType = 3;
                mediaInfo.filePath = MixSession.getInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, mediaInfo.filePath);
            } else {
                mediaInfo.sourceType = 0;
            }

        }

        return mediaInfo;
    }

    @Override
    public boolean addTo(Uri targetPlaylist, AddPlaylistParameter parameter) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("AddPlaylistParameter", parameter);
        // Success means the provider returned a non-null Bundle; the parameter travels inside it
        // under the "AddPlaylistParameter" key.
        return mContext.getContentResolver().call(targetPlaylist, CrossContentProvider.INSERT_AUTOMIX_TRACKS_METHOD, null, bundle) != null;
    }

    @Override
    public int getNumTracks(Uri playlistUri) {
        return 0;
    }

    @Override
    public int getNumTracks(Uri playlistUri, int playlistType) {
        return 0;
    }

    public static CrossPlaylistManager getInstance(Context context) {
        // The factory is installed before the lookup so that the instance returned can be cast to
        // this class.
        PlaylistManager.setFactory(new CrossPlaylistManagerFactory());
        return (CrossPlaylistManager) PlaylistManager.getInstance(context);
    }

    public static class CrossPlaylistManagerFactory implements PlaylistManagerFactory {
        @Override
        public PlaylistManager create(Context context) {
            return new CrossPlaylistManager(context);
        }
    }

    static {
        COLUMN_PLAY_ORDER = "play_order";
        COLUMN_SOURCE_TYPE = "none";
        MEDIA_INFO_COLUMNS = null;
        COLUMN_PLAYLIST_NAME = "name";
    }

    @Override
    public int getPlayOrderByPlaylistMediaId(@NonNull Uri playlist, long mediaId) {
        // Adds simple_query=true to the URI before querying for the row whose _id equals mediaId;
        // -1 is returned when the query gives no cursor or no matching row.
        Uri playlistSimpleUri = playlist.buildUpon().appendQueryParameter("simple_query", "true").build();
        Cursor cursor = mContext.getContentResolver().query(playlistSimpleUri, new String[]{COLUMN_PLAY_ORDER}, "_id=?", new String[]{String.valueOf(mediaId)}, null);

        if (cursor == null)
            return -1;

        int playOrder = -1;
        if (cursor.moveToFirst()) {
            playOrder = cursor.getInt(0);
        }

        cursor.close();

        return playOrder;
    }

}
