package mediastore;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the device's media player, which Robolectric can't prepare unless a test tells it
 * the media: a RIFF WAVE file, found by its content, plays for the duration read from its header.
 * Other sources stay as Robolectric has them.
 */
@Implements(MediaPlayer.class)
public class MediaPlayerStandIn extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        long[] wave = MediaStoreProvider.readWav(new File(path), null);
        if (wave != null) {
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) (wave[2] / 1000), 0));
        }
        super.setDataSource(path);
    }
}
