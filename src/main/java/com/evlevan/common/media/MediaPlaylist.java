package com.evlevan.common.media;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.mvlib.R;

/**
 * The generic class to handle playlist, designed to wrap PlaylistManager functions and create a quick entry point.
 */
public class MediaPlaylist {

    protected Context mContext;
    protected Uri mPlaylistUri;
    protected int mNumTracks;
    protected int mNumOnlineTracks;

    public MediaPlaylist(Context context, Uri uri) {
        // The application context is kept so the playlist does not hold on to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mPlaylistUri = uri;
        // Counts are cached at construction; call updateNumTracksFromDB() again after changes,
        // since getCount() and getNumOnlineTracks() do not query the database.
        updateNumTracksFromDB();
    }

    /**
     * Create a new playlist based on its name. If the name is empty or already in use, it'll toast it to the
     * user and return null.
     *
     * @param name String name the new playlist will have.
     * @return The created MediaPlaylist, or null if the playlist could not be created.
     */
    public static MediaPlaylist createPlaylist(Context context, String name, ContentValues values, Uri type) {
        MediaPlaylist playlist = null;
        // Empty or null names are rejected before any database access.
        if(TextUtils.isEmpty(name)) {
            Toast.makeText(context, R.string.cannot_specify_an_empty_name_for_playlist, Toast.LENGTH_LONG).show();
            return null;
        }
        // Names are checked for uniqueness within the given playlist type before creating.
        if (PlaylistManager.getInstance(context).doesPlaylistExist(name, type)) {
            Toast.makeText(context, R.string.playlist_name_already_exists_, Toast.LENGTH_LONG).show();
            return null;
        }
        Uri newUri = PlaylistManager.getInstance(context).createNewPlaylist(values, type);
        // A returned Uri equal to the type Uri itself is treated as a failed insert, the same as
        // null, so no playlist is built on it.
        if(newUri != null && !newUri.equals(type)) {
            playlist = new MediaPlaylist(context, newUri);
        } else {
            // Every failure path shows a toast to the user and ends with null, so callers only
            // need a null check.
            Toast.makeText(context, R.string.there_was_an_issue_during_playlist_creation, Toast.LENGTH_LONG).show();
        }
        return playlist;
    }

    public void updateNumTracksFromDB(){
        mNumTracks = PlaylistManager.getInstance(mContext).getNumTracks(mPlaylistUri);
        // Online tracks are counted as those with source type srcType_Rdio.
        mNumOnlineTracks = PlaylistManager.getInstance(mContext).getNumTracks(mPlaylistUri, MediaInfo.srcType_Rdio);
    }

    public final Uri getPlaylistUri() {
        return mPlaylistUri;
    }

    /**
     * @return Number of tracks into the playlist.
     */
    public int getCount() {
        return mNumTracks;
    }

    /**
     * @return Number of online tracks into the playlist.
     */
    public int getNumOnlineTracks() {
        return mNumOnlineTracks;
    }

    /**
     * Unlike getCount(), this queries the database on every call.
     */
    public int getNumTracksForSource(int sourceType) {
        return PlaylistManager.getInstance(mContext).getNumTracks(mPlaylistUri, sourceType);
    }

    /**
     * Return a MediaInfo representing the element at the given position of the playlist, with lowest position being 0.
     *
     * @param position The position inside the playlist.
     * @return The MediaInfo found at this position.
     */
    MediaInfo getMediaInfo(int position) {
        // Playlist positions are 0-based here but passed 1-based to PlaylistManager, so position 0
        // asks for track 1.
        MediaInfo mediaInfo = PlaylistManager.getInstance(mContext).getTrackFromPlaylist(mPlaylistUri, position + 1);
        return mediaInfo;
    }

    /**
     * Get player track order from a playlist media id.
     *
     * @param playlistMediaId the id of the track to get the player order from.
     *
     * @return the player order of the track in the list.
     */
    public int getPlayerOrderByPlaylistMediaId(long playlistMediaId) {
        return PlaylistManager.getInstance(mContext).getPlayOrderByPlaylistMediaId(mPlaylistUri, playlistMediaId);
    }

    /**
     * Take the required action on the playlist contained in the bundle.
     *
     * @param actionType Action to perform.
     * @param params The Bundle containing all of the needed parameters to handle the action.
     */
    public void callSpecificAction(int actionType, Bundle params) {
        PlaylistManager.getInstance(mContext).callSpecificAction(mPlaylistUri,
                actionType, params);
    }

    /**
     * Move the media from moveFrom to moveTo playlist position within the playlist.
     *
     * @param moveFrom original position.
     * @param moveTo new position.
     */
    public void move(int moveFrom, int moveTo) {
        PlaylistManager.getInstance(mContext).moveWithinPlaylist(mPlaylistUri, moveFrom, moveTo);
    }

    /**
     * Swap the media from position x to position y and vice versa.
     *
     * @param x first position in the playlist.
     * @param y second position in the playlist.
     */
    public void swap(int x, int y) {
        PlaylistManager.getInstance(mContext).swapWithinPlaylist(mPlaylistUri, x, y);
    }

    /**
     * Add the listed media with the various option provided in the addParams.
     *
     * @param addParams Params of the add action.
     */
    public void add(PlaylistManager.AddPlaylistParameter addParams) {
        PlaylistManager.getInstance(mContext).addTo(mPlaylistUri, addParams);
    }

    /**
     * Remove from the current playlist the media with ID playlistMediaId.
     *
     * @param playlistMediaId id of the track to search
     *
     * @return true if the track is removed successfully otherwise false.
     */
    public boolean removeMedia(long playlistMediaId) {
        return PlaylistManager.getInstance(mContext).removeFromPlaylist(playlistMediaId, mPlaylistUri);
    }

    /**
     * Remove from the current playlist the media matching selection and selectionArgs.
     *
     * @param selection String defining the selection filter
     * @param selectionArgs All the variable matching to the string of selection.
     *
     * @return true if the track is removed successfully otherwise false.
     */
    public boolean removeMediaWithSelection(String selection, String[] selectionArgs) {
        return PlaylistManager.getInstance(mContext).removeFromPlaylist(mPlaylistUri, selection, selectionArgs);
    }

    /**
     * Remove from the playlist all media matching the mediaId and the uniqueId in the current playlistUri.
     *
     * @param mediaId Id of the track to remove.
     * @param uniqueId the unique id of that track.
     *
     * @return True if the media was successfully removed otherwise false.
     */
    public boolean removeAllTracksWithMediaId(long mediaId, String uniqueId) {
        return PlaylistManager.getInstance(mContext).removeMediaIdFromPlaylist(mediaId, mPlaylistUri
                ,uniqueId);
    }
}
