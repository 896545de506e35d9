/*
 * Sends level data to up to three vumeters, master first then players A and B, reading the volume
 * array as consecutive left/right pairs.
 */
package com.evlevan.crossdj;

import com.evlevan.crossdj.widgets.Vumeter;

public final class VolumesListenerFactory {

    private static final int NUM_VUMETERS = 3;
    public static final int MASTER_INDEX = 0;
    public static final int PLAYER_A_INDEX = 1;
    public static final int PLAYER_B_INDEX = 2;
    Vumeter[] vumeters = new Vumeter[NUM_VUMETERS];

    public VolumesListenerFactory() {
    }

    public void setVumeter(int index, Vumeter vumeter) {
        // Indices outside 0 to 2 are ignored.
        if (index >= vumeters.length || index < 0) return;
        vumeters[index] = vumeter;
    }

    /**
     * Pair k, volumes[2k] and volumes[2k+1], goes to vumeter k. Size 6 feeds all three, size 5
     * only the first two, since the last pair is incomplete. A null slot still uses up its pair.
     */
    public void volumesListener(float[] volumes,int size) {
        int stereoIdx = 0;
        int vumIdx = 0;
        while (stereoIdx + 1 < size && vumIdx < vumeters.length) {
            Vumeter vu = vumeters[vumIdx];

            if(vu!=null) {
                vu.updateSources(volumes[stereoIdx], volumes[stereoIdx + 1]);
            }
            stereoIdx += 2;
            vumIdx++;
        }
    }
}
