package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ProgressBar;

import com.evlevan.common.app.AbstractAnalysisActivity;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * D15: the library's "analyse" action over a list of the collection, with the engine service
 * running as the app starts it. The engine stand-in reports a BPM of 0 and no key for each track.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisActivityTest {

    private Application app;
    private ServiceController<MusicService> service;
    private ActivityController<AnalysisActivity> analysis;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MusicService.class).create();
    }

    @After
    public void tearDown() {
        if (analysis != null)
            analysis.pause().stop().destroy();
        if (service != null)
            service.destroy();
    }

    /** Puts tracks 1..count into the collection, each with a BPM of 120 and key 5. */
    private void addTracks(int count, long durationMs) {
        ContentValues[] rows = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            ContentValues row = new ContentValues();
            row.put("track_id", i + 1);
            row.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/track" + (i + 1) + ".mp3");
            row.put(MediaStore.Audio.Media.TITLE, "Track " + (i + 1));
            row.put(MediaStore.Audio.Media.DURATION, durationMs);
            row.put("bpm", 120);
            row.put("harmonic_key", 5);
            rows[i] = row;
        }
        app.getContentResolver().bulkInsert(CrossMediaStore.Collection.CONTENT_URI, rows);
    }

    /** The library's analysis query over the whole collection, by title. */
    private Intent analyseCollection() {
        LocalQueryMediaInfo query = new LocalQueryMediaInfo();
        query.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
        query.columnNames = new String[]{"track_id", MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION};
        query.sortOrder = MediaStore.Audio.Media.TITLE + " ASC ";
        return new Intent(app, AnalysisActivity.class).putExtra(AbstractAnalysisActivity.ANALYSIS_INFO_KEY, query);
    }

    private int countRowsWithBpm(double bpm) {
        int count = 0;
        try (Cursor cursor = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"bpm", "harmonic_key"}, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getDouble(0) == bpm) {
                    count++;
                    // The analyser found no key, so the stored one stays.
                    assertEquals(5, cursor.getInt(1));
                }
            }
        }
        return count;
    }

    private boolean waitUntilFinishing(Activity activity, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.isFinishing();
    }

    // The analysis runs over each track of the list, stores what the analyser reports, shows the
    // whole run done, and closes.
    @Test
    public void analysingAListStoresWhatTheAnalyserReports() throws Exception {
        addTracks(3, 180000);

        analysis = Robolectric.buildActivity(AnalysisActivity.class, analyseCollection()).setup();

        assertTrue(waitUntilFinishing(analysis.get(), 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(analysis.get()).getResultCode());
        ProgressBar global = analysis.get().findViewById(R.id.analysis_global_progress_bar);
        assertEquals(3, global.getMax());
        assertEquals(3, global.getProgress());
        assertEquals(3, countRowsWithBpm(0));
    }

    // Stop ends the run: the screen closes and no further track is analysed.
    @Test
    public void stopCancelsTheAnalysis() throws Exception {
        addTracks(100, 180000);
        analysis = Robolectric.buildActivity(AnalysisActivity.class, analyseCollection()).setup();

        analysis.get().findViewById(R.id.analysis_stop_button).performClick();
        int analysedAtStop = countRowsWithBpm(0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(analysis.get().isFinishing());
        assertTrue(countRowsWithBpm(0) <= analysedAtStop + 1);
        assertEquals(100 - countRowsWithBpm(0), countRowsWithBpm(120));
        assertTrue(countRowsWithBpm(120) > 0);
    }

    // Tracks without a duration, such as samples, are left out of the analysis.
    @Test
    public void tracksWithoutDurationAreNotAnalysed() throws Exception {
        addTracks(2, 0);

        analysis = Robolectric.buildActivity(AnalysisActivity.class, analyseCollection()).setup();

        assertTrue(waitUntilFinishing(analysis.get(), 10000));
        assertEquals(2, countRowsWithBpm(120));
    }
}
