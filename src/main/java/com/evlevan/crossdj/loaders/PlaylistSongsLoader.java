/*
 * Loads a playlist's tracks as a MappedCursor. The superclass query returns member rows, kept as
 * ordered pairs of audio id and playlist row id. An IN clause over those audio ids then fetches
 * the matching tracks from the media collection, mapped by audio id. The pair list sets the row
 * order: the collection's order by realOrderBy when orderedByBpm is set, otherwise the playlist's
 * own order minus tracks the collection lacks. A content observer on the playlist uri, renewed on
 * every load and removed on reset, forces reloads.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.cursors.MappedCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class PlaylistSongsLoader extends CursorLoader {
    /**
     * Projection of the collection query; index 0 must be the track id because rows are keyed and
     * filled from column 0.
     */
    private final static String[] columnNames = new String[]{
            "track_id"
            , "_id"
            , "title"
            , "album"
            , "album_id"
            , "artist"
            , "duration"
            , "bpm"
            , "harmonic_key"
            , "_data"
    };

    private String whereClause;
    private String realOrderBy;
    /**
     * Uri that is observed; it is also the one passed to the superclass query.
     */
    Uri uri;
    boolean orderedByBpm = false;
    private ForceLoadContentObserver mObserver;

    public PlaylistSongsLoader(Context context) {
        super(context);

        mObserver = new ForceLoadContentObserver();
    }

    public PlaylistSongsLoader(Context context, Uri uri, String[] stringColumnsProjection
            , String selection, String[] selectionArgs, String sortOrder
            , boolean orderedByBpm, String realOrderBy) {

        // sortOrder orders the member query; realOrderBy is used only for the collection query,
        // and only when orderedByBpm is true.
        super(context, uri, stringColumnsProjection, selection, selectionArgs, sortOrder);
        this.uri = uri;
        this.orderedByBpm = orderedByBpm;
        this.realOrderBy = realOrderBy;
        mObserver = new ForceLoadContentObserver();
    }

    @Override
    protected void onReset() {
        super.onReset();

        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public Cursor loadInBackground() {

        Cursor cursor;
        try {
            cursor = super.loadInBackground();
        } catch (Throwable throwable) {
            // Any failure of the member query yields null.
            return null;
        }
        // Registered on every load after dropping any earlier registration of the same observer
        // instance. It is unregistered on reset.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getContext().getContentResolver().registerContentObserver(uri, false, mObserver);

        MappedCursor mappedCursor = new MappedCursor(columnNames);

        StringBuilder usedInIdsForWhereClause = new StringBuilder();

        if (cursor == null) {
            return cursor;
        }
        ArrayList<Long[]> oldIdsOrder = new ArrayList<>(cursor.getCount());
        ArrayList<Long[]> newIdsOrdered = new ArrayList<>(cursor.getCount());
        List<Long> audioIdsInOldOrder = new ArrayList<>(cursor.getCount());


        int audioIndex = cursor.getColumnIndexOrThrow("audio_id");
        int playlistIdIndex = cursor.getColumnIndexOrThrow("_id");

        if (cursor.moveToFirst()) {
            do {
                long audioId = cursor.getLong(audioIndex);
                long playlistId = cursor.getLong(playlistIdIndex);

                // Pairs are kept in playlist order; a track listed twice appears twice.
                oldIdsOrder.add(new Long[]{audioId, playlistId});
                audioIdsInOldOrder.add(audioId);

                usedInIdsForWhereClause.append(audioId);
                usedInIdsForWhereClause.append(",");
            } while (cursor.moveToNext());
        } else {
            return cursor;
        }

        cursor.close();

        // Drops the trailing comma, e.g. "4,8," becomes "4,8".
        usedInIdsForWhereClause = usedInIdsForWhereClause
                .deleteCharAt(usedInIdsForWhereClause.lastIndexOf(","));

        whereClause = "track_id IN (" + usedInIdsForWhereClause + " )";

        cursor = getContext().getContentResolver().
                query(CrossMediaStore.Collection.CONTENT_URI
                        , columnNames
                        , whereClause
                        , null
                        , (orderedByBpm) ? realOrderBy : null);

        int columnsCount = columnNames.length;
        // One row per audio id, so repeated playlist entries share a row.
        Map<Long, String[]> valuesByAudioId = new HashMap<>(cursor.getCount());
        if (orderedByBpm) {
            if (cursor.moveToFirst()) {
                do {
                    long audioId = cursor.getLong(0);

                    String[] row = new String[columnsCount];
                    row[0] = audioId + "";
                    for (int i = 1; i < columnsCount; i++) {
                        row[i] = cursor.getString(i);
                    }
                    valuesByAudioId.put(audioId, row);

                    // Every playlist entry of this audio id is copied, whether or not the
                    // duplicates are contiguous in the playlist.
                    int firstIndexOf = audioIdsInOldOrder.indexOf(audioId);
                    int lastIndexOf = audioIdsInOldOrder.lastIndexOf(audioId);
                    // Example: playlist audio ids 7, 3, 7 with a collection order of 3 then 7 give
                    // the pair for 3 first, then both 7 entries in their playlist order.
                    for (int i = firstIndexOf; i <= lastIndexOf; i++) {
                        // Comparing the boxed element with a long unboxes it, so values are
                        // compared.
                        if (audioIdsInOldOrder.get(i) == audioId) {
                            newIdsOrdered.add(oldIdsOrder.get(i));
                        }
                    }
                } while (cursor.moveToNext());
            }

            mappedCursor.setInfoTracks(valuesByAudioId);
            mappedCursor.setIdsOrdered(newIdsOrdered);
        } else {
            if (cursor.moveToFirst()) {
                List<Long> newAudioIdsOrder = new Vector<>(cursor.getCount());
                do {
                    long audioId = cursor.getLong(0);
                    newAudioIdsOrder.add(audioId);

                    String[] row = new String[columnsCount];
                    row[0] = audioId + "";
                    for (int i = 1; i < columnsCount; i++) {
                        row[i] = cursor.getString(i);
                    }
                    valuesByAudioId.put(audioId, row);

                } while (cursor.moveToNext());

                Iterator<Long[]> iterator = oldIdsOrder.iterator();
                while (iterator.hasNext()) {
                    Long[] ids = iterator.next();
                    long audioId = ids[0];
                    // Playlist entries whose track the collection did not return are removed; the
                    // rest keep playlist order.
                    if (!newAudioIdsOrder.contains(audioId)) {
                        iterator.remove();
                    }
                }
            } else {
                // No tracks found means an empty ordering.
                oldIdsOrder.clear();
            }

            mappedCursor.setInfoTracks(valuesByAudioId);
            mappedCursor.setIdsOrdered(oldIdsOrder);
        }
        cursor.close();


        return mappedCursor;
    }

    public String getFinalWhereClause() {
        return whereClause;
    }
}
