package com.evlevan.crossdj.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the missing KeyUtils: the Camelot wheel notation of musical keys. The collection
 * stores a track's key as its index in CamelotKeys (harmonic_key, -1 when unknown); the analyser
 * reports keys by name.
 */
public final class KeyUtils {

    /** The wheel position by position, minor (A) then major (B): 1A, 1B, 2A, 2B ... 12A, 12B. */
    public static final List<String> CamelotKeys = Collections.unmodifiableList(Arrays.asList(
            "1A", "1B", "2A", "2B", "3A", "3B", "4A", "4B", "5A", "5B", "6A", "6B",
            "7A", "7B", "8A", "8B", "9A", "9B", "10A", "10B", "11A", "11B", "12A", "12B"));

    private KeyUtils() {
    }

    /** The key name stored at index, or "" for an index outside the wheel (such as -1). */
    public static String getKeyFromIndex(int index) {
        if (index < 0 || index >= CamelotKeys.size()) {
            return "";
        }
        return CamelotKeys.get(index);
    }
}
