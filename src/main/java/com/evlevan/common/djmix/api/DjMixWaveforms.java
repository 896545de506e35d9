/*
 * Native waveform renderer, driven by session creation, sizing, drawing and pinch scaling, plus
 * registration of listeners for the time range shown on deck A or B. Each ListenableParam maps by
 * ordinal to a native name and a callback signature, and registration goes through DjMixListening
 * under the WAVEFORM target.
 */
package com.evlevan.common.djmix.api;

public class DjMixWaveforms extends DjMixListening {
    public enum ListenableParam {
        TIME_RANGE_MS_A, TIME_RANGE_MS_B
    }

    private String[] ListenableParamName = {
            "time_range_ms_A",
            "time_range_ms_B"
    };

    /**
     * Both callbacks receive one double, the visible time range in milliseconds per the names, and
     * return void.
     */
    private String[] callbackSignature = {
            "(D)V",
            "(D)V"
    };

    public native void createGlSession();

    public native void init(int width, int height);

    public native void draw();

    public native void pinch(float scale);

    public native void resetScale();

    public native void setColours(int type, byte red, byte green, byte blue,
                                  byte redB, byte greenB, byte blueB, byte redZ, byte greenZ,
                                  byte blueZ);


    /**
     * For TIME_RANGE_MS_B (ordinal 1) this registers "time_range_ms_B" with signature "(D)V".
     */
    public boolean registerListener(ListenableParam paramCallbackToRegister, String instanceUUID, Object obj) {
        String paramHash = getClassName(obj);
        return registerListener(
                CBTarget.WAVEFORM, ListenableParamName[paramCallbackToRegister.ordinal()],
                paramHash, instanceUUID, callbackSignature[paramCallbackToRegister.ordinal()], obj);
    }

    public boolean unRegisterListener(Object obj) {
        return unRegisterListener(CBTarget.WAVEFORM, obj);
    }
}
