package com.evlevan.common.utils;

/**
 * Stands in for the missing BeatUtils of the common library: beat counts to time at a tempo.
 */
public final class BeatUtils {

    private BeatUtils() {
    }

    /**
     * Length in milliseconds of beats at bpm (60000 / bpm ms per beat; 16 beats at 120 BPM give
     * 8000 ms). A tempo that is not positive gives 0.
     */
    public static double convertMixLengthBeatsIntoMs(double bpm, double beats) {
        if (bpm <= 0) {
            return 0;
        }
        return beats * 60000.0 / bpm;
    }
}
