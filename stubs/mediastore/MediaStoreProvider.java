/*
 * Keeps its rows in an SQLite database of four tables and derives albums, artists, genres and
 * playlist tracks as views over them. Every query except one on a playlist URI first rescans
 * external storage in one transaction, which the platform's store does not do on a query. Audio
 * rows can be deleted but are never inserted or updated through the provider; only playlists and
 * their members take every kind of write.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric does not provide.
 * Its audio rows come from the audio files really found on the device's external storage (apps' own
 * folders only for a file the media scanner is asked for, through call("scan_file", path)): path,
 * title (the file name, or the RIFF INFO tags of a WAV file with its artist, album and genre) and
 * the duration read from a RIFF WAVE header, found by the file's content whatever its extension.
 * Files it cannot read get duration 0. Albums, artists and
 * genres are derived from those rows; playlists and their members are stored as they are inserted
 * (members on the playlist's URI too), moved (Members.moveItem) and deleted.
 * The start command and the tests register it with Robolectric.setupContentProvider.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4, ARTIST_ALBUMS = 5,
            GENRES = 6, GENRE_MEMBERS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, PLAYLIST_MEMBERS = 10,
            PLAYLIST_MEMBER_ID = 11;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", MEDIA);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
    }

    /**
     * Audio is recognised by these six extensions alone. The platform's scanner goes by MIME type
     * and also takes other audio formats, which stay out of this store.
     */
    private static final String[] AUDIO_EXTENSIONS = {".wav", ".mp3", ".ogg", ".m4a", ".aac", ".flac"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "mediastore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER,"
                        + " duration INTEGER, artist_id INTEGER, artist TEXT, composer TEXT, album_id INTEGER,"
                        + " album TEXT, year INTEGER, track INTEGER, is_music INTEGER DEFAULT 1, genre TEXT)");
                db.execSQL("CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT,"
                        + " UNIQUE(kind, name))");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist,"
                        + " artist_id, COUNT(*) AS numsongs, MIN(year) AS minyear, NULL AS album_art,"
                        + " album AS album_key FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist AS artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW genres AS SELECT _id, name FROM names WHERE kind = 'genre'"
                        + " AND name IN (SELECT genre FROM audio)");
                db.execSQL("CREATE VIEW playlist_audio AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                        + " m.audio_id AS audio_id, m.play_order AS play_order, a._data AS _data,"
                        + " a.title AS title, a.artist AS artist, a.album AS album, a.duration AS duration,"
                        + " a.album_id AS album_id, a.artist_id AS artist_id, a._display_name AS _display_name"
                        + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        if (match <= GENRE_MEMBERS) {
            scanExternalStorage(db);
        }
        String table;
        switch (match) {
            case MEDIA:
                table = "audio";
                break;
            case MEDIA_ID:
                table = "audio";
                selection = and(selection, "_id = " + ContentUris.parseId(uri));
                break;
            case ALBUMS:
                table = "albums";
                break;
            case ARTISTS:
                table = "artists";
                break;
            case ARTIST_ALBUMS:
                table = "albums";
                selection = and(selection, "artist_id = " + uri.getPathSegments().get(3));
                break;
            case GENRES:
                table = "genres";
                break;
            case GENRE_MEMBERS:
                table = "(SELECT audio.*, _id AS audio_id, " + uri.getPathSegments().get(3) + " AS genre_id"
                        + " FROM audio WHERE genre = (SELECT name FROM names WHERE _id = "
                        + uri.getPathSegments().get(3) + "))";
                break;
            case PLAYLISTS:
                table = "playlists";
                break;
            case PLAYLIST_ID:
                table = "playlists";
                selection = and(selection, "_id = " + ContentUris.parseId(uri));
                break;
            case PLAYLIST_MEMBERS:
                table = "playlist_audio";
                selection = and(selection, "playlist_id = " + uri.getPathSegments().get(3));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis() / 1000;
        Uri result;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                values = new ContentValues(values);
                if (!values.containsKey("date_added")) values.put("date_added", now);
                values.put("date_modified", now);
                result = ContentUris.withAppendedId(uri, db.insert("playlists", null, values));
                break;
            case PLAYLIST_ID:
                // As the platform's media provider does, a playlist's own URI takes member rows too.
            case PLAYLIST_MEMBERS:
                values = new ContentValues(values);
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                result = ContentUris.withAppendedId(uri, db.insert("playlist_members", null, values));
                break;
            // Here audio rows come only from scanning, whereas the platform's provider also
            // accepts inserts on the audio media URIs.
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                count = db.delete("playlists", selection, selectionArgs);
                db.execSQL("DELETE FROM playlist_members WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
                break;
            case PLAYLIST_ID:
                count = db.delete("playlists", and(selection, "_id = " + ContentUris.parseId(uri)), selectionArgs);
                db.execSQL("DELETE FROM playlist_members WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
                break;
            case PLAYLIST_MEMBERS:
                count = db.delete("playlist_members", and(selection, "playlist_id = " + uri.getPathSegments().get(3)), selectionArgs);
                break;
            case PLAYLIST_MEMBER_ID:
                count = db.delete("playlist_members", and(selection, "_id = " + ContentUris.parseId(uri)), selectionArgs);
                break;
            case MEDIA:
            case MEDIA_ID:
                // The row goes with its file, as it would once the scanner no longer finds it.
                Cursor files = query(uri, new String[]{"_data"}, selection, selectionArgs, null);
                count = 0;
                while (files.moveToNext()) {
                    new File(files.getString(0)).delete();
                    count += db.delete("audio", "_data = ?", new String[]{files.getString(0)});
                }
                files.close();
                break;
            default:
                throw new UnsupportedOperationException("Delete not supported on " + uri);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                count = db.update("playlists", values, selection, selectionArgs);
                break;
            case PLAYLIST_ID:
                count = db.update("playlists", values, and(selection, "_id = " + ContentUris.parseId(uri)), selectionArgs);
                break;
            case PLAYLIST_MEMBERS:
                count = db.update("playlist_members", values, and(selection, "playlist_id = " + uri.getPathSegments().get(3)), selectionArgs);
                break;
            case PLAYLIST_MEMBER_ID:
                if (uri.getBooleanQueryParameter("move", false)) {
                    // Members.moveItem: the last segment and play_order are positions in the list.
                    count = moveMember(db, uri.getPathSegments().get(3), (int) ContentUris.parseId(uri),
                            values.getAsInteger("play_order"));
                    break;
                }
                count = db.update("playlist_members", values, and(selection, "_id = " + ContentUris.parseId(uri)), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Update not supported on " + uri);
        }
        notifyChange(uri);
        return count;
    }

    /** Tells the observers of the changed rows, and those of the playlist's members list. */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        int match = MATCHER.match(uri);
        if (match == PLAYLIST_ID || match == PLAYLIST_MEMBER_ID) {
            List<String> segments = uri.getPathSegments();
            getContext().getContentResolver().notifyChange(MediaStore.Audio.Playlists.Members.getContentUri(
                    segments.get(0), Long.parseLong(segments.get(3))), null);
        }
    }

    /** Moves the member at position from to position to; the play orders become the positions. */
    private static int moveMember(SQLiteDatabase db, String playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        Cursor members = db.query("playlist_members", new String[]{"_id"}, "playlist_id = ?",
                new String[]{playlistId}, null, null, "play_order, _id");
        while (members.moveToNext()) ids.add(members.getLong(0));
        members.close();
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) return 0;
        ids.add(to, ids.remove(from));
        ContentValues order = new ContentValues();
        for (int i = 0; i < ids.size(); i++) {
            order.put("play_order", i);
            db.update("playlist_members", order, "_id = ?", new String[]{String.valueOf(ids.get(i))});
        }
        return Math.abs(to - from) + 1;
    }

    @Override
    public String getType(Uri uri) {
        // The platform's provider answers each of its URIs with a MIME type; this one gives null
        // for every URI.
        return null;
    }

    private static String and(String selection, String clause) {
        return selection == null || selection.isEmpty() ? clause : "(" + selection + ") AND " + clause;
    }

    /** Brings the audio rows in line with the audio files now on the external storage. */
    private void scanExternalStorage(SQLiteDatabase db) {
        Set<String> found = new HashSet<>();
        collectAudioFiles(Environment.getExternalStorageDirectory(), found);
        // Robolectric keeps the public folders (Music…) apart from that directory.
        File publicRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile();
        if (!publicRoot.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            collectAudioFiles(publicRoot, found);
        }
        db.beginTransaction();
        try {
            Cursor known = db.query("audio", new String[]{"_data"}, null, null, null, null, null);
            Set<String> present = new HashSet<>();
            while (known.moveToNext()) {
                // A file the scanner was asked for stays indexed while it exists, even in an app's folder.
                if (found.contains(known.getString(0)) || new File(known.getString(0)).isFile()) {
                    present.add(known.getString(0));
                } else {
                    db.delete("audio", "_data = ?", new String[]{known.getString(0)});
                }
            }
            known.close();
            for (String path : found) {
                if (!present.contains(path)) {
                    db.insert("audio", null, describe(db, new File(path)));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void collectAudioFiles(File dir, Set<String> found) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                // As on a device, apps' own folders (Android/data, Android/obb) are not walked.
                boolean appsOwn = file.getParentFile().getName().equals("Android")
                        && (file.getName().equals("data") || file.getName().equals("obb"));
                if (!appsOwn) collectAudioFiles(file, found);
            } else if (isAudio(file)) {
                found.add(file.getAbsolutePath());
            }
        }
    }

    private static boolean isAudio(File file) {
        String name = file.getName().toLowerCase();
        for (String extension : AUDIO_EXTENSIONS) {
            if (name.endsWith(extension)) return true;
        }
        return false;
    }

    /**
     * "scan_file": the media scanner indexes the audio file that arg names
     * (MediaScannerConnection.scanFile); the bundle's "uri" is its audio row, null when it is none.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        File file = new File(arg);
        Bundle result = new Bundle();
        if ("scan_file".equals(method) && file.isFile() && isAudio(file)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            long id;
            try (Cursor known = db.query("audio", new String[]{"_id"}, "_data = ?",
                    new String[]{file.getAbsolutePath()}, null, null, null)) {
                id = known.moveToFirst() ? known.getLong(0) : db.insert("audio", null, describe(db, file));
            }
            result.putParcelable("uri", ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        }
        return result;
    }

    private ContentValues describe(SQLiteDatabase db, File file) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        // Only a RIFF WAVE file gets a duration, set by readWav below. Every other format stays at
        // 0, where the platform's scanner reads each file's own length.
        values.put(MediaStore.Audio.Media.DURATION, 0L);
        values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Audio.Media.ALBUM, file.getParentFile().getName());
        readWav(file, values);
        values.put(MediaStore.Audio.Media.ARTIST_ID, nameId(db, "artist", values.getAsString(MediaStore.Audio.Media.ARTIST)));
        values.put(MediaStore.Audio.Media.ALBUM_ID, nameId(db, "album", values.getAsString(MediaStore.Audio.Media.ALBUM)));
        if (values.getAsString("genre") != null) nameId(db, "genre", values.getAsString("genre"));
        return values;
    }

    private static long nameId(SQLiteDatabase db, String kind, String name) {
        Cursor cursor = db.query("names", new String[]{"_id"}, "kind = ? AND name = ?", new String[]{kind, name}, null, null, null);
        try {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("name", name);
        return db.insert("names", null, values);
    }

    /**
     * Reads a RIFF WAVE file's format (fmt channels, sample rate and byte rate, data size) and, into
     * values when given, its duration and INFO tags. Returns {sample rate, channels, duration in
     * microseconds}, or null when the file is no RIFF WAVE. The media framework stand-ins of the
     * tests answer with it too.
     */
    public static long[] readWav(File file, ContentValues values) {
        // Tags come only from a WAV file's RIFF INFO chunk. An MP3 or other file keeps its file
        // name as title, the unknown artist and its folder name as album, where the platform reads
        // the file's own tags.
        long[] format = null;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, StandardCharsets.US_ASCII))) return null;
            in.skipBytes(8);
            long channels = 0, sampleRate = 0, byteRate = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                String chunk = new String(id, StandardCharsets.US_ASCII);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                long next = in.getFilePointer() + size + (size & 1);
                if (chunk.equals("fmt ")) {
                    in.skipBytes(2);
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                } else if (chunk.equals("data") && byteRate > 0) {
                    format = new long[]{sampleRate, channels, size * 1000000 / byteRate};
                    if (values != null) values.put(MediaStore.Audio.Media.DURATION, size * 1000 / byteRate);
                } else if (chunk.equals("LIST") && values != null) {
                    readInfo(in, next, values);
                }
                in.seek(next);
            }
        } catch (IOException e) {
            // An unreadable file keeps duration 0 and its file name as title.
        }
        return format;
    }

    private static void readInfo(RandomAccessFile in, long end, ContentValues values) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        if (!"INFO".equals(new String(id, StandardCharsets.US_ASCII))) return;
        while (in.getFilePointer() + 8 <= end) {
            in.readFully(id);
            int size = Integer.reverseBytes(in.readInt());
            byte[] text = new byte[size];
            in.readFully(text);
            if ((size & 1) == 1) in.skipBytes(1);
            String value = new String(text, StandardCharsets.UTF_8).replace("\0", "").trim();
            switch (new String(id, StandardCharsets.US_ASCII)) {
                case "INAM":
                    values.put(MediaStore.Audio.Media.TITLE, value);
                    break;
                case "IART":
                    values.put(MediaStore.Audio.Media.ARTIST, value);
                    break;
                case "IPRD":
                    values.put(MediaStore.Audio.Media.ALBUM, value);
                    break;
                case "IGNR":
                    values.put("genre", value);
                    break;
                default:
                    break;
            }
        }
    }
}
