package mediastore;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.File;

/**
 * Stand-in for the device's media extractor, which Robolectric knows no file of unless a test
 * registers it: a RIFF WAVE file, found by its content, has one audio track whose format (sample
 * rate, channels, duration) is read from its header. Other files stay as Robolectric has them.
 */
@Implements(MediaExtractor.class)
public class MediaExtractorStandIn extends ShadowMediaExtractor {

    private MediaFormat format;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        long[] wave = MediaStoreProvider.readWav(new File(path), null);
        if (wave != null) {
            format = MediaFormat.createAudioFormat("audio/raw", (int) wave[0], (int) wave[1]);
            format.setLong(MediaFormat.KEY_DURATION, wave[2]);
        }
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected int getTrackCount() {
        return format != null ? 1 : super.getTrackCount();
    }

    @Implementation
    @Override
    protected MediaFormat getTrackFormat(int index) {
        return format != null && index == 0 ? format : super.getTrackFormat(index);
    }
}
