package com.evlevan.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Pair;

import java.util.Locale;

/**
 * Stands in for the missing MemoryUtils of the common library: RAM and storage sizes (for the
 * support mail and the recorder's free-space check) and the choice of where the engine caches a
 * deck track's decoded audio.
 */
public final class MemoryUtils {

    /** setPlayerTrack buffer modes: the whole decoded track in RAM, or decoded to a disk cache. */
    public static final int CACHE_IN_MEMORY = 0;
    public static final int CACHE_ON_DISK = 1;

    private static final long MB = 1024L * 1024L;
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_CHANNELS = 2;

    private MemoryUtils() {
    }

    /**
     * Where to cache the decoded track at path and how many frames to decode: (CACHE_IN_MEMORY or
     * CACHE_ON_DISK, frame count). Sample rate, channels and length come from the file's first
     * track; a file the extractor cannot read falls back to durationMs (the length the media store
     * found) at 44.1 kHz stereo. Null when neither gives a length: the format cannot be decoded
     * here. The track goes to RAM when its 16-bit PCM takes at most a quarter of the available
     * memory and the system is not low on memory, else to disk.
     */
    public static Pair<Integer, Long> getCachingMode(Context context, String path, double durationMs) {
        int sampleRate = DEFAULT_SAMPLE_RATE;
        int channels = DEFAULT_CHANNELS;
        long durationUs = durationMs > 0 ? (long) (durationMs * 1000) : 0;

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            if (extractor.getTrackCount() > 0) {
                MediaFormat format = extractor.getTrackFormat(0);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        if (durationUs <= 0) {
            return null;
        }

        final long frames = sampleRate * durationUs / 1000000L;
        final long decodedBytes = frames * channels * 2;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        final boolean fitsInMemory = !memoryInfo.lowMemory && decodedBytes <= memoryInfo.availMem / 4;

        return new Pair<>(fitsInMemory ? CACHE_IN_MEMORY : CACHE_ON_DISK, frames);
    }

    public static String GetRAMSizeString(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return formatSize(memoryInfo.totalMem);
    }

    /** Free space on the external storage, in megabytes. */
    public static long getAvailableExternalMemorySize() {
        return Environment.getExternalStorageDirectory().getUsableSpace() / MB;
    }

    public static String getAvailableExternalMemorySizeString() {
        return formatSize(Environment.getExternalStorageDirectory().getUsableSpace());
    }

    public static String getTotalExternalMemorySizeString() {
        return formatSize(Environment.getExternalStorageDirectory().getTotalSpace());
    }

    public static String getAvailableInternalMemorySizeString() {
        return formatSize(Environment.getDataDirectory().getUsableSpace());
    }

    public static String getTotalInternalMemorySizeString() {
        return formatSize(Environment.getDataDirectory().getTotalSpace());
    }

    private static String formatSize(long bytes) {
        if (bytes >= 1024 * MB) {
            return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * MB));
        }
        return (bytes / MB) + " MB";
    }
}
