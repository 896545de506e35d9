package com.evlevan.common.djmix;

/**
 * Sampler contract of a mix session: two samplers (0 and 1) whose voices can be listened to and
 * stopped.
 */
public interface IMixSampler {

    public enum ListenableParam {
        NUM_PLAYING_VOICES,
        IS_LOOPING,
        ACTUAL_START
    }

    public boolean registerListener(int samplerIndex, ListenableParam param, String callBackName, Object object);

    public boolean unRegisterListener(int samplerIndex, Object object);

    public void stopAllVoices(int samplerIndex);
}
