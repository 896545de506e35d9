package mediastore;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's media scanner, which Robolectric only records: a scanned file is
 * indexed by the media store stand-in (which also reads the storage on each query), and its audio
 * URI, or null when the store does not hold it, goes to the callback as the scanner reports it.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        if (paths == null) return;
        for (String path : paths) {
            context.getContentResolver().call(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "scan_file", path, null);
            if (callback == null) continue;
            Uri uri = null;
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
                cursor.close();
            }
            callback.onScanCompleted(path, uri);
        }
    }
}
