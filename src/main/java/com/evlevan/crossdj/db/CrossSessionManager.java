/*
 * Records DJ play history in the app's content provider. Starting a session inserts a History row,
 * and each track start inserts a HistoryTracks row whose end_time is -1. Each track end reads that
 * row back and either sets its end_time or, while the session is finishing, deletes it if the
 * track played too briefly. Every asynchronous write goes through one AsyncQueryHandler, whose
 * worker runs operations in the order they are submitted, so a query issued from a completion
 * callback sees the earlier deletes. Finishing a recording also builds a text tracklist, scans the
 * recorded file and inserts a MyMixes row that is linked back to the session through record_id.
 */
package com.evlevan.crossdj.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.CrossMediaStore.History;
import com.evlevan.crossdj.CrossMediaStore.HistoryTracks;
import com.evlevan.crossdj.CrossMediaStore.MyMixes;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Special class used to create a pre-filled session management :
 * the session name will be generated from the date
 * The recording session will also add generate a "comment/tracklist"
 * for the recording once it's finished
 */
public final class CrossSessionManager extends SessionManager {
    /**
     * Tokens tell the shared async handler which operation finished; only the QUERY_ tokens get a
     * handled callback.
     */
    private static final int INSERT_NEW_MEDIA_INFO = 0;
    private static final int QUERY_END_MEDIA_INFO = 1;
    private static final int DELETE_MEDIA_INFO = 2;
    private static final int UPDATE_MEDIA_INFO = 3;
    private static final int QUERY_NUM_TRACKS_IN_SESSION = 4;
    private static final int DELETE_SESSION = 5;
    /**
     * These two queries act only as barriers in the queue; their results are discarded, and their
     * callbacks start the query that actually needs the settled data.
     */
    private static final int QUERY_SESSION_AFTER_END = 6;
    private static final int QUERY_RECORDING_AFTER_END = 7;
    private static final int QUERY_RECORDING_TRACKLIST = 8;

    /**
     * Minimum play time in milliseconds; a track that ran for less than this is deleted instead of
     * closed, and only while its session is finishing.
     */
    private static final long MIN_TRACK_PLAY_DURATION = 10000L;

    /**
     * Shared by all history operations, so their order of submission is also their order of
     * execution; completions arrive on the looper of the thread that built the manager.
     */
    private final AsyncQueryHandler mHistoryAsyncWorker;

