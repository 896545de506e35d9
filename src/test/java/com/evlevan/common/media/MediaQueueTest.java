/*
 * Checks MediaQueue against the rows the content provider stores for the automix queue. Each test
 * starts from ten collection tracks, T1 to T10 on album 1, queued as an album in LOOPED mode. A
 * listener, added only after the album is queued, records removals, resets and mode changes as
 * strings. Because of that order, the events list starts with the test's own action. Assertions
 * read the queue back through CrossMediaStore.AutomixQueue, so they check what is stored as well
 * as what MediaQueue returns.
 */
package com.evlevan.common.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.dj.mixer.providers.CrossContentProvider;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.crossdj.CrossMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The automix queue's rules: positions after removal, clearing, and the shuffled queue mode. */
@RunWith(RobolectricTestRunner.class)
public class MediaQueueTest {

    /**
     * Number of tracks inserted and queued: track_id 501 to 510, track numbers 1 to 10.
     */
    private static final int SIZE = 10;
    private Application app;
    private MediaQueue queue;
    private final List<String> events = new ArrayList<>();

    /**
     * Only removal, reset and mode change are recorded; the other callbacks do nothing, so the
     * list holds just what the tests check.
     */
    private final MediaQueue.QueueListener listener = new MediaQueue.QueueListener() {
        public void mediaAdded(MediaQueue q, int position, int n) { }
        public void mediaRemoved(MediaQueue q, int oldPosition) { events.add("removed " + oldPosition); }
        public void mediaRangeRemoved(MediaQueue q, List<Pair<Integer, Integer>> ranges) { }
        public void mediaMoved(MediaQueue q, int from, int to) { }
        public void queueReset(MediaQueue q) { events.add("reset"); }
        public void queueModeHasChanged(MediaQueue q, MediaQueue.QueueMode mode) { events.add("mode " + mode); }
        public void positionHasChanged(MediaQueue q) { }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority, so the resolver's inserts and queries below
        // reach it.
        Robolectric.setupContentProvider(CrossContentProvider.class, CrossContentProvider.AUTHORITY);
        for (int i = 1; i <= SIZE; i++) {
            ContentValues values = new ContentValues();
            values.put("track_id", 500 + i);
            values.put("title", "T" + i);
            values.put("_data", "/sdcard/Music/t" + i + ".mp3");
            values.put("duration", 200000);
            values.put("album_id", 1);
            values.put("track", i);
            app.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, values);
        }
        queue = MediaQueue.getInstance(app);
        // The mode is set before the album is added, so every test starts from LOOPED.
        queue.setMode(MediaQueue.QueueMode.LOOPED);
        PlaylistManager.AddPlaylistParameter album = new PlaylistManager.AddPlaylistParameter();
        album.addType = PlaylistManager.AddTypes.ALBUM;
        album.id = 1;
        // Adding by ALBUM with id 1 queues all ten tracks, since every inserted row has album_id
        // 1.
        queue.add(album);
        queue.addQueueListener(listener);
    }

    @After
    public void tearDown() {
        // Unhooks the listener so it does not keep recording into this test's list.
        queue.removeQueueListener(listener);
    }

    /** Rows of the queue in play order: {queue row id, play_order, title}. */
    private List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        // No projection, selection or sort order is passed, so the rows come back in the
        // provider's own order for the queue URI.
        Cursor c = app.getContentResolver().query(CrossMediaStore.AutomixQueue.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            rows.add(new String[]{c.getString(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("play_order")),
                    c.getString(c.getColumnIndex("title"))});
        }
        c.close();
        return rows;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (String[] row : rows()) titles.add(row[2]);
        return titles;
    }

    /**
     * play_order is 1-based with no gaps: row i must carry i + 1, so a hole left by a removal or a
     * shuffle fails here.
     */
    private void assertPlayOrdersRunFromOne(List<String[]> rows) {
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(String.valueOf(i + 1), rows.get(i)[1]);
        }
    }

    @Test
    public void removingATrackClosesTheGapAndTellsItsOldPosition() {
        // This is the queue row's own _id, not the track id; removeMedia and
        // getPlayerOrderByPlaylistMediaId both take this id.
        long third = Long.parseLong(rows().get(2)[0]);
        assertTrue(queue.removeMedia(third));
        List<String[]> rows = rows();
        assertEquals(SIZE - 1, rows.size());
        assertEquals("T4", rows.get(2)[2]);
        assertPlayOrdersRunFromOne(rows);
        // The old position is reported 0-based (2 for the third row), while play_order is 1-based.
        assertEquals("removed 2", events.get(0));
        // An id that is no longer queued answers -1.
        assertEquals(-1, queue.getPlayerOrderByPlaylistMediaId(third));
        // T4, now at index 2, answers 3: its play order dropped from 4 to close the gap.
        assertEquals(3, queue.getPlayerOrderByPlaylistMediaId(Long.parseLong(rows.get(2)[0])));
    }

    @Test
    public void removingATrackNoLongerQueuedChangesNothing() {
        long third = Long.parseLong(rows().get(2)[0]);
        queue.removeMedia(third);
        // Drops the first removal's event, so only what the second call sends is left.
        events.clear();
        // A repeated removal returns false, leaves nine rows and sends no event.
        assertFalse(queue.removeMedia(third));
        assertEquals(SIZE - 1, rows().size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void clearingEmptiesTheQueue() {
        queue.reset();
        assertTrue(rows().isEmpty());
        assertEquals("reset", events.get(0));
        // An empty queue has no current index and answers -1.
        assertEquals(-1, queue.getCurrentIndex());
    }

    @Test
    public void theShuffledModeReordersTheQueueItself() {
        List<String> before = titles();
        queue.setMode(MediaQueue.QueueMode.SHUFFELIZE_QUEUE);
        List<String[]> rows = rows();
        assertEquals(SIZE, rows.size());
        assertPlayOrdersRunFromOne(rows);
        List<String> after = titles();
        // Both lists hold the same titles, but in a different order: the stored rows themselves
        // are reordered and renumbered.
        assertEquals(new HashSet<>(before), new HashSet<>(after));
        assertNotEquals(before, after);
        assertEquals(MediaQueue.QueueMode.SHUFFELIZE_QUEUE, queue.getMode());
        // Only the last event is checked, so any events recorded before it do not affect the
        // result.
        assertEquals("mode SHUFFELIZE_QUEUE", events.get(events.size() - 1));
    }

    @Test
    public void otherModesKeepTheQueueOrder() {
        List<String> before = titles();
        queue.setMode(MediaQueue.QueueMode.REPEAT_ONETRACK);
        // A mode other than the shuffled one leaves the stored order exactly as it was.
        assertEquals(before, titles());
        assertEquals("mode REPEAT_ONETRACK", events.get(events.size() - 1));
    }
}
