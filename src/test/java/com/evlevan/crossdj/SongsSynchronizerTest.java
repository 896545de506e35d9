/*
 * Checks what SongsSynchronizer leaves in the collection table after syncing from a media store
 * filled with generated WAV files. sync builds a synchronizer, sets it to full or partial,
 * executes it and waits until the task reports FINISHED. collection() reads every row sorted by
 * title into a title-keyed map, so a whole expected state can be compared with a single
 * assertEquals. The music service lives from setUp to tearDown.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.evlevan.crossdj.services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A2: the music sync from the device's media store into the DJ collection, full (at start) and
 * partial (after a folder scan): which tracks it inserts, refreshes, keeps and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class SongsSynchronizerTest {

    private Application app;
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LibraryFiles.setUpMediaStore();
        // The engine forgets the analysis of a track that the sync drops.
        service = Robolectric.buildService(MusicService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void sync(boolean full) throws InterruptedException {
        // A new synchronizer on each call, because an AsyncTask can execute only once.
        SongsSynchronizer synchronizer = new SongsSynchronizer(app);
        synchronizer.setFullSync(full);
        synchronizer.execute();
        LibraryFiles.idleUntil(() -> synchronizer.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** title → "artist|album|duration|bpm" of each collection row. */
    private Map<String, String> collection() {
        // LinkedHashMap keeps the query's title order; a missing bpm appears as "null".
        Map<String, String> rows = new LinkedHashMap<>();
        try (Cursor cursor = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"title", "artist", "album", "duration", "bpm"}, null, null, "title")) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(0), cursor.getString(1) + "|" + cursor.getString(2) + "|"
                        + cursor.getLong(3) + "|" + cursor.getString(4));
            }
        }
        return rows;
    }

    @Test
    public void theFullSyncFillsTheCollectionWithTheMusicOfTheDevice() throws Exception {
        File music = LibraryFiles.musicFolder();
        // The last argument 3 shows up as a duration of 3000 in the expected row.
        LibraryFiles.writeWav(music, "01.wav", "Alpha", "Ann", "First", "House", 3);
        LibraryFiles.writeWav(new File(music, "sub"), "02.wav", "Beta", "Bob", "Second", "Techno", 2);
        // Not music: a silent file without samples, and the app's own recordings.
        LibraryFiles.writeWav(music, "empty.wav", "Empty", "Eve", "Third", "House", 0);
        LibraryFiles.writeWav(music, "rec.wav", "My mix", "Me", "CrossDJRecords", null, 2);

        sync(true);

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Alpha", "Ann|First|3000|null");
        expected.put("Beta", "Bob|Second|2000|null");
        // Beta, from the sub folder, is included, so tracks in subfolders are synced.
        assertEquals(expected, collection());
    }

    @Test
    public void aFullSyncRefreshesKnownTracksAndAPartialOneOnlyAddsAndRemoves() throws Exception {
        File music = LibraryFiles.musicFolder();
        LibraryFiles.writeWav(music, "01.wav", "Alpha", "Ann", "First", "House", 3);
        File beta = LibraryFiles.writeWav(music, "02.wav", "Beta", "Bob", "Second", "Techno", 2);
        sync(true);
        // The DJ's own data on a known track (its BPM), and a stale copy of its tags.
        ContentValues djData = new ContentValues();
        // A BPM of 128 stands for data the DJ adds, and "stale" is an artist that differs from the
        // file's tags.
        djData.put("bpm", 128);
        djData.put("artist", "stale");
        app.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, djData, "title = ?", new String[]{"Alpha"});

        beta.delete();
        LibraryFiles.writeWav(music, "03.wav", "Gamma", "Gil", "Third", "Disco", 1);
        // The partial sync drops the deleted Beta and adds Gamma, but leaves Alpha's stale artist
        // and its BPM untouched.
        sync(false);

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Alpha", "stale|First|3000|128");
        expected.put("Gamma", "Gil|Third|1000|null");
        assertEquals(expected, collection());

        sync(true);

        // The full sync restores the artist from the file's tags and keeps the BPM of 128.
        expected.put("Alpha", "Ann|First|3000|128");
        assertEquals(expected, collection());
        assertNull(collection().get("Beta"));
    }
}
