package com.evlevan.common.djmix;

/**
 * Mixer contract of a mix session: listenable mixer values and the parameters that can be set.
 */
public interface IMixMixer {

    /**
     * Values a listener can subscribe to; the order matches the native names of DjMixMixer.
     */
    public enum ListenableParam {
        MASTERVOL,
        CROSSFADER,
        VU_METERS,
        VOLUMEA,
        VOLUMEB,
        GAINA,
        GAINB,
        BASS_A,
        BASS_B,
        MID_A,
        MID_B,
        TREBLE_A,
        TREBLE_B,
        CUE_MONITOR_A,
        CUE_MONITOR_B,
        CUE_MONITOR_MIX,
        CUE_MONITOR_VOL,
        SAMPLER_GAINA,
        SAMPLER_GAINB,
        MASTERVOL_FROM_MIDI,
        MASTER_EQ_BASS,
        MASTER_EQ_MIDLOW,
        MASTER_EQ_MIDCENTER,
        MASTER_EQ_MIDHIGH,
        MASTER_EQ_TREBLE,
        ABL_PEERS_NUMBER
    }

    /**
     * Mixer controls passed to setMixerParameter and getMixerParameter; the native side reads them
     * by ordinal.
     */
    public enum Parameters {
        MASTER_VOL,
        CROSS_FADER,
        VOLUME_A,
        VOLUME_B,
        GAIN_A,
        GAIN_B,
        EQ_BASS_A,
        EQ_BASS_B,
        EQ_MID_A,
        EQ_MID_B,
        EQ_TREBBLE_A,
        EQ_TREBBLE_B,
        MONITOR_A,
        MONITOR_B,
        MONITOR_MIX,
        MONITOR_VOL,
        SAMPLER_GAIN_A,
        SAMPLER_GAIN_B,
        EQ_PRESET,
        MIX_MODE,
        INVERT_SPLIT_MONO
    }

    public boolean registerListener(ListenableParam param, String cbMethod, Object obj);

    public boolean unRegisterListener(Object obj);

    public void setMixerParameter(Parameters param, double value);

    public double getMixerParameter(Parameters param);
}
