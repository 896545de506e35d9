/*
 * Connects the native recorder to Java under the RECORDER target. Callbacks for state, encoder
 * progress, buffer readiness, free-buffer requests and MIDI record state each deliver one int. The
 * protected native methods open an Ogg output file, switch the recorder on or off, and pass
 * buffers and free buffer indexes to native code.
 */
package com.evlevan.common.djmix.api;

import java.nio.ByteBuffer;

public class DjMixRecorder extends DjMixListening {

    /**
     * Passed as is to setNativeRecorderState, which switches recording OFF or ON.
     */
    public static enum RecorderState {
        OFF, ON
    }


    public enum ListenableParam {
        STATE,
        DATA_SENT_TO_ENCODER,
        BUFFER_READY,
        GET_FREE_BUFFER,
        MIDI_RECORD_STATE
    }

    /**
     * Indexed by ListenableParam ordinal; for example GET_FREE_BUFFER has ordinal 3, which selects
     * "get_free_buffer".
     */
    private String[] ListenableParamName =
            {
                    "state",
                    "data_sent_to_encoder",
                    "buffer_ready",
                    "get_free_buffer",
                    "midi_record_state"
            };

    // JNI type signatures of the callbacks
    private String[] callbackSignature =
            {
                    "(I)V",
                    "(I)V",
                    "(I)V",
                    "(I)V",
                    "(I)V",
            };

    public boolean registerListener(ListenableParam lParameter, String callbackMethodName, Object object) {
        String className = getClassName(object);
        return registerListener(CBTarget.RECORDER,
                ListenableParamName[lParameter.ordinal()],
                className,
                callbackMethodName,
                callbackSignature[lParameter.ordinal()],
                object);
    }

    public boolean unRegisterListener(Object object) {
        return unRegisterListener(CBTarget.RECORDER, object);
    }

    /**
     * Takes the output path and a bitrate for the Ogg file and reports through its boolean result
     * whether the file was opened.
     */
    protected native boolean openOggOutputFile(String path, int bitrate);

    protected native void setNativeRecorderState(RecorderState state);

    protected native void sendBufferToNativeRecorder(ByteBuffer[] intMedia);

    /**
     * Sends a buffer index back to native code one at a time, separately from the ByteBuffer array
     * handed over by sendBufferToNativeRecorder.
     */
    protected native void sendEmptyBufferIndexToNativeRecorder(int index);
}
