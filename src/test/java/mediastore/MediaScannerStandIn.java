package mediastore;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's media scanner, which Robolectric only records: a scanned file is
 * indexed by the media store stand-in, and its audio URI, or null when the store does not hold it,
 * goes to the callback as the scanner reports it.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        if (paths == null) return;
        for (String path : paths) {
            Uri uri = context.getContentResolver()
                    .call(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "scan_file", path, null).getParcelable("uri");
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
