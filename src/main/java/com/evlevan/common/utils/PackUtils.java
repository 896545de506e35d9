package com.evlevan.common.utils;

import com.evlevan.mvlib.R;

/**
 * Stands in for the missing PackUtils of the common library: the label of a sample pack's genre
 * category, as the pack store's JSON numbers it ("category", 26 when absent). The numbering is
 * this file's: 1 to 8 name genres, every other id is "Other".
 */
public final class PackUtils {

    private static final int[] CATEGORY_RES = {
            R.string.pack_category_other,
            R.string.pack_category_house,
            R.string.pack_category_techno,
            R.string.pack_category_hip_hop,
            R.string.pack_category_edm,
            R.string.pack_category_dubstep,
            R.string.pack_category_drum_and_bass,
            R.string.pack_category_trap,
            R.string.pack_category_pop,
    };

    private PackUtils() {
    }

    /** String resource naming the category id. */
    public static int getCategoryResFromID(int categoryId) {
        if (categoryId <= 0 || categoryId >= CATEGORY_RES.length) {
            return R.string.pack_category_other;
        }
        return CATEGORY_RES[categoryId];
    }
}
