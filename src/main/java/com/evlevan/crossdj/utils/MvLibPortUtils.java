/*
 * Builds MediaInfo track records from two sources: a cursor row from an audio media table, read by
 * column name, or the extras of an Intent describing a single track. Both parse the duration only
 * when it is a string of digits, and both turn artwork into a string uri.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evlevan.common.media.MediaInfo;

public final class MvLibPortUtils {

    public static final MediaInfo getMediaInfoFromCursor(Cursor cursor) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.Id = cursor.getLong(cursor.getColumnIndex("_id"));
        mediaInfo.mvUniqueId = cursor.getString(cursor.getColumnIndex("track_id"));
        mediaInfo.title = cursor.getString(cursor.getColumnIndex("title"));
        mediaInfo.album = cursor.getString(cursor.getColumnIndex("album"));
        mediaInfo.artist = cursor.getString(cursor.getColumnIndex("artist"));
        mediaInfo.Bpm = cursor.getLong(cursor.getColumnIndex("bpm"));

        // A negative key means none is known, and Key stays unset; otherwise the value indexes
        // KeyUtils.CamelotKeys.
        int HarmonicKey = cursor.getInt(cursor.getColumnIndex("harmonic_key"));
        if(HarmonicKey >= 0) {
            mediaInfo.Key = KeyUtils.CamelotKeys.get(HarmonicKey);
        }

        mediaInfo.filePath = cursor.getString(cursor.getColumnIndex("_data"));

        String durationString = cursor.getString(cursor.getColumnIndex("duration"));
        // Only strings made only of digits are parsed: "215000" becomes 215000.0 ms, while "215.5"
        // or an empty value leaves durationMs at its default.
        if (!TextUtils.isEmpty(durationString) && TextUtils.isDigitsOnly(durationString)) {
            mediaInfo.durationMs = Double.parseDouble(durationString);
        }
        mediaInfo.sourceType = 0;

        // Unlike the other columns, album_id is required: getColumnIndexOrThrow throws
        // IllegalArgumentException if the cursor lacks it.
        long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
        // Artwork is the album-art content uri with the album id appended as the last path
        // segment.
        mediaInfo.artworkPath = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
        return  mediaInfo;
    }

    public static final MediaInfo getMediaInfoFromIntent(Intent intent) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.Id = 0;
        mediaInfo.mvUniqueId = intent.getStringExtra("trackUniqueId");
        // getExtras is called without a null check, so the intent must carry extras.
        String durationString = intent.getExtras().getString("duration");
        mediaInfo.durationMs = 0;
        if (!TextUtils.isEmpty(durationString) && TextUtils.isDigitsOnly(durationString)) {
            mediaInfo.durationMs = Double.parseDouble(durationString);
        }
        mediaInfo.title = intent.getExtras().getString("title");
        mediaInfo.album = null;// no Album
        mediaInfo.artist = intent.getExtras().getString("artist");
        // The artworkUri extra is required, because toString is called on it directly.
        mediaInfo.artworkPath = intent.getParcelableExtra("artworkUri")
                                        .toString();
        mediaInfo.filePath = intent.getStringExtra("trackPath");

        return  mediaInfo;
    }
}
