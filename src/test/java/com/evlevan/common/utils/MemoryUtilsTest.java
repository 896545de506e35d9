/*
 * Tests MemoryUtils.getCachingMode, which returns either null or a pair of cache place and frame
 * count. It works from a path, a duration in milliseconds, and the free memory reported by the
 * shadowed ActivityManager. Each test sets the free memory first and then reads the pair. One test
 * gives the extractor a track for the path, so its format, rather than the duration argument,
 * decides the frame count.
 */
package com.evlevan.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaFormat;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** A deck load asks where the decoded track is cached and how many frames to decode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MemoryUtilsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void setAvailableMemory(long bytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = bytes;
        // totalMem only has to stay above availMem; the tests vary availMem alone.
        info.totalMem = 2 * bytes;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(info);
    }

    @Test
    public void aTrackWithoutAnyKnownLengthCannotBeDecoded() {
        setAvailableMemory(1L << 32);
        // A zero duration and a path with no track known to the extractor give null, even with 4
        // GiB free.
        assertNull(MemoryUtils.getCachingMode(context, "/music/unknown.xyz", 0));
    }

    @Test
    public void aTrackGoesToMemoryWhenItsPcmFitsAQuarterOfFreeRamElseToDisk() {
        // one minute at 44.1 kHz stereo: 2 646 000 frames, 10 584 000 bytes of 16-bit PCM
        setAvailableMemory(4L * 10_584_000);
        Pair<Integer, Long> mode = MemoryUtils.getCachingMode(context, "/music/a.mp3", 60000.0);
        assertEquals(MemoryUtils.CACHE_IN_MEMORY, (int) mode.first);
        // 60 s at 44 100 frames per second is 2 646 000 frames.
        assertEquals(2_646_000L, (long) mode.second);

        // Four bytes less leaves a quarter of free memory one byte short of the 10 584 000 PCM
        // bytes, so the track goes to disk; the exact quarter in the first call still fit.
        setAvailableMemory(4L * 10_584_000 - 4);
        mode = MemoryUtils.getCachingMode(context, "/music/a.mp3", 60000.0);
        assertEquals(MemoryUtils.CACHE_ON_DISK, (int) mode.first);
    }

    @Test
    public void theFilesOwnFormatWinsOverTheMediaStoreDuration() {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 48000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        // Registers a mono 48 kHz track lasting 2 000 000 µs, that is 2 s, for this path with the
        // shadow extractor.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/b.mp3"), format, new byte[0]);
        setAvailableMemory(1L << 32);

        Pair<Integer, Long> mode = MemoryUtils.getCachingMode(context, "/music/b.mp3", 60000.0);
        // 2 s × 48 000 Hz = 96 000 frames, taken from the file's format; the 60 000 ms passed in
        // would have given far more.
        assertEquals(96_000L, (long) mode.second);
    }
}
