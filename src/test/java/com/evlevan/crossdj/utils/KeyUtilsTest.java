/*
 * Checks the round trip of a musical key through its stored Camelot index. `KeyUtils` keeps the
 * ordered key names, so a name's index is what analysis stores and `getKeyFromIndex` gives the
 * name back. `getMediaInfoFromCursor` turns a collection row's `harmonic_key` column into that
 * name.
 */
package com.evlevan.crossdj.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;

import com.evlevan.common.media.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;

/** Analysis stores a key as its Camelot index (harmonic_key); lists and decks show it by name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyUtilsTest {

    @Test
    public void everyStoredIndexReadsBackAsTheKeyItWasStoredFrom() {
        // The set has 24 entries, so the 24 names are distinct and each index stands for one key.
        assertEquals(24, new HashSet<>(KeyUtils.CamelotKeys).size());
        for (String key : KeyUtils.CamelotKeys) {
            int stored = KeyUtils.CamelotKeys.indexOf(key);
            assertEquals(key, KeyUtils.getKeyFromIndex(stored));
        }
        // A name outside the table has no index.
        assertEquals(-1, KeyUtils.CamelotKeys.indexOf("H#"));
        // Indexes below 0 or past the last entry give an empty name.
        assertEquals("", KeyUtils.getKeyFromIndex(-1));
        assertEquals("", KeyUtils.getKeyFromIndex(24));
    }

    @Test
    public void aCollectionRowGetsItsKeyNameOnlyForAKnownIndex() {
        String[] columns = {"_id", "track_id", "title", "album", "artist", "bpm", "harmonic_key", "_data", "duration", "album_id"};
        MatrixCursor cursor = new MatrixCursor(columns);
        // One row with a valid index for 8A, and one with -1 for a track whose key is unknown.
        cursor.addRow(new Object[]{1, "11", "A", "Al", "Ar", 120, KeyUtils.CamelotKeys.indexOf("8A"), "/a.mp3", "1000", 3});
        cursor.addRow(new Object[]{2, "12", "B", "Al", "Ar", 0, -1, "/b.mp3", "1000", 3});

        cursor.moveToFirst();
        MediaInfo known = MvLibPortUtils.getMediaInfoFromCursor(cursor);
        assertEquals("8A", known.Key);
        cursor.moveToNext();
        MediaInfo unknown = MvLibPortUtils.getMediaInfoFromCursor(cursor);
        // For -1 the row's Key stays null.
        assertNull(unknown.Key);
    }
}
