/*
 * Tests the My mixes table through the content resolver. The first test inserts three mix rows,
 * only one with an existing file. It then runs a full SongsSynchronizer pass while MusicService
 * exists and expects only that row to remain. The second test starts a recording session, logs a
 * played collection track in the session's history, and finishes the session with a written WAV
 * file. It then waits for the mix row and checks the row's title, duration, path and tracklist
 * comments, plus the history row's link back to it.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.common.db.SessionManager;
import com.evlevan.crossdj.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules that My mixes rests on: how a finished recording session becomes a mix row, and how
 * the music sync drops the mixes whose file is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class MixRulesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, so both start from the state that LibraryFiles.setUpMediaStore
        // prepares.
        LibraryFiles.setUpMediaStore();
    }

    /**
     * Stores only a path: the file need not exist, which the sync test relies on for its two
     * missing mixes. The duration is a fixed 60000 ms.
     */
    private Uri insertMix(String title, File file) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_data", file.getPath());
        values.put("duration", 60000);
        return app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
    }

    /**
     * Ordered by _id, so titles come back in insertion order. An empty table gives an empty list,
     * which the recording test polls for.
     */
    private List<String> mixTitles() {
        List<String> titles = new ArrayList<>();
        try (Cursor rows = app.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI,
                new String[]{"title"}, null, null, "_id")) {
            while (rows.moveToNext()) titles.add(rows.getString(0));
        }
        return titles;
    }

    // J / C2: the music sync removes the mixes whose file no longer exists, and keeps the others.
    @Test
    public void theMusicSyncDropsMixesWhoseFileIsGone() throws Exception {
        // Only this file is written (1024 bytes); the paths of the other two mixes are never
        // created.
        File kept = new File(LibraryFiles.musicFolder(), "kept.ogg");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            out.write(new byte[1024]);
        }
        insertMix("kept", kept);
        insertMix("gone", new File(LibraryFiles.musicFolder(), "gone.ogg"));
        insertMix("gone too", new File(LibraryFiles.musicFolder(), "gone too.ogg"));

        // The app syncs once the engine runs (the splash screen, after MusicService started it).
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        // The finally block destroys the service even when the sync throws, so it does not outlive
        // the test.
        try {
            SongsSynchronizer sync = new SongsSynchronizer(app);
            sync.setFullSync(true);
            // The executor runs the task's work directly on the test thread instead of a pool, so
            // no waiting is needed before the check below.
            sync.executeOnExecutor(Runnable::run);
        } finally {
            service.destroy();
        }

        // Exactly one title is expected: both rows whose file is missing are gone, and the
        // existing one is kept.
        assertEquals(java.util.Collections.singletonList("kept"), mixTitles());
    }

    // C1: a finished recording session stores the mix with the media store's title and duration,
    // the session's tracklist as its comments, and links the session to the mix.
    @Test
    public void aFinishedRecordingSessionStoresTheMixWithItsTracklist() throws Exception {
        // A collection row whose id is later used as the played entry's ref_id.
        ContentValues track = new ContentValues();
        track.put("track_id", 7);
        track.put("title", "Opening track");
        track.put("artist", "DJ A");
        track.put("_data", "/sdcard/Music/opening.mp3");
        Uri trackUri = app.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, track);

        SessionManager sessions = SessionManager.getInstance(app);
        // Starting a session adds a history row. Sorting by _id descending makes the first row the
        // newest, which is taken as this session's row.
        sessions.startRecordingSession();
        long historyId;
        try (Cursor history = app.getContentResolver().query(CrossMediaStore.History.CONTENT_URI,
                new String[]{"_id"}, null, null, "_id DESC")) {
            assertTrue(history.moveToFirst());
            historyId = history.getLong(0);
        }
        // The played entry points at the track through ref_id plus ref_table "collection", and
        // covers 0 to 1000.
        ContentValues played = new ContentValues();
        played.put("ref_id", ContentUris.parseId(trackUri));
        played.put("ref_table", "collection");
        played.put("start_time", 0);
        played.put("end_time", 1000);
        // The HistoryTracks URI is built from the session's history id and the collection URI
        // string, tying the entry to both.
        app.getContentResolver().insert(CrossMediaStore.HistoryTracks.getContentUri(historyId,
                CrossMediaStore.Collection.CONTENT_URI.toString()), played);

        // Title "Session mix" and length argument 3. The row checked below must carry that title
        // and a duration of 3000.
        final File mix = LibraryFiles.writeWav(LibraryFiles.musicFolder(), "Session mix.wav", "Session mix",
                null, null, null, 3);
        sessions.finishRecordingSession(mix);

        // Idles until at least one mix row exists before reading it.
        LibraryFiles.idleUntil(() -> !mixTitles().isEmpty());
        long mixId;
        try (Cursor rows = app.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI,
                new String[]{"_id", "title", "duration", "_data", "comments"}, null, null, null)) {
            // Finishing one session must give exactly one mix row.
            assertEquals(1, rows.getCount());
            assertTrue(rows.moveToFirst());
            mixId = rows.getLong(0);
            assertEquals("Session mix", rows.getString(1));
            assertEquals(3000, rows.getLong(2));
            assertEquals(mix.getPath(), rows.getString(3));
            // The tracklist is a header, a blank line, then numbered "title - artist" lines. The
            // actual comments are the failure message.
            assertTrue(rows.getString(4), rows.getString(4).startsWith("Tracklist:\n\n1. Opening track - DJ A\n"));
        }
        // The session's history row must now hold the new mix's id in record_id.
        try (Cursor history = app.getContentResolver().query(CrossMediaStore.History.CONTENT_URI,
                new String[]{"record_id"}, "_id = ?", new String[]{String.valueOf(historyId)}, null)) {
            assertTrue(history.moveToFirst());
            assertEquals(mixId, history.getLong(0));
        }
    }
}
