/*
 * Exposes the native mixer through IMixMixer. Registration uses the ListenableParam ordinal to
 * pick one of 26 callback names and the JNI signature at the same index, then registers them under
 * the MIXER target. Parameter reads and writes go straight to native code.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixMixer;

public class DjMixMixer extends DjMixListening implements IMixMixer {


    /**
     * Must match the order of IMixMixer.ListenableParam entry for entry, since the ordinal is the
     * only link; a mismatch would bind a callback to the wrong event or signature.
     */
    private static final String[] ListenableParamName =
            {
                    "master_vol",
                    "cross_fader",
                    "vu_meters",
                    "volumeA",
                    "volumeB",
                    "gainA",
                    "gainB",
                    "bassA",
                    "bassB",
                    "midA",
                    "midB",
                    "trebleA",
                    "trebleB",
                    "cueMonitorA",
                    "cueMonitorB",
                    "monitorMix",
                    "monitorVol",
                    "samplerA_gain",
                    "samplerB_gain",
                    "master_vol_from_midi",
                    "masterEq_Bass",
                    "masterEq_MidLow",
                    "masterEq_MidCenter",
                    "masterEq_MidHigh",
                    "masterEq_Treble",
                    "abl_peers_number"
            };

    // JNI type signatures of the callbacks
    private static final String[] callbackSignature =
            {
                    "(D)V",
                    "(D)V",
                    "([FI)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(I)V",
                    "(I)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(I)V"
            };

    @Override
    public boolean registerListener(ListenableParam lParameter, String callbackMethodName, Object object) {
        String className = getClassName(object);
        // An enum with more than 26 values would cause an out-of-bounds index here.
        return registerListener(CBTarget.MIXER,
                ListenableParamName[lParameter.ordinal()],
                className,
                callbackMethodName,
                callbackSignature[lParameter.ordinal()],
                object);
    }

    @Override
    public boolean unRegisterListener(Object object) {
        return unRegisterListener(CBTarget.MIXER, object);
    }

    @Override
    public native void setMixerParameter(Parameters param, double value);

    @Override
    public native double getMixerParameter(Parameters param);
}
