/*
 * Binds every IMixEngine method to native code through JNI, with no Java logic of its own, so each
 * call's result and effects come from the native engine.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixEngine;

/**
 * Engine side of the DjMix session: every call goes to the native engine.
 */
public class DjMixEngine implements IMixEngine {

    /**
     * On a false result DjMixSession reports an error but keeps building its components; it calls
     * this again with new values when the rate or buffer size changes.
     */
    @Override
    public native boolean initialize(int sampleRate, int bufferSize, String outputAPI, String inputAPI, String outputDeviceName, String inputDeviceName, boolean inputEnabled, boolean processingEnabled, Object e);

    @Override
    public native boolean shutdown();

    @Override
    public native void useFastMixer(boolean use);

    @Override
    public native void changeAudioOutState(boolean state);

    @Override
    public native void setOutputsNumber(int num);

    @Override
    public native void enableABLink(boolean state);

    @Override
    public native void setABLinkLatency(double latency);

    @Override
    public native void setDecoderOption(int option);

    @Override
    public native void startOfflineRendering(String name);

    @Override
    public native void stopOfflineRendering();

    @Override
    public native void setSnapAndQuantize(boolean snapAndQuantize);

    @Override
    public native void setSamplerQuantize(int nbBeat);

    @Override
    public native void setSyncMode(int mainDeck);

    /**
     * Feeds the third value of DjMixSession.getInfoForEmail.
     */
    @Override
    public native boolean hasNeon();

    @Override
    public native long getTotalMemoryUsedForCaching();

    @Override
    public native void setMasterLimiter(boolean enable);
}
