/*
 * Tests what adding tracks to the automix queue puts in it, driving MediaQueue and
 * CrossPlaylistManager against the CrossContentProvider registered in setUp. Each test starts from
 * the four collection songs that setUp inserts. Each test then reads the queue back through the
 * AutomixQueue URI and compares titles in cursor order, so a list equality checks queue order,
 * while containsAll checks membership only. The playlist test also registers a media store
 * provider and links collection rows to its audio rows through track_id.
 */
package com.dj.mixer.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.db.CrossPlaylistManager;
import mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding to the automix queue from the library: the provider's "insert_automix_tracks" call. */
@RunWith(RobolectricTestRunner.class)
public class AutomixQueueInsertTest {

    private Application app;
    /**
     * Gives each song a distinct track_id starting at 100 in insertion order: Zeta 100, Alpha 101,
     * Beta 102, Gamma 103.
     */
    private int nextTrackId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority, so the content resolver calls below,
        // including those made inside MediaQueue, reach it.
        Robolectric.setupContentProvider(CrossContentProvider.class, CrossContentProvider.AUTHORITY);
        // title, folder, album, track number
        song("Zeta", "/sdcard/Music/a", 10, 2);
        // Zeta is inserted before Alpha but has the higher track number, so the album test can
        // only pass if the album is ordered by track number, not by insertion.
        song("Alpha", "/sdcard/Music/a", 10, 1);
        song("Beta", "/sdcard/Music/b", 20, 1);
        // Gamma lives in a subfolder of /sdcard/Music/a, which lets the folder test check that
        // only files directly inside the folder are added.
        song("Gamma", "/sdcard/Music/a/deeper", 30, 1);
    }

    private void song(String title, String folder, long albumId, int track) {
        ContentValues values = new ContentValues();
        values.put("track_id", 100 + nextTrackId++);
        values.put("title", title);
        // The file path is folder + "/" + title + ".mp3", for example "/sdcard/Music/a/Zeta.mp3";
        // the folder test matches on this path.
        values.put("_data", folder + "/" + title + ".mp3");
        values.put("duration", 180000);
        values.put("album_id", albumId);
        values.put("track", track);
        app.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, values);
    }

    private long idOf(String title) {
        // Expects exactly one row per title; moveToFirst's result is not checked, so an unknown
        // title makes getLong throw.
        Cursor c = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"_id"}, "title=?", new String[]{title}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        // Null projection, selection and sort order: titles come back in the order the provider
        // returns the queue's rows.
        Cursor c = app.getContentResolver().query(CrossMediaStore.AutomixQueue.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex("title")));
        }
        c.close();
        return titles;
    }

    /**
     * positionOffset is left at its default, which the later tests show means appending to the
     * end.
     */
    private PlaylistManager.AddPlaylistParameter param(PlaylistManager.AddTypes type, long id, String path) {
        PlaylistManager.AddPlaylistParameter p = new PlaylistManager.AddPlaylistParameter();
        p.addType = type;
        p.id = id;
        p.path = path;
        return p;
    }

    @Test
    public void songsAreAppendedInTheOrderTheyAreAdded() {
        MediaQueue queue = MediaQueue.getInstance(app);
        queue.add(param(PlaylistManager.AddTypes.MEDIA, idOf("Zeta"), null));
        queue.add(param(PlaylistManager.AddTypes.MEDIA, idOf("Beta"), null));
        assertEquals(Arrays.asList("Zeta", "Beta"), queueTitles());
    }

    @Test
    public void addingReportsSuccess() {
        assertTrue(CrossPlaylistManager.getInstance(app).addTo(CrossMediaStore.AutomixQueue.CONTENT_URI,
                param(PlaylistManager.AddTypes.MEDIA, idOf("Alpha"), null)));
    }

    @Test
    public void anAlbumComesInTrackOrder() {
        // Album 10 holds Zeta (track 2) and Alpha (track 1), so the expected order is Alpha, Zeta.
        MediaQueue.getInstance(app).add(param(PlaylistManager.AddTypes.ALBUM, 10, null));
        assertEquals(Arrays.asList("Alpha", "Zeta"), queueTitles());
    }

    @Test
    public void aFolderBringsItsOwnFilesOnly() {
        // The id is -1 and the folder comes through path; Beta (folder b) and Gamma (a/deeper)
        // must be left out, and the order of the two is not asserted.
        MediaQueue.getInstance(app).add(param(PlaylistManager.AddTypes.LOCAL_FOLDER, -1, "/sdcard/Music/a"));
        List<String> titles = queueTitles();
        assertEquals(2, titles.size());
        assertTrue(titles.containsAll(Arrays.asList("Alpha", "Zeta")));
    }

    @Test
    public void aPlaylistKeepsItsOwnOrder() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // Writes a 64-byte file and returns the _id of the media store row whose _data equals its
        // path; the test expects that row to exist once the file is written.
        long first = audioId(new File(music, "one.mp3"));
        long second = audioId(new File(music, "two.mp3"));
        // Each collection row's track_id is set to the media store audio id, which is how the
        // playlist's members are matched to collection songs.
        songWithTrackId("One", first);
        songWithTrackId("Two", second);
        ContentValues name = new ContentValues();
        name.put(MediaStore.Audio.Playlists.NAME, "Set");
        Uri playlist = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name);
        // The new playlist's id is the last path segment of the URI that insert returns.
        long playlistId = Long.parseLong(playlist.getLastPathSegment());
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // The second file gets play order 1 and the first gets 2, so the expected queue Two, One
        // is the reverse of insertion order and proves play order wins.
        member(members, second, 1);
        member(members, first, 2);

        MediaQueue.getInstance(app).add(param(PlaylistManager.AddTypes.PLAYLIST, playlistId, null));
        assertEquals(Arrays.asList("Two", "One"), queueTitles());
    }

    private long audioId(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "_data=?", new String[]{file.getPath()}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private void songWithTrackId(String title, long trackId) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("title", title);
        values.put("_data", "/sdcard/Music/" + title + ".mp3");
        values.put("duration", 180000);
        app.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, values);
    }

    private void member(Uri members, long audioId, int playOrder) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
        app.getContentResolver().insert(members, values);
    }

    @Test
    public void aTrackAddedDuringAutomixGoesRightAfterTheTrackPlaying() {
        MediaQueue queue = MediaQueue.getInstance(app);
        // Queue is now Alpha, Zeta; appending Gamma gives Alpha, Zeta, Gamma.
        queue.add(param(PlaylistManager.AddTypes.ALBUM, 10, null));
        queue.add(param(PlaylistManager.AddTypes.MEDIA, idOf("Gamma"), null));
        // what PlayerFragment does while automix plays the queue's index 0
        PlaylistManager.AddPlaylistParameter p = param(PlaylistManager.AddTypes.MEDIA, idOf("Beta"), null);
        // Offset 0 places Beta right after index 0, at index 1: Alpha, Beta, Zeta, Gamma.
        p.positionOffset = 0;
        queue.add(p);
        assertEquals(Arrays.asList("Alpha", "Beta", "Zeta", "Gamma"), queueTitles());
    }

    @Test
    public void aTrackAddedAfterTheLastOneIsAppendedSoTheNextGoesRightAfterIt() {
        MediaQueue queue = MediaQueue.getInstance(app);
        queue.add(param(PlaylistManager.AddTypes.ALBUM, 10, null));
        // what MediaQueue.addNext gives while the queue's last track (index 1) plays
        PlaylistManager.AddPlaylistParameter p = param(PlaylistManager.AddTypes.MEDIA, idOf("Beta"), null);
        // The queue holds Alpha, Zeta (indexes 0 and 1); offset 2 reaches past its end, and Beta
        // is expected to be appended at index 2.
        p.positionOffset = 2;
        queue.add(p);
        // what PlayerFragment does while automix plays Beta, at index 2
        p = param(PlaylistManager.AddTypes.MEDIA, idOf("Gamma"), null);
        // Offset 2 now points at Beta, so Gamma goes to index 3, which is again the end: Alpha,
        // Zeta, Beta, Gamma.
        p.positionOffset = 2;
        queue.add(p);
        assertEquals(Arrays.asList("Alpha", "Zeta", "Beta", "Gamma"), queueTitles());
    }
}
