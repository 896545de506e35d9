/*
 * Connects native MIDI handling to Java under the MIDI target. Both listenable events deliver a
 * byte array and an int length, and device detection, close and incoming messages are passed to
 * native code.
 */
package com.evlevan.common.djmix.api;

public class DjMixMidi extends DjMixListening {


    public enum ListenableParam {
        MSG_TO_SEND,
        MSG_RECEIVED
    }

    /**
     * Indexed by ListenableParam ordinal: MSG_TO_SEND maps to "msg_to_send" and MSG_RECEIVED maps
     * to "msg_received".
     */
    private String[] ListenableParamName =
            {
                    "msg_to_send",
                    "msg_received",
            };

    // JNI type signatures of the callbacks
    private String[] callbackSignature =
            {
                    "([BI)V",
                    "([BI)V",
            };


    public boolean registerListener(ListenableParam lParameter, String callbackMethodName, Object object) {
        String className = getClassName(object);
        return registerListener(CBTarget.MIDI,
                ListenableParamName[lParameter.ordinal()],
                className,
                callbackMethodName,
                callbackSignature[lParameter.ordinal()],
                object);
    }

    public boolean unRegisterListener(Object object) {
        return unRegisterListener(CBTarget.MIDI, object);
    }

    public native boolean midiDeviceDetected(String deviceName);

    public native void closeMidiDevice();

    /**
     * Incoming bytes go to native code with an explicit length, so only part of the array may be
     * meaningful.
     */
    public native boolean midiMessageReceived(int index, byte[] output, int length);

}
