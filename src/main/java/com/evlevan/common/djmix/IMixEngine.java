/*
 * Contract of the engine behind a mix session; DjMixSession calls initialize with the device's
 * rate and buffer size and its mode as output API, useFastMixer at start-up and shutdown at exit.
 */
package com.evlevan.common.djmix;

/**
 * Engine-wide contract of a mix session: audio set-up and shutdown, output routing and the global
 * processing options.
 */
public interface IMixEngine {

    /**
     * Returns whether the engine started; DjMixSession reports a false result to its initializer.
     */
    public boolean initialize(int sampleRate, int bufferSize, String outputAPI, String inputAPI, String outputDeviceName, String inputDeviceName, boolean inputEnabled, boolean processingEnabled, Object e);

    public boolean shutdown();

    public void useFastMixer(boolean use);

    public void changeAudioOutState(boolean state);

    public void setOutputsNumber(int num);

    public void enableABLink(boolean state);

    public void setABLinkLatency(double latency);

    public void setDecoderOption(int option);

    public void startOfflineRendering(String name);

    public void stopOfflineRendering();

    public void setSnapAndQuantize(boolean snapAndQuantize);

    public void setSamplerQuantize(int nbBeat);

    public void setSyncMode(int mainDeck);

    public boolean hasNeon();

    public long getTotalMemoryUsedForCaching();

    public void setMasterLimiter(boolean enable);
}
