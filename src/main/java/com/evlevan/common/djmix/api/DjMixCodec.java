package com.evlevan.common.djmix.api;

import java.nio.ByteBuffer;

/**
 * Connects the native decoder to Java, so native code can request decoded data, seeks and release.
 * Registration here goes to a native handler keyed by a media handle rather than to a fixed
 * target, while data, end of stream, format info and buffers are pushed back through the protected
 * native methods.
 */
public class DjMixCodec extends DjMixListening {
    public enum ListenableParam {
        REQUEST_DECODED_DATA,
        REQUEST_SEEK,
        RELEASE_DECODER
    }

    private String[] ListenableParamName =
            {
                    "request_decoded_data",
                    "seek",
                    "release"
            };

    // JNI type signatures of the callbacks
    private String[] callbackSignature =
            {
                    "(I)V",
                    "(J)V",
                    "(I)V"
            };


    /**
     * Always returns true, since the native registration call gives back no result.
     */
    public boolean registerListener(long mediaHandle, ListenableParam lParameter, String callbackMethodName, Object object) {
        String className = getClassName(object);

        registerListenerToNativeHandler(mediaHandle, ListenableParamName[lParameter.ordinal()], className, callbackMethodName, callbackSignature[lParameter.ordinal()], object);
        return true;
    }

    public boolean unRegisterListener(int playerIndex, Object object) {
        // Removal uses the PLAYER_A or PLAYER_B target chosen by player index, with 0 selecting A
        // and any other value B, rather than the media handle used by registerListener.
        return unRegisterListener((playerIndex == 0) ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, object);
    }

    protected native void dataAvailable(long mediaHandle, int size, int format, int bitDepth);

    protected native void noMoreDataAvailable(long mediaHandle);

    protected native void sendMediaInfoToNativeAudioFormat(long mediaHandle, int channels, int sampleRate, int bitDepth, double maxDuration);

    protected native void sendBufferToNativeAudioFormat(long mediaHandle, ByteBuffer[] byteBuffers);

}
