/*
 * Checks a cursor that lists a playlist's members in order. Each row is one [track id, member id]
 * pair, and its column values are looked up in a map from track id to strings. The tests cover
 * repeated tracks, number parsing, an unknown track, reading before the first row and an unknown
 * column.
 */
package com.evlevan.crossdj.cursors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.CursorIndexOutOfBoundsException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The playlist view joins a playlist's members (audio id, member id) to the collection's rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MappedCursorTest {

    /**
     * Only tracks 3 and 7 are known; column values are stored as strings, so numeric reads parse
     * them.
     */
    private MappedCursor playlistOf(Long[]... members) {
        MappedCursor cursor = new MappedCursor(new String[]{"track_id", "title", "bpm"});
        Map<Long, String[]> info = new HashMap<>();
        info.put(3L, new String[]{"3", "Intro", "120.5"});
        info.put(7L, new String[]{"7", "Outro", "not a number"});
        cursor.setInfoTracks(info);
        ArrayList<Long[]> ids = new ArrayList<>();
        for (Long[] m : members) ids.add(m);
        cursor.setIdsOrdered(ids);
        return cursor;
    }

    @Test
    public void rowsFollowThePlaylistOrderAndRepeatATrack() {
        // Track 7 appears twice, so there are three rows; row 2 is the second 7, with title Outro
        // and member id 102, and row 1 is track 3, whose bpm "120.5" reads as 120.5.
        MappedCursor cursor = playlistOf(new Long[]{7L, 100L}, new Long[]{3L, 101L}, new Long[]{7L, 102L});
        assertEquals(3, cursor.getCount());
        cursor.moveToPosition(2);
        assertEquals("Outro", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        assertEquals(102L, cursor.getPlaylistMemberId());
        cursor.moveToPosition(1);
        assertEquals(120.5, cursor.getDouble(2), 0.0);
    }

    @Test
    public void unknownTrackAndBadNumbersGiveNullAndZero() {
        // Track 9 has no entry, so its row reads null; track 7's bpm "not a number" reads as 0.
        MappedCursor cursor = playlistOf(new Long[]{9L, 1L}, new Long[]{7L, 2L});
        cursor.moveToFirst();
        assertNull(cursor.getString(1));
        assertEquals(true, cursor.isNull(1));
        cursor.moveToNext();
        assertEquals(0, cursor.getInt(2));
    }

    @Test(expected = CursorIndexOutOfBoundsException.class)
    public void readingBeforeTheFirstRowThrows() {
        // A new cursor sits before the first row, so reading without moving throws.
        playlistOf(new Long[]{3L, 1L}).getString(0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownColumnThrows() {
        playlistOf(new Long[]{3L, 1L}).getColumnIndexOrThrow("genre");
    }
}
