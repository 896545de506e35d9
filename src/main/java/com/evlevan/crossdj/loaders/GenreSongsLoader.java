/*
 * Loads the tracks of one genre in two steps. The superclass query fetches the genre's member rows
 * unsorted, and their audio ids become an IN clause. A second query against the media collection
 * then returns those tracks sorted by the caller's order, with section values rebuilt from the
 * sorted rows.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.crossdj.CrossMediaStore;

import java.util.ArrayList;

public class GenreSongsLoader extends IndexedCursorLoader {

    String whereClause = null;

    String realOrderBy = null;

    public GenreSongsLoader(Context context) {
        super(context);
    }

    public GenreSongsLoader(Context context, Uri uri, String[] projection
            , String selection, String[] selectionArgs, String sortOrder) {
        // The sort order is withheld from the member query and kept for the collection query,
        // where it orders the result.
        super(context, uri, projection, selection, selectionArgs, null);
        realOrderBy = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();

        int audioIndex = cursor.getColumnIndexOrThrow("audio_id");

        StringBuilder usedInIdsForWhereClause = new StringBuilder();
        if (cursor.moveToFirst()) {
            do {
                usedInIdsForWhereClause.append(cursor.getLong(audioIndex));
                usedInIdsForWhereClause.append(",");
            } while (cursor.moveToNext());
        } else {
            // An empty member cursor is returned open and unchanged.
            return cursor;
        }

        cursor.close();

        // Drops the trailing comma, e.g. ids 5 and 9 give "5,9," then "5,9", and the clause
        // becomes "track_id IN (5,9 )".
        usedInIdsForWhereClause = usedInIdsForWhereClause
                .deleteCharAt(usedInIdsForWhereClause.lastIndexOf(","));

        whereClause = "track_id IN (" + usedInIdsForWhereClause + " )";

        Cursor sortedCursor = getContext().getContentResolver().
                query(CrossMediaStore.Collection.CONTENT_URI
                        , null
                        , whereClause
                        , null
                        , realOrderBy);

        // The sections follow the returned, sorted rows, not the genre's member rows.
        sortedSections = null;
        if (sortedCursor != null && sortedCursor.moveToFirst()) {
            // Uses the first space-separated word of the order, e.g. "title ASC" gives "title";
            // that column must be in the result or this throws.
            int columnIndex = sortedCursor.getColumnIndexOrThrow(realOrderBy != null ? realOrderBy.split(" ")[0] : "_id");
            sortedSections = new ArrayList<>(sortedCursor.getCount());
            do {
                sortedSections.add(sortedCursor.getString(columnIndex));
            } while (sortedCursor.moveToNext());
        }
        return sortedCursor;
    }

    /**
     * Null until a load has found at least one member.
     */
    public String getFinalWhereClause() {
        return whereClause;
    }
}
