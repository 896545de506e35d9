/*
 * Brings the app's collection table in line with the device's music library in a background task.
 * MediaStore music rows with a positive duration, excluding the 'CrossDJRecords' album, are joined
 * by id with collection rows sorted by track_id. Songs found only in MediaStore are queued for one
 * bulk insert, while rows found only in the collection have their analysis removed and are deleted
 * in one statement. A full sync also re-queues songs present in both. The task then deletes saved
 * mixes whose file is missing on disk.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.CursorIdJoiner;

import java.io.File;
import java.util.ArrayList;

/**
 * Allow to sync phone's content resolver and Cross Dj table AFAP
 * <p>
 * Relies on CursorIdJoiner to perform this task.
 */
public class SongsSynchronizer extends AsyncTask<Void, Void, Void> {

    Context mContext;
    /**
     * The last entry must stay _ID: the copy loops treat every earlier column as a string field,
     * and the final index is stored as track_id.
     */
    private static final String[] columnNames = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.COMPOSER,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media._ID};

    /**
     * Chooses doFullSync over doPartialSync; set it before the task is executed.
     */
    private boolean fullSync = false;

    protected String tracksSelection = MediaStore.Audio.Media.ALBUM + " IS NOT 'CrossDJRecords' AND " + MediaStore.Audio.Media.DURATION + " > 0";

    public SongsSynchronizer(Context context) {
        mContext = context;
    }

    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    /**
     * Count of matching MediaStore songs from the latest run; it is written from the background
     * thread.
     */
    public static int numberOfTracks;

    @Override
    protected Void doInBackground(Void... params) {
        if (mContext == null) {
            return null;
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        ArrayList<ContentValues> valuesToInsert = new ArrayList<>();
        // Collects ids of collection rows to delete as a comma-terminated list, filled by the sync
        // methods.
        StringBuilder selection = new StringBuilder();

        Cursor songsCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columnNames,
                MediaStore.Audio.Media.IS_MUSIC + " = 1 AND " + tracksSelection, null, MediaStore.Audio.Media._ID);

        if (songsCursor == null) {
            return null;
        }
        // Both queries sort by their id column (MediaStore by _ID, the collection by track_id);
        // the join below assumes each cursor is ordered by its id column.
        Cursor crossDjTrackstblCursor = contentResolver.query(CrossMediaStore.Collection.CONTENT_URI, null, null, null, "track_id");
        numberOfTracks = songsCursor.getCount();

        if (fullSync) {
            doFullSync(valuesToInsert, selection, songsCursor, crossDjTrackstblCursor);
        } else {
            doPartialSync(valuesToInsert, selection, songsCursor, crossDjTrackstblCursor);
        }

        crossDjTrackstblCursor.close();
        songsCursor.close();

        // Drops the trailing comma, for example "5,9," becomes "track_id IN (5,9 )", so all stale
        // rows go in one delete.
        if (selection.length() > 0) {
            String fullSelection = "track_id IN (" +
                    selection.substring(0, selection.length() - 1) + " )";
            contentResolver.delete(CrossMediaStore.Collection.CONTENT_URI, fullSelection, null);
        }
        // All new rows are inserted in one bulkInsert call rather than one insert per song.
        if (!valuesToInsert.isEmpty()) {
            ContentValues[] values = new ContentValues[valuesToInsert.size()];
            contentResolver.bulkInsert(CrossMediaStore.Collection.CONTENT_URI, valuesToInsert.toArray(values));
        }

        // Remove mixes whose file no longer exists
        StringBuilder selectionMixes = new StringBuilder();

        Cursor mixesCursor = contentResolver.query(CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, null);

        if (mixesCursor != null) {
            // The cursor's _data column holds a file path; each mix whose file no longer exists
            // adds its _id to the delete list.
            if (mixesCursor.moveToFirst()) {
                int mixDataColumnIndex = mixesCursor.getColumnIndex("_data");
                int mixIdColumnIndex = mixesCursor.getColumnIndex("_id");
                do {
                    //check file existence
                    if (!new File(mixesCursor.getString(mixDataColumnIndex)).exists()) {
                        selectionMixes.append(mixesCursor.getLong(mixIdColumnIndex));
                        selectionMixes.append(",");
                    }
                } while (mixesCursor.moveToNext());
            }
            mixesCursor.close();
            // Same trailing-comma trim as for tracks, giving one delete for all missing mixes.
            if (selectionMixes.length() > 0) {
                String fullSelection = "_id IN (" +
                        selectionMixes.substring(0, selectionMixes.length() - 1) + " )";
                contentResolver.delete(CrossMediaStore.MyMixes.CONTENT_URI, fullSelection, null);
            }
        }
        return null;
    }

    /**
     * Walks the id join. LEFT and BOTH rows are copied from the MediaStore cursor and queued for
     * insert. RIGHT rows have their analysis removed and their track_id added to the delete list.
     */
    protected void doFullSync(ArrayList<ContentValues> valuesToInsert, StringBuilder selection, Cursor songsCursor, Cursor crossDjTrackstblCursor) {
        for (CursorIdJoiner.Result joinerResult : new CursorIdJoiner(songsCursor, crossDjTrackstblCursor,
                new int[]{songsCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID),
                        crossDjTrackstblCursor.getColumnIndexOrThrow("track_id")})) {
            long songIdInMediaStore;
            switch (joinerResult) {
                case LEFT:
                    ContentValues songRow = new ContentValues();
                    //store song infos to DB
                    for (int i = 0; i < columnNames.length - 1; i++) {
                        songRow.put(columnNames[i], songsCursor.getString(i));
                    }
                    songRow.put("track_id", songsCursor.getLong(columnNames.length - 1));
                    valuesToInsert.add(songRow);
                    break;
                case BOTH:
                    ContentValues songRowBoth = new ContentValues();
                    //store song infos to DB
                    for (int i = 0; i < columnNames.length - 1; i++) {
                        songRowBoth.put(columnNames[i], songsCursor.getString(i));
                    }
                    songRowBoth.put("track_id", songsCursor.getLong(columnNames.length - 1));
                    valuesToInsert.add(songRowBoth);
                    break;
                case RIGHT:
                    songIdInMediaStore = crossDjTrackstblCursor.getLong(crossDjTrackstblCursor.getColumnIndexOrThrow("track_id"));
                    MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(songIdInMediaStore));
                    selection.append(songIdInMediaStore);
                    selection.append(",");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Like doFullSync, but rows in both tables are left alone, so only new songs are inserted and
     * only vanished ones deleted.
     */
    protected void doPartialSync(ArrayList<ContentValues> valuesToInsert, StringBuilder selection, Cursor songsCursor, Cursor crossDjTrackstblCursor) {
        for (CursorIdJoiner.Result joinerResult : new CursorIdJoiner(songsCursor, crossDjTrackstblCursor,
                new int[]{songsCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID),
                        crossDjTrackstblCursor.getColumnIndexOrThrow("track_id")})) {
            long songIdInMediaStore;
            switch (joinerResult) {
                case LEFT:
                    ContentValues songRow = new ContentValues();
                    //store song infos to DB
                    for (int i = 0; i < columnNames.length - 1; i++) {
                        songRow.put(columnNames[i], songsCursor.getString(i));
                    }
                    songRow.put("track_id", songsCursor.getLong(columnNames.length - 1));
                    valuesToInsert.add(songRow);
                    break;
                case RIGHT:
                    // A RIGHT step is skipped when the collection cursor is already past its last
                    // row, so no id is read from an invalid position.
                    if (crossDjTrackstblCursor.getPosition() >= crossDjTrackstblCursor.getCount()) {
                        break;
                    }
                    songIdInMediaStore = crossDjTrackstblCursor.getLong(crossDjTrackstblCursor.getColumnIndexOrThrow("track_id"));
                    MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(songIdInMediaStore));
                    selection.append(songIdInMediaStore);
                    selection.append(",");
                    break;
                default:
                    break;
            }
        }
    }

}
