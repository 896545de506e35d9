/*
 * Checks rules of CrossMediaStore URIs through the application's ContentResolver: album URIs
 * narrow the collection, and history track URIs join each logged track with its source table.
 * insert builds ContentValues from alternating column and value arguments and returns the new
 * row's id. rows reads the named columns of every cursor row into pipe-joined strings and then
 * closes the cursor. Each test inserts its own rows and reads them back.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the app's provider that the library's lists rest on: an album's tracks, and a
 * DJ session's tracks joined from the collection, the recorded mixes and the SoundCloud cache.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments must alternate column name and value, and an odd count makes pairs[i + 1] run
        // past the end. Every value is stored as its string form.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private static List<String> rows(Cursor cursor, String... columns) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                // The first column gets no separator, so "1|Cloudy" comes from track_number then
                // title, and a null cell prints as null.
                row.append(row.length() == 0 ? "" : "|").append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
            rows.add(row.toString());
        }
        // The helper owns the cursor and closes it, so callers pass a query result straight in.
        cursor.close();
        return rows;
    }

    @Test
    public void anAlbumUriListsThatAlbumsTracksOnly() {
        insert(CrossMediaStore.Collection.CONTENT_URI, "track_id", 1, "title", "Alpha", "album_id", 7);
        insert(CrossMediaStore.Collection.CONTENT_URI, "track_id", 2, "title", "Beta", "album_id", 8);
        insert(CrossMediaStore.Collection.CONTENT_URI, "track_id", 3, "title", "Gamma", "album_id", 7);

        // Album 7 holds Alpha and Gamma, and Beta on album 8 is left out.
        Uri album = CrossMediaStore.Collection.getAlbumUri(7);
        assertEquals(Arrays.asList("Alpha", "Gamma"), rows(resolver.query(album, null, null, null, "title"), "title"));
        // A list's own filter narrows the album further.
        assertEquals(Arrays.asList("Gamma"), rows(resolver.query(album, null, "title LIKE ?", new String[]{"%amm%"}, null), "title"));
    }

    @Test
    public void aSessionsTracksJoinTheirSourcesInPlayingOrder() {
        // Alpha is logged in both sessions, so the later delete can show that Other keeps its own
        // numbering.
        long alpha = insert(CrossMediaStore.Collection.CONTENT_URI, "track_id", 1, "title", "Alpha", "artist", "Ann", "bpm", 124);
        long mix = insert(CrossMediaStore.MyMixes.CONTENT_URI, "title", "Friday mix", "_data", "/mix.ogg");
        long cloud = insert(CrossMediaStore.CollectionCloud.CONTENT_URI, "track_code_id", "sc-9", "title", "Cloudy", "artist", "Cid");
        long friday = insert(CrossMediaStore.History.CONTENT_URI, "name", "Friday", "creation_time", 1);
        long other = insert(CrossMediaStore.History.CONTENT_URI, "name", "Other", "creation_time", 2);
        // As the session manager logs them: one URI per source table.
        insert(CrossMediaStore.HistoryTracks.getContentUri(friday, CrossMediaStore.CollectionCloud.CONTENT_URI.toString()),
                "ref_id", cloud, "start_time", 10);
        // Each source table gets its own URI. The start times 10, 20 and 30 follow the insertion
        // order, which gives track numbers 1, 2 and 3.
        insert(CrossMediaStore.HistoryTracks.getContentUri(friday, CrossMediaStore.Collection.CONTENT_URI.toString()),
                "ref_id", alpha, "start_time", 20);
        insert(CrossMediaStore.HistoryTracks.getContentUri(friday, CrossMediaStore.MyMixes.CONTENT_URI.toString()),
                "ref_id", mix, "start_time", 30);
        insert(CrossMediaStore.HistoryTracks.getContentUri(other, CrossMediaStore.Collection.CONTENT_URI.toString()),
                "ref_id", alpha, "start_time", 40);

        Uri tracks = CrossMediaStore.HistoryTracks.getContentUri(friday);
        // The joined rows come from three tables. The cloud row has a null bpm, the mix row has
        // Personal mix as artist and an empty bpm, and ref_table names each source.
        List<String> joined = rows(resolver.query(tracks, null, null, null, null),
                "track_number", "title", "artist", "ref_table", "bpm");
        // With single-digit track numbers, sorting the strings puts them in track order.
        java.util.Collections.sort(joined);
        assertEquals(Arrays.asList("1|Cloudy|Cid|collectionCloud|null", "2|Alpha|Ann|collection|124",
                "3|Friday mix|Personal mix|myMixes|"), joined);

        // The session's own columns come without the join.
        assertEquals(Arrays.asList("1|" + cloud, "2|" + alpha, "3|" + mix),
                rows(resolver.query(tracks, new String[]{"track_number", "ref_id"}, null, null, "track_number"), "track_number", "ref_id"));

        // Removing a track closes the gap in the numbering of its session only.
        resolver.delete(tracks, "ref_table = ?", new String[]{"collectionCloud"});
        // Deleting track 1 moves Alpha to 1 and the mix to 2 within Friday, while Other's single
        // Alpha stays number 1.
        assertEquals(Arrays.asList("1|" + alpha, "2|" + mix),
                rows(resolver.query(tracks, new String[]{"track_number", "ref_id"}, null, null, "track_number"), "track_number", "ref_id"));
        assertEquals(Arrays.asList("1|" + alpha), rows(resolver.query(CrossMediaStore.HistoryTracks.getContentUri(other),
                new String[]{"track_number", "ref_id"}, null, null, null), "track_number", "ref_id"));
    }
}
