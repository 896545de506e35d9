/*
 * Narrows the genre list to genres that have at least one member and a non-empty name. Each row of
 * the base query triggers a count(*) query on that genre's members. Rows that pass are copied as
 * strings into a MatrixCursor with the same projection, which replaces the closed source cursor.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

public class GenresLoader extends CursorLoader {

    public GenresLoader(Context context) {
        super(context);
    }

    public GenresLoader(Context context, Uri uri, String[] projection, String selection
            , String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        if (cursor == null)
            return cursor;

        MatrixCursor matrixCursor = new MatrixCursor(getProjection());

        String[] selectColumns = new String[]{
                "count(*)"
        };
        String[] rowValues = new String[getProjection().length];

        while (cursor.moveToNext()) {
            // Column 0 of the projection is passed as the genre id, so the projection must put
            // that id first.
            Cursor count = getContext().getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", cursor.getLong(0)), selectColumns, null, null, null);
            // A genre whose count query fails or returns no row is left out.
            if (count == null) {
                continue;
            }
            if (!count.moveToFirst()) {
                count.close();
                continue;
            }
            int num = count.getInt(0);
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.GenresColumns.NAME));

            if (num > 0) {
                if (name != null && name.length() > 0) {
                    // rowValues is refilled for every kept row, each value read as a string.
                    for (int i = 0; i < rowValues.length; i++) {
                        rowValues[i] = cursor.getString(i);
                    }
                    matrixCursor.addRow(rowValues);
                }
            }
            count.close();
        }

        cursor.close();

        return matrixCursor;
    }
}
