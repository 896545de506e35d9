package com.evlevan.common.djmix.api;

/**
 * Base of the engine's api classes. The native engine keeps the table of listeners: each entry is
 * a target, a parameter name, and the object, method name and JNI signature it calls back when the
 * parameter changes.
 */
public class DjMixListening {

    /**
     * Callback targets of the native engine; the native side reads them by ordinal.
     */
    public enum CBTarget {
        PLAYER_A,
        PLAYER_B,
        MIXER,
        ANALYSER,
        ANALYSER_PLAYER_A,
        ANALYSER_PLAYER_B,
        AUTO_DJ,
        FX_A,
        FX_B,
        MIDI,
        RECORDER,
        REMOTE_MEDIA,
        SAMPLER_A,
        SAMPLER_B,
        WAVEFORM
    }

    /**
     * JNI-style name of the object's class, for example "com/evlevan/crossdj/PlayerFragment".
     */
    protected String getClassName(Object object) {
        return object.getClass().getName().replace('.', '/');
    }

    protected native boolean registerListener(CBTarget target, String paramName, String className, String methodName, String jniSignature, Object object);

    protected native boolean unRegisterListener(CBTarget target, Object object);

    protected native void registerListenerToNativeHandler(long nativeHandle, String paramName, String className, String methodName, String jniSignature, Object object);
}
