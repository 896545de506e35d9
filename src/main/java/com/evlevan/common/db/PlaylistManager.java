package com.evlevan.common.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Access to playlists through their content URIs: the automix queue of the app's provider and the
 * media store's playlists (Members URIs). A subclass, created by the factory set with
 * {@link #setFactory(PlaylistManagerFactory)}, says how rows are read and how tracks are added.
 * Positions given to the methods below are 0-based; play orders stored in the rows are 1-based.
 */
public abstract class PlaylistManager {

    public interface PlaylistManagerFactory {
        PlaylistManager create(Context context);
    }

    /**
     * Called with the queue position of the media, the transition chosen and its length in beats.
     */
    public interface TransitionMixCallback {
        void onTransitionComputed(int id, int transitionId, int length);
    }

    public enum AddTypes {
        ALL, ALBUM, ARTIST, GENRE, LOCAL_FOLDER, LOCAL_QUERY, MEDIA, MY_MIXES, PLAYLIST, RECORDS, REMOTE_MEDIA
    }

    /**
     * What to add to a playlist: the source kind, its id or path, an optional sort order and the
     * position to insert at (-1 appends).
     */
    public static class AddPlaylistParameter implements Parcelable {
        public AddTypes addType;
        public long id = -1;
        public String path;
        public String optionalOrder;
        public int positionOffset = -1;
        public LocalQueryMediaInfo localQueryMediaInfo;
        public boolean isRandomlyAdded = false;
        public boolean shouldNotifyUserAboutInsert = true;

        public AddPlaylistParameter() {
        }

        protected AddPlaylistParameter(Parcel in) {
            String type = in.readString();
            addType = type != null ? AddTypes.valueOf(type) : null;
            id = in.readLong();
            path = in.readString();
            optionalOrder = in.readString();
            positionOffset = in.readInt();
            localQueryMediaInfo = in.readParcelable(LocalQueryMediaInfo.class.getClassLoader());
            isRandomlyAdded = in.readByte() != 0;
            shouldNotifyUserAboutInsert = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(addType != null ? addType.name() : null);
            dest.writeLong(id);
            dest.writeString(path);
            dest.writeString(optionalOrder);
            dest.writeInt(positionOffset);
            dest.writeParcelable(localQueryMediaInfo, flags);
            dest.writeByte((byte) (isRandomlyAdded ? 1 : 0));
            dest.writeByte((byte) (shouldNotifyUserAboutInsert ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<AddPlaylistParameter> CREATOR = new Creator<AddPlaylistParameter>() {
            @Override
            public AddPlaylistParameter createFromParcel(Parcel in) {
                return new AddPlaylistParameter(in);
            }

            @Override
            public AddPlaylistParameter[] newArray(int size) {
                return new AddPlaylistParameter[size];
            }
        };
    }

    // Column names, which a subclass may replace for its own tables.
    protected static String COLUMN_PLAY_ORDER = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
    protected static String COLUMN_SOURCE_TYPE;
    protected static String[] MEDIA_INFO_COLUMNS;
    protected static String COLUMN_PLAYLIST_NAME = MediaStore.Audio.Playlists.NAME;

    private static PlaylistManagerFactory sFactory;
    private static PlaylistManager sInstance;

    protected final Context mContext;

    protected PlaylistManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void setFactory(PlaylistManagerFactory factory) {
        sFactory = factory;
    }

    /**
     * The instance is made once, by the factory set before this first call.
     */
    public static synchronized PlaylistManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = sFactory.create(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @param playlistPosition 1-based position in the playlist.
     */
    public abstract MediaInfo getTrackFromPlaylist(@NonNull Uri playlistUri, int playlistPosition);

    protected abstract MediaInfo getMediaInfoFromCursor(@NonNull Uri playlist, @NonNull Cursor cursor);

    public abstract boolean addTo(Uri targetPlaylist, AddPlaylistParameter parameter);

    public abstract int getNumTracks(Uri playlistUri);

    public abstract int getNumTracks(Uri playlistUri, int playlistType);

    /**
     * @return the 1-based play order of the row with this id, or -1.
     */
    public abstract int getPlayOrderByPlaylistMediaId(@NonNull Uri playlist, long mediaId);

    protected String getColumnPlayOrder(Uri playlistUri) {
        return COLUMN_PLAY_ORDER;
    }

    public void addSetOfTracks(Uri playlist, Set<Long> setOfTrackIdToAdd) {
        for (Long trackId : setOfTrackIdToAdd) {
            AddPlaylistParameter parameter = new AddPlaylistParameter();
            parameter.addType = AddTypes.MEDIA;
            parameter.id = trackId;
            addTo(playlist, parameter);
        }
    }

    public void addSuggestedTracks(Uri playlist, int numberMaxOfSuggestions) {
        // The app keeps no source of suggestions, so nothing is added.
    }

    public void callSpecificAction(Uri playlist, int actionType, Bundle params) {
        // No specific action is defined for the playlists of this app.
    }

    public Uri createNewPlaylist(ContentValues values, Uri playlistsUri) {
        return mContext.getContentResolver().insert(playlistsUri, values);
    }

    public boolean doesPlaylistExist(String name, Uri playlistsUri) {
        Cursor cursor = mContext.getContentResolver().query(playlistsUri, new String[]{BaseColumns._ID},
                COLUMN_PLAYLIST_NAME + "=?", new String[]{name}, null);
        if (cursor == null)
            return false;
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Moves the entry at moveFrom to moveTo (0-based), the entries between shifting by one: the
     * provider's "playlist/&lt;from&gt;?move=true" update, as the media store's playlists take it.
     */
    public void moveWithinPlaylist(Uri playlist, int moveFrom, int moveTo) {
        Uri moveUri = playlist.buildUpon().appendPath(String.valueOf(moveFrom))
                .appendQueryParameter("move", "true").build();
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAY_ORDER, moveTo);
        mContext.getContentResolver().update(moveUri, values, null, null);
    }

    public void swapWithinPlaylist(Uri playlist, int x, int y) {
        if (x == y)
            return;
        int first = Math.min(x, y), second = Math.max(x, y);
        moveWithinPlaylist(playlist, first, second);
        // The entry that was at second now sits one above it.
        moveWithinPlaylist(playlist, second - 1, first);
    }

    public void removeAll(Uri playlist) {
        mContext.getContentResolver().delete(playlist, null, null);
    }

    public boolean removeFromPlaylist(long playlistMediaId, Uri playlist) {
        return mContext.getContentResolver().delete(ContentUris.withAppendedId(playlist, playlistMediaId), null, null) > 0;
    }

    public boolean removeFromPlaylist(Uri playlist, String selection, String[] selectionArgs) {
        return mContext.getContentResolver().delete(playlist, selection, selectionArgs) > 0;
    }

    public boolean removeFromPlaylistAtPosition(int position, Uri playlist) {
        List<Long> ids = getPlaylistIds(playlist);
        if (position < 0 || position >= ids.size())
            return false;
        return removeFromPlaylist(ids.get(position), playlist);
    }

    /**
     * Removes the rows that read as this media: same id and same unique id.
     */
    public boolean removeMediaIdFromPlaylist(long mediaId, Uri playlist, String uniqueId) {
        Cursor cursor = mContext.getContentResolver().query(playlist, MEDIA_INFO_COLUMNS, null, null, getColumnPlayOrder(playlist));
        if (cursor == null)
            return false;
        List<Long> toRemove = new ArrayList<>();
        while (cursor.moveToNext()) {
            MediaInfo mediaInfo = getMediaInfoFromCursor(playlist, cursor);
            if (mediaInfo != null && mediaInfo.Id == mediaId && TextUtils.equals(mediaInfo.mvUniqueId, uniqueId))
                toRemove.add(mediaInfo.Id);
        }
        cursor.close();
        boolean removed = false;
        for (long id : toRemove) {
            removed |= removeFromPlaylist(id, playlist);
        }
        return removed;
    }

    // The playlists of this app store no transition data (the automix queue holds play_order,
    // ref_id and ref_table only), so the transition setters below have nothing to write.
    public void updateMixInPosAtPosition(Uri playlist, int position, double posBeat) {
    }

    public void updateMixOutPosAtPosition(Uri playlist, int position, double posBeat) {
    }

    public void updateTransitionIndexAtPosition(Uri playlist, int position, int transitionIndex) {
    }

    public void updateTransitionLengthAtPosition(Uri playlist, int position, int transitionLength) {
    }

    public void applyMixLengthAndTransitionNearMediaId(Uri playlist, long mediaId, double mixPositionInPreviousNearMediaId,
                                                       double mixPositionInNextNearMediaId, float transitionLengthBeat,
                                                       TransitionMixCallback transitionMixCallback) {
    }

    /**
     * Shuffles the queue's entries when shuffelize is set.
     *
     * @return the new 0-based position of the entry that was at currentIndex, or -1 when nothing
     * was reordered or there is no such entry.
     */
    public int setRandomOrderAndGiveNewIndex(boolean shuffelize, int currentIndex) {
        if (!shuffelize)
            return -1;
        Uri queue = MediaQueue.MEDIA_QUEUE_URI;
        List<Long> ids = getPlaylistIds(queue);
        Long currentId = currentIndex >= 0 && currentIndex < ids.size() ? ids.get(currentIndex) : null;
        List<Long> shuffled = new ArrayList<>(ids);
        Collections.shuffle(shuffled);
        // Each entry is moved into its new place in turn, the ones after it shifting down.
        for (int i = 0; i < shuffled.size(); i++) {
            int from = ids.indexOf(shuffled.get(i));
            if (from != i) {
                moveWithinPlaylist(queue, from, i);
                ids.add(i, ids.remove(from));
            }
        }
        return currentId != null ? ids.indexOf(currentId) : -1;
    }

    /**
     * The row ids of the playlist in play order.
     */
    private List<Long> getPlaylistIds(Uri playlist) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(playlist, new String[]{BaseColumns._ID}, null, null, getColumnPlayOrder(playlist));
        if (cursor == null)
            return ids;
        int idColumn = cursor.getColumnIndex(BaseColumns._ID);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(idColumn));
        }
        cursor.close();
        return ids;
    }
}
