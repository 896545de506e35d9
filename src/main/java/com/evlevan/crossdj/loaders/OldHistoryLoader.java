/*
 * Builds a cursor of played tracks from a set of track ids. It queries the media collection once
 * per id and copies the first matching row into a MatrixCursor. Rows follow the set's iteration
 * order, and ids with no match are skipped.
 */
package com.evlevan.crossdj.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;

import java.util.Set;

public class OldHistoryLoader extends CursorLoader {
    private String[] trackPlayed;

    public OldHistoryLoader(Context context) {
        super(context);
    }

    public OldHistoryLoader(Context context, Set<String> trackPlayeds) {
        super(context);
        // Without this constructor trackPlayed stays null and loading returns null.
        trackPlayed = trackPlayeds.toArray(new String[trackPlayeds.size()]);
    }

    @Override
    public Cursor loadInBackground() {
        if (trackPlayed == null)
            return null;
        String [] columnNames = new String[]{
                "_id",
                "track_id",
                "title",
                "artist",
                "album_id",
                "album",
                "duration",
                "_data"
        };
        // The projection is recorded on the loader and also used for each query and for the
        // result.
        setProjection(columnNames);
        ContentResolver cr = getContext().getContentResolver();
        MatrixCursor mtxCTrackPlayedList = new MatrixCursor(columnNames);
        Cursor cursor;
        // The id is bound through selection arguments, one track id per query.
        String selectionTrackPlayed = "track_id = ?";
        for (int i = 0; i < trackPlayed.length; i++) {
            String trackId = trackPlayed[i];
            cursor = cr.query(CrossMediaStore.Collection.CONTENT_URI,
                    columnNames,
                    selectionTrackPlayed, new String[]{trackId}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) { // 0 or 1

                    String[] row = new String[columnNames.length];
                    for (int j = 0; j < columnNames.length; j++) {
                        // Every column is copied as a string, whatever its stored type.
                        row[j] = cursor.getString(j);
                    }
                    mtxCTrackPlayedList.addRow(row); // on ajoute au curseur tempon_history final
                }
                cursor.close();
            }
        }

        return mtxCTrackPlayedList;
    }
}
