/*
 * Runs a CursorLoader query and also records the sort column's value from every row, in row order,
 * for section indexing.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import java.util.ArrayList;

public class IndexedCursorLoader extends CursorLoader {

    /**
     * Package-visible so a subclass can rebuild it for a different cursor.
     */
    ArrayList<String> sortedSections;
    String sortColumnName;

    public IndexedCursorLoader(Context context) {
        super(context);
    }

    public IndexedCursorLoader(Context context, Uri uri, String[] projection
            , String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        if (sortOrder != null) {
            // Takes the first space-separated word, e.g. "artist ASC" gives "artist"; without an
            // order "_id" is used.
            sortColumnName =  sortOrder.split(" ")[0];
        } else {
            sortColumnName = "_id";
        }
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(sortColumnName);

            sortedSections = new ArrayList<>(cursor.getCount());
            do {
                sortedSections.add(cursor.getString(columnIndex));
            } while (cursor.moveToNext());

        } else {
            sortedSections = null;
        }

        // The cursor comes back positioned past its last row, so readers must move it before
        // reading.
        return cursor;
    }

    /**
     * Null unless the latest load returned a non-empty cursor.
     */
    public ArrayList<String> getRows() {
        return sortedSections;
    }
}
