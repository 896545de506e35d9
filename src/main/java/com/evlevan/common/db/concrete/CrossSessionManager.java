package com.evlevan.common.db.concrete;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CrossSessionManager extends SessionManager {

    protected CrossSessionManager(Context context) {
        super(context);
    }

    /**
     * Maps a media source type (0, 1 or 2) to the uri segment that tracks are stored under; any
     * other value throws.
     */
    Uri getUriFromSourceType(int sourceType) {
        switch (sourceType) {
            case 0:
                return Uri.parse("Local");
            case 1:
                return Uri.parse("MyMix");
            case 2:
                return Uri.parse("Remote");
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
    }

    public interface FakeMyMixColumns {
        String TITLE = null;
        String DATA = null;
        String DESC = null;
        String DURATION = null;
    }


    public static class FakeCrossStore {

        public static Uri myMixUri;
        public static Uri historyUri;

        public static Uri getContentUriHistoryTracks(long historyId, Uri sourceTypeUri) {
            return Uri.parse("Uri");
        }

        public static Uri getContentUriHistoryTracks(long historyId) {
            return Uri.parse("Uri");
        }

    }

    public interface FakeColumns {
        String HISTORY_ID = null;
        String HISTORY_FAKE_RECORD_ID = "record_id";
        String _ID = null;
        String REF_ID = "ref_id";
        String START_TIME = "start";
        String CREATION_TIME = "creation";
        String NAME = "name";
        String END_TIME = " end ";
        int TITLE_COL = 0;
        int ARTIST_COL = 0;
        int START_TIME_COL = 0;

    }

    /**
     * Method to launch the upload for recorded mixes, this method assumes that the recordIds is valid and that the fields aren't type mismatch
     *
     * @param service the clear service to upload
     * @param recordId the elected RecordId
     * @param userName the userName of the user for the service
     * @param password the password to use for the authentification
     * @param title the title of the upload
     * @param description the description of the track
     * @param terms the term to tag the upload
     */
    @Override
    public void preparedUpload(DjMixRemoteMedia.RemoteServices service, long recordId, String userName, String password, String title, String description,
                               String terms) {
        MixSession.getInstance().remoteMedia().createUploadDetails(service, title, userName, password, description, terms);
        long historyId = retrieveHistoryIdWithRecordId(recordId);
        if (historyId < 0) {
            Log.w("Upload Mix", "Cannot retrieve linked history");
        } else {
            //add each track of the linked history to the upload
            Uri mixTracksUri = FakeCrossStore.getContentUriHistoryTracks(historyId);
            // Tracks are added in the order the provider returns them.
            Cursor cursor = mContext.getContentResolver().query(mixTracksUri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String title_xtra = cursor.getString(FakeColumns.TITLE_COL);
                    String artist_xtra = cursor.getString(FakeColumns.ARTIST_COL);
                    long startTime_xtra = cursor.getLong(FakeColumns.START_TIME_COL);
                    MixSession.getInstance().remoteMedia().addTrackEntry(title_xtra, artist_xtra, startTime_xtra);
                }
                cursor.close();
            }
        }
    }

    /**
     * Method in charge of creating the new Session
     *
     * @param isRecording the flag to indicate if we can already retrieve an associated recordId
     * @param name the name of the session to create
     * @return the sessionId or -1 if the session hasn't been successfully created
     */
    @Override
    protected long startNewSessionInternal(boolean isRecording, String name) {
        //provide the information to the content provider in order to access it via the appropriate Uri
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        Date currentTime = new Date();
        values.put(FakeColumns.CREATION_TIME, currentTime.getTime());
        if (name == null) {
            // "HH" is the 24-hour clock, so 14:05 formats as 14:05.
            String date = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.US).format(currentTime);
            values.put(FakeColumns.NAME, "DJ Session ( " + date + " )");
        } else {
            values.put(FakeColumns.NAME, name);
        }
        Uri uri = resolver.insert(FakeCrossStore.historyUri, values);
        if (uri != null) {
            // the last segment is the row id of the new session
            try {
                // The provider's last path segment is taken as the row id; a segment that is not
                // numeric falls through to -1.
                return Long.parseLong(uri.getLastPathSegment());
            } catch (NumberFormatException e) {
                e.printStackTrace();

            }
        }
        return -1; //if not valid

    }

    @Override
    public void startRecordingSession() {
        //first off all
        finishSession();
        //then open a new one
        //the recordId is not created yet at this point, it is linked when the recording is finished
        if (!startNewSession(true)) {
            return;
        }
        //then for each mediaInfo that is playing update the history
        for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
            // Re-inserts the tracks that are still playing into the new session, at a relative
            // offset close to zero.
            if (super.mediaInfoSessionWrappers[i].isPlaying) {
                updateHistorySessionWithNewTrack(i);
            }
        }
    }

    @Override
    public void finishRecordingSession(final File fileToInsert) {
        // The id is captured before finishSession resets historySessionId to -1.
        final long historyId = super.historySessionId;
        finishSession();
        // The tracklist is built after finishSession has closed every open track.
        final String finalTracklist = historyId >= 0 ? processTrackList(historyId) : null;
        MediaScannerConnection.scanFile(
                mContext,
                new String[]{fileToInsert.getPath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, final Uri uri) {
                        // A null uri means the scanner did not index the file, so no mix row is
                        // created.
                        if (uri != null) {
                            Cursor cursor = mContext.getContentResolver().query(uri,
                                    new String[]{"title",
                                            "duration"},
                                    null, null, null);
                            if (cursor != null) {
                                if (!cursor.moveToFirst()) {
                                    cursor.close();
                                    return;
                                }
                                String title = cursor.getString(0);
                                final String duration = cursor.getString(1);
                                cursor.close();

                                final ContentValues newValues = new ContentValues();
                                newValues.put(FakeMyMixColumns.TITLE, title);
                                newValues.put(FakeMyMixColumns.DURATION, duration);

                                newValues.put(FakeMyMixColumns.DATA, fileToInsert.getPath());
                                if (finalTracklist != null) {
                                    newValues.put(FakeMyMixColumns.DESC, finalTracklist);
                                }
                                //the database work is posted to the main thread
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //then insert in DataBase
                                        ContentResolver resolver = mContext.getContentResolver();
                                        Uri insertUri = resolver.insert(FakeCrossStore.myMixUri, newValues);
                                        long recordIdInserted = -1;
                                        // An insert that returns the base uri, or null, means no
                                        // row id was created.
                                        if (!FakeCrossStore.myMixUri.equals(insertUri) && insertUri != null) {
                                            String recordId = insertUri.getLastPathSegment();
                                            //only a numeric last segment is a valid record id
                                            if (recordId.matches("\\d*")) {
                                                recordIdInserted = Long.parseLong(recordId);
                                            }
                                        }
                                        // Links the history to the new record, which lets
                                        // preparedUpload find the tracks later through
                                        // retrieveHistoryIdWithRecordId.
                                        if (recordIdInserted >= 0) {
                                            ContentValues updateValues = new ContentValues();
                                            updateValues.put(FakeColumns.HISTORY_FAKE_RECORD_ID, recordIdInserted);
                                            resolver.update(FakeCrossStore.historyUri,
                                                    updateValues,
                                                    FakeColumns.HISTORY_ID + " =?",
                                                    new String[]{String.valueOf(historyId)}
                                            );
                                        }
                                    }
                                });
                            }

                        }
                    }
                });
    }

    @Override
    public MediaInfo getLastPlayedMediaInfo() {
        return null;
    }

    @Override
    protected final boolean updateHistorySessionWithNewMediaInfo(MediaInfo media, long relative) {
        // The insert is tied to the current historySessionId, so this must run after a session
        // exists.
        Uri sessionHistoryUri = FakeCrossStore.getContentUriHistoryTracks(historySessionId, getUriFromSourceType(media.sourceType));
        ContentValues mixValue = new ContentValues();
        mixValue.put(FakeColumns.REF_ID, media.mvUniqueId);
        mixValue.put(FakeColumns.START_TIME, relative);
        // An end value of -1 marks a row whose track has not finished yet.
        mixValue.put(FakeColumns.END_TIME, -1);
        //an insert returning the base uri, or null, is treated as a failure
        Uri insertedUri = mContext.getContentResolver().insert(sessionHistoryUri, mixValue);
        return insertedUri != null && !sessionHistoryUri.equals(insertedUri);
    }

    @Override
    protected final void updateHistorySessionWithEndingMediaInfo(MediaInfo media, boolean ignoreMinTime) {
        Uri sessionHistoryUri = FakeCrossStore.getContentUriHistoryTracks(historySessionId, getUriFromSourceType(media.sourceType));
        Cursor cursor =
                mContext.getContentResolver().query(sessionHistoryUri, new String[]{FakeColumns.START_TIME, FakeColumns._ID}, FakeColumns.REF_ID + "=?", new String[]{String
                        .valueOf(media.mvUniqueId)}, FakeColumns.START_TIME + " DESC");
        if (cursor == null) //avoid crashes
        {
            return;
        }
        if (cursor.moveToFirst()) {
            long start = cursor.getLong(0);
            long rowId = cursor.getLong(1);
            long relativeSessionTime = SystemClock.elapsedRealtime() - creationTimeStamp;
            long durationOfTrack = relativeSessionTime - start;
            //the duration of the track is not valid, we have to drop it
            if (durationOfTrack < 10000 && !ignoreMinTime) {
                //delete the row for the given track
                mContext.getContentResolver().delete(sessionHistoryUri, FakeColumns._ID + "=?", new String[]{String.valueOf(rowId)});
            } else {
                //update the end of the track
                ContentValues updateValues = new ContentValues();
                // The end is stored as wall-clock millis, while the start is a session-relative
                // offset.
                updateValues.put(FakeColumns.END_TIME, Calendar.getInstance().getTimeInMillis());
                mContext.getContentResolver().update(sessionHistoryUri, updateValues, FakeColumns._ID + "=?", new String[]{String.valueOf(rowId)});
            }
        }
        cursor.close();
    }

    /**
     * Helper method to create the final tracklist from the tracks of a history
     *
     * @param historyId the history id for the list
     */
    @Override
    protected String processTrackList(long historyId) {
        Uri xtraUri = FakeCrossStore.getContentUriHistoryTracks(historyId);
        Cursor cursor = mContext.getContentResolver().query(xtraUri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        StringBuilder xtra_tracklist = new StringBuilder("Tracklist:\n\n");
        int count = 1;
        String tempArt, tempTi;
        while (cursor.moveToNext()) {
            xtra_tracklist.append(String.valueOf(count));
            xtra_tracklist.append(". ");
            // Artist is written before title, giving lines such as "1. Artist - Title".
            tempTi = cursor.getString(FakeColumns.ARTIST_COL);
            xtra_tracklist.append(tempTi);
            xtra_tracklist.append(" - ");
            tempArt = cursor.getString(FakeColumns.TITLE_COL);
            xtra_tracklist.append(tempArt);
            xtra_tracklist.append("\n");
            count++;
        }
        cursor.close();
        xtra_tracklist.append("\nPerformed with Demo Mixer for Android");
        return xtra_tracklist.toString();
    }

    @Override
    protected long retrieveHistoryIdWithRecordId(long recordId) {
        ContentResolver resolver = mContext.getContentResolver();
        // Find the history ID linked to this record
        Cursor cursor = resolver.query(FakeCrossStore.historyUri, new String[]{FakeColumns.HISTORY_ID},
                FakeColumns.HISTORY_FAKE_RECORD_ID + " =?", new String[]{String.valueOf(recordId)}, null);
        if (cursor == null) {
            return -1;
        }
        long answer = -1;
        // When several histories match, only the first row's id is used.
        if (cursor.moveToFirst()) {
            answer = cursor.getLong(0);
        }
        cursor.close();
        return answer;
    }

    /**
     * Method to set to finish the current session
     */
    @Override
    public void finishSession() {
        // With no session there is nothing to close, and the wrappers are left unchanged.
        if (super.historySessionId < 0) {
            return;
        }
        //close each opened track
        for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
            // Forced, so short tracks are kept rather than deleted when the session ends.
            updateHistorySessionWithEndingTrack(i, true);
        }
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(FakeCrossStore.getContentUriHistoryTracks(super.historySessionId), new String[]{FakeColumns._ID}, null, null, null);
        if (cursor != null) {
            // A session left with no tracks is deleted, so empty sessions do not build up in the
            // history.
            if (cursor.getCount() <= 0) {
                resolver.delete(FakeCrossStore.historyUri, FakeColumns.HISTORY_ID + " =? ", new String[]{String.valueOf(super.historySessionId)});
            }
            cursor.close();
        }
        // The id is reset so the next track triggers a new session.
        super.historySessionId = -1;
    }

    public static class CrossSessionManagerFactory implements SessionManagerFactory {

        @Override
        public SessionManager create(Context context) {
            return new CrossSessionManager(context);
        }

    }
}