    protected CrossSessionManager(Context context) {
        super(context);
        mHistoryAsyncWorker = new AsyncQueryHandler(context.getContentResolver() ) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // The cookie is the container prepared in updateHistorySessionWithEndingMediaInfo,
                // and the cursor holds start_time values, newest first.
                if(token == QUERY_END_MEDIA_INFO) {
                    final EndMediaInfoContainer container = (EndMediaInfoContainer)cookie;
                    if(cursor == null)
                        return;
                    // Only the newest row is used, and an empty cursor changes nothing. Example:
                    // start_time 5000 and endTime 12000 give 7000 ms, which is under 10000, so a
                    // finishing session deletes the row; otherwise end_time becomes 12000. Both
                    // branches match end_time = -1, so a row that is already closed is never
                    // touched.
                    if(cursor.moveToFirst()) {
                        final long startTime = cursor.getLong(0);
                        if(container.endTime-startTime < MIN_TRACK_PLAY_DURATION && container.isFinishingSession)
                            mHistoryAsyncWorker.startDelete(DELETE_MEDIA_INFO, null, container.historyTracksUri, "ref_id = ? AND end_time = -1", new String[]{String.valueOf(container.mediaMvUniqueId)});
                        else {
                            final ContentValues values = new ContentValues();
                            values.put("end_time", container.endTime);
                            mHistoryAsyncWorker.startUpdate(UPDATE_MEDIA_INFO, null, container.historyTracksUri, values, "ref_id = ? AND end_time = -1", new String[]{String.valueOf(container.mediaMvUniqueId)});
                        }
                    }
                    cursor.close();
                } else if (token == QUERY_NUM_TRACKS_IN_SESSION) {
                    if(cursor == null)
                        return;
                    // An empty track list here means the short-play deletes removed every track,
                    // so the History row is dropped too; the cookie is the session id as a Long.
                    if(cursor.getCount() <= 0) {
                        final String sessionId = String.valueOf(cookie);
                        mHistoryAsyncWorker.startDelete(DELETE_SESSION, null, History.CONTENT_URI, "_id = ?", new String[]{sessionId});
                    }
                    cursor.close();
                } else if (token == QUERY_SESSION_AFTER_END) {
                    if(cursor != null)
                        cursor.close();
                    // Issued from here so the count runs after the short-play deletes queued by
                    // the end-of-track callbacks.
                    mHistoryAsyncWorker.startQuery(QUERY_NUM_TRACKS_IN_SESSION, cookie, HistoryTracks.getContentUri((Long) cookie), new String[]{"_id"}, null, null, null);
                } else if (token == QUERY_RECORDING_AFTER_END) {
                    if(cursor != null)
                        cursor.close();
                    // Issued from here, like the count above, so it completes after the short-play
                    // deletes have run.
                    mHistoryAsyncWorker.startQuery(QUERY_RECORDING_TRACKLIST, cookie, History.CONTENT_URI, new String[]{"_id"}, null, null, null);
                } else if (token == QUERY_RECORDING_TRACKLIST) {
                    // The cookie is the Runnable from finishRecordingSession; it runs on this
                    // callback thread once every earlier queued operation has finished.
                    if(cursor != null)
                        cursor.close();
                    ((Runnable) cookie).run();
                }
            }
        };
    }

    /**
     * Opens a history row for a starting track. Source types 0, 1 and 3 map to their table names;
     * any other type inserts nothing, and the method returns true in every case. The insert is
     * asynchronous and its completion is not handled.
     */
    @Override
    protected boolean updateHistorySessionWithNewMediaInfo(MediaInfo mediaInfo, long startTime) {
        final Uri mediaUri = CrossMediaStore.getUriFromSourceType(mediaInfo.sourceType);
        final Uri historyTrackUri = HistoryTracks.getContentUri(historySessionId, mediaUri.toString());
        String tableName = null;
        switch (mediaInfo.sourceType) {
            case 0:
                tableName = "collection";
                break;
            case 1:
                tableName = "myMixes";
                break;
            case 3:
                tableName = "collectionCloud";
                break;
        }

        if (tableName != null) {
            final ContentValues values = new ContentValues();
            // For a collection track this calls getRefId, which runs a synchronous provider query
            // on the calling thread.
            values.put("ref_id", getRefId(mediaInfo));
            values.put("ref_table", tableName);
            values.put("start_time", startTime);
            values.put("end_time", -1);

            mHistoryAsyncWorker.startInsert(INSERT_NEW_MEDIA_INFO, null, historyTrackUri, values );
        }
        return true;
    }

    /**
     * The id of the track's row in its table, which history rows keep as ref_id. A collection
     * track is found by its track_id (mvUniqueId), since a track from the automix queue carries
     * its queue row's Id.
     */
    private long getRefId(MediaInfo mediaInfo) {
        if (mediaInfo.sourceType == 0 && mediaInfo.mvUniqueId != null) {
            Cursor cursor = mContext.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                    new String[]{"_id"}, "track_id = ?", new String[]{mediaInfo.mvUniqueId}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) return cursor.getLong(0);
                } finally {
                    cursor.close();
                }
            }
        }
        // Any other source type, a null mvUniqueId, a null cursor or no matching row all fall back
        // to mediaInfo.Id.
        return mediaInfo.Id;
    }

    /**
     * Closes the current history row of a track asynchronously. endTime is elapsedRealtime minus
     * creationTimeStamp, and the short-play check compares it with the stored start_time, so both
     * values must be on that same time base.
     */
    @Override
    protected void updateHistorySessionWithEndingMediaInfo(MediaInfo mediaInfo, boolean isFinishingSession) {
        final EndMediaInfoContainer queryCookie = new EndMediaInfoContainer();
        final Uri mediaUri = CrossMediaStore.getUriFromSourceType(mediaInfo.sourceType);
        queryCookie.endTime = SystemClock.elapsedRealtime() - creationTimeStamp;
        queryCookie.historyTracksUri = HistoryTracks.getContentUri(historySessionId, mediaUri.toString());
        queryCookie.isFinishingSession = isFinishingSession;
        // Despite its name, this field holds the ref_id string that every later selection matches
        // against.
        queryCookie.mediaMvUniqueId = String.valueOf(getRefId(mediaInfo));
        // This reads start_time first; the update or delete is chosen in onQueryComplete once the
        // row is known. The latest row of the track is its open one; the provider reads
        // historyTracks itself only for this exact "ref_id=?" selection.
        mHistoryAsyncWorker.startQuery(QUERY_END_MEDIA_INFO, queryCookie, queryCookie.historyTracksUri, new String[]{"start_time"}, "ref_id=?", new String[]{String.valueOf(queryCookie.mediaMvUniqueId)}, "_id DESC" );
    }

    /**
     * Inserts the History row synchronously and returns its id, parsed from the last segment of
     * the returned URI. The result is -1 if the insert returns null or the segment is not a
     * number.
     */
    @Override
    protected long startNewSessionInternal(boolean isRecording, String sessionName) {
        final ContentResolver cr = mContext.getContentResolver();
        final ContentValues historyVal = new ContentValues();
        final Date dateObject = new Date();
        historyVal.put("creation_time", dateObject.getTime());
        // The default name uses the US locale and a 24-hour clock, for example "DJ
        // Session ( 2020/01/31 - 15:04:05 )".
        if(sessionName == null)
            historyVal.put("name", "DJ Session ( "+new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.US).format(dateObject)+" )");
        else
            historyVal.put("name", sessionName);
        final Uri historyUri = cr.insert(History.CONTENT_URI, historyVal );
        long sessionId = -1L;
        if(historyUri != null) {
            try {
                sessionId = Long.parseLong(historyUri.getLastPathSegment());
            } catch(NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return sessionId;
    }

    /**
     * Ends any running session first, then opens a recording session and registers every deck that
     * is already playing, so tracks that began before recording still appear. If the new session
     * fails to start, no deck is registered.
     */
    @Override
    public void startRecordingSession() {
        finishSession();
        if(!startNewSession(true)) {
            return;
        }
        for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
            if (mediaInfoSessionWrappers[i].isPlaying) {
                updateHistorySessionWithNewTrack(i);
            }
        }
    }

    @Override
    public void finishRecordingSession(final File fileToInsert) {
        // Captured before finishSession resets historySessionId to -1; the tracklist and the
        // record link both rely on this copy.
        final long recordingSessionId = historySessionId;

        finishSession();
        // The track list is read once the end-of-track updates and short-play deletes queued by
        // finishSession have run.
        mHistoryAsyncWorker.startQuery(QUERY_RECORDING_AFTER_END, new Runnable() {
            @Override
            public void run() {
                // This runs on the async handler's callback thread, where processTrackList queries
                // synchronously. A negative captured id, meaning no session was active, gives no
                // tracklist.
                final String finalTracklist = recordingSessionId >= 0 ? processTrackList(recordingSessionId) : null;

                // The scan registers the file with MediaStore, and its callback reads the title
                // and duration from the row it created. The MyMixes insert itself is posted to the
                // main looper.
                MediaScannerConnection.scanFile(mContext, new String[]{ fileToInsert.getPath() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri insertedUri) {
                                if(insertedUri != null) {
                                    final Cursor cursor = mContext.getContentResolver().query(insertedUri, new String[]{"title", "duration"}, null, null, null );
                                    if(cursor != null) {
                                        if(cursor.moveToFirst()) {
                                            final String title = cursor.getString(0);
                                            final float duration = cursor.getFloat(1);
                                            final String stringDur = cursor.getString(1);
                                            cursor.close();
                                            //now we should add the corresponding entry in the mix database
                                            final ContentValues newValues = new ContentValues();
                                            newValues.put("title", title );
                                            // The duration is stored as the string MediaStore
                                            // returned, while the float copy feeds the seconds
                                            // value below.
                                            newValues.put("duration", stringDur);
                                            newValues.put("_data", fileToInsert.getPath());
                                            final Bundle extraData = new Bundle();
                                            // Rounds milliseconds to the nearest second, for
                                            // example 183600 ms gives 183.6 + 0.5, which truncates
                                            // to 184.
                                            extraData.putInt("timeStampSecond", (int)(0.5f+duration/1000f));

                                            if(finalTracklist != null) {
                                                newValues.put("comments", finalTracklist );
                                            }
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final ContentResolver cr = mContext.getContentResolver();
                                                    final Uri insertedMyMixUri = cr.insert(MyMixes.CONTENT_URI, newValues );
                                                    long recordId = -1L;
                                                    String idString = "";
                                                    // An id is taken only when the provider returned a
                                                    // URI other than the bare table URI and its last
                                                    // segment matches \d*. Otherwise recordId stays -1
                                                    // and the session is not linked.
                                                    if(!MyMixes.CONTENT_URI.equals(insertedMyMixUri) && insertedMyMixUri != null) {
                                                        idString = insertedMyMixUri.getLastPathSegment();
                                                        if(idString.matches("\\d*"))
                                                            recordId = Long.parseLong(idString);
                                                    }
                                                    // link the history session with the inserted record
                                                    if(recordId >= 0L) {
                                                        ContentValues historyRecordVals = new ContentValues();
                                                        historyRecordVals.put("record_id", recordId);
                                                        // Writing record_id here is what lets
                                                        // retrieveHistoryIdWithRecordId find this session
                                                        // again when the mix is uploaded.
                                                        cr.update(History.CONTENT_URI, historyRecordVals, "_id =?", new String[]{String.valueOf(recordingSessionId)});
                                                    }
                                                }
                                            } );
                                        } else {
                                            cursor.close();
                                        }
                                    }
                                }
                            }});
            }
        }, History.CONTENT_URI, new String[]{"_id"}, null, null, null);
    }

    /**
     * Starts the upload details on the shared MixSession remote media, then adds the title, artist
     * and start_time of each track in the linked session, in cursor order. If no session is
     * linked, only a warning is logged and no track entries are added.
     */
    @Override
    public void preparedUpload(DjMixRemoteMedia.RemoteServices service, long recordId, String folderTitle, String folderDescription, String folderGenre, String folderEventName, String tags) {
        MixSession.getInstance().remoteMedia().createUploadDetails(service, folderGenre, folderTitle, folderDescription, folderEventName, tags);
        final long linkedHistoryId = retrieveHistoryIdWithRecordId(recordId);
        if(linkedHistoryId < 0 ) {
            Log.w("Upload Mix", "Cannot retrieve linked history");
        } else {
            final Cursor historyTrackCursor = mContext.getContentResolver().query(HistoryTracks.getContentUri(linkedHistoryId), null, null, null, null);
            if(historyTrackCursor != null) {
                while (historyTrackCursor.moveToNext()) {
                    final String title = historyTrackCursor.getString(HistorySongsAdapter.TITLE_COL_INDEX );
                    final String artist = historyTrackCursor.getString(HistorySongsAdapter.ARTIST_COL_INDEX);
                    final long playedTime = historyTrackCursor.getLong(HistorySongsAdapter.START_TIME_COL_INDEX);
                    MixSession.getInstance().remoteMedia().addTrackEntry(title, artist, playedTime);
                }
                historyTrackCursor.close();
            }
        }
    }

    /**
     * Returns the _id of the first History row whose record_id equals recordingId. It returns -1
     * when no row matches or the cursor is null.
     */
    @Override
    protected long retrieveHistoryIdWithRecordId(long recordingId) {
        final Cursor historyCursor = mContext.getContentResolver().query(History.CONTENT_URI, new String[]{"_id"}, "record_id =?", new String[]{String.valueOf(recordingId)}, null );
        long historyId = -1L;
        if(historyCursor == null)
            return historyId;
        if(historyCursor.moveToFirst()) {
            historyId = historyCursor.getLong(0);
        }
        historyCursor.close();
        return historyId;
    }

    /**
     * Builds the text stored as the mix's comments: numbered "title - artist" lines in the
     * provider's row order, between a header and a footer. Two rows give "Tracklist:\n\n1. A -
     * X\n2. B - Y\n\nPerformed with...". An empty session still yields the header and footer, and
     * null is returned only when the query gives no cursor.
     */
    @Override
    protected String processTrackList(long sessionId) {
        final Uri tracksUri = HistoryTracks.getContentUri(sessionId);
        final Cursor cursor = mContext.getContentResolver().query(tracksUri, null, null, null, null );
        if(cursor == null)
            return null;
        final StringBuilder descriptionStringBuilder = new StringBuilder("Tracklist:\n\n");
        int trackNumber = 1;
        while(cursor.moveToNext()) {
            descriptionStringBuilder.append(String.valueOf(trackNumber)).append(". ").append(cursor.getString(HistorySongsAdapter.TITLE_COL_INDEX)).append(" - ").append(cursor.getString(HistorySongsAdapter.ARTIST_COL_INDEX)).append("\n");
            trackNumber++;
        }
        cursor.close();
        descriptionStringBuilder.append("\nPerformed with Evlevan 3D DJ for Android" );
        return descriptionStringBuilder.toString();
    }

    /**
     * Closes every deck's track with isFinishingSession set to true, so short plays are dropped.
     * It then queues the barrier query, whose callback checks whether the session is now empty.
     * Returning early when historySessionId is negative lets repeated calls do nothing.
     */
    @Override
    public void finishSession() {
        if(historySessionId < 0) {
            return;
        }
        for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
            updateHistorySessionWithEndingTrack(i, true);
        }

        final Uri queryTracksUri = HistoryTracks.getContentUri(historySessionId);
        mHistoryAsyncWorker.startQuery(QUERY_SESSION_AFTER_END, historySessionId, queryTracksUri, new String[]{"_id"}, null, null, null );
        // Reset only after queuing, so later track events no longer write into the finished
        // session; the queued query keeps the old id as its cookie.
        historySessionId = -1L;
    }

    @Override
    public MediaInfo getLastPlayedMediaInfo() {
        return null;
    }

    /**
     * Carries the key, URI, end time and finishing flag from
     * updateHistorySessionWithEndingMediaInfo to the QUERY_END_MEDIA_INFO callback.
     */
    private static final class EndMediaInfoContainer {
        public String mediaMvUniqueId;
        public Uri historyTracksUri;
        public boolean isFinishingSession;
        public long endTime;
    }

    public static class CrossSessionManagerFactory implements SessionManagerFactory {

        @Override
        public SessionManager create(Context context) {
            return new CrossSessionManager(context);
        }
    }
}
