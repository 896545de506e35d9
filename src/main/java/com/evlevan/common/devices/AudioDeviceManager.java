/*
 * Tracks the system's audio outputs, picks one as the current output, and pushes its sample rate,
 * buffer size and output channel count into the DjMixSession engine. Every device event, including
 * the initial list given at construction, goes through the AudioDeviceCallback, which calls
 * setCurrentDeviceInfo; that method applies rate, then buffer, then channels, in that order. The
 * channel count and the listener set are static, so every instance shares them, and listeners hear
 * the count when they register and on each change. While the mix session is in NORMAL mode, added
 * and removed events return without touching the selection.
 */
package com.evlevan.common.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;

import java.util.HashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.M)
public class AudioDeviceManager {
    /**
     * Static and shared by all instances; being a HashSet, a listener added twice is stored once
     * and notified once per change.
     */
    private static Set<Listener> listeners = new HashSet<>();
    /**
     * Last channel count pushed to the engine, either 2 or 4; starts at 2 and is static so
     * registerListener can report it without an instance.
     */
    public static int currentChannelsNum = 2;

    private Context context;
    private AudioManager audioManager = null;
    /**
     * Output whose settings are applied; null means the constructor's sample rate and buffer size
     * are used with 2 channels.
     */
    private AudioDeviceInfo currentDeviceInfo = null;
    /**
     * Last USB sink seen, kept even when not selected, so it can take over when the current output
     * is removed.
     */
    private AudioDeviceInfo connectedUSBDeviceInfo = null;
    private int deviceSampleRate;
    private int deviceBufferSize;

    public AudioDeviceManager(Context context, int deviceSampleRate, int deviceBufferSize) {
        this.deviceSampleRate = deviceSampleRate;
        this.deviceBufferSize = deviceBufferSize;

        // Runs before the system service is fetched and applies the defaults: with no device the
        // rate is deviceSampleRate, the buffer deviceBufferSize and channels 2.
        // DjMixSession.instance must already exist here.
        setCurrentDeviceInfo(null);

        this.context = context;
        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        // Feeding the present outputs through the same callback makes the first selection follow
        // the same priority rules as later plug events.
        audioDeviceCallback.onAudioDevicesAdded(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
    }

    /**
     * Reports the current count at once so a new listener never waits for a change to learn it.
     */
    public static void registerListener(Listener listener) {
        listeners.add(listener);
        listener.numAudioOutputsHasChanged(currentChannelsNum);
    }

    public static void unRegisterListener(Listener listener) {
        listeners.remove(listener);
    }

    private AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            if (MixSession.getCurrentMode() == MixSession.Mode.NORMAL)
                return;
            // In a list of several devices, as at startup and on registration, the USB and wired
            // outputs are added one at a time first, so one listed after a built-in output is still
            // remembered and chosen.
            boolean externalOutputAdded = false;
            if (addedDevices.length > 1) {
                for (AudioDeviceInfo addedDevice : addedDevices) {
                    if (addedDevice == null || !addedDevice.isSink()) continue;
                    int type = addedDevice.getType();
                    if (type == AudioDeviceInfo.TYPE_USB_ACCESSORY || type == AudioDeviceInfo.TYPE_USB_DEVICE
                            || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        // Each external sink goes in as a one-element array, so only the lower
                        // loop runs for it. Example: USB then wired headset in one list selects
                        // USB, then the headset replaces it; headset then USB keeps the headset
                        // and only remembers USB.
                        onAudioDevicesAdded(new AudioDeviceInfo[]{addedDevice});
                        externalOutputAdded = true;
                    }
                }
            }
            if (externalOutputAdded) return;
            // Otherwise at most one added device is applied per call; the first accepted sink ends
            // the loop. A USB sink is remembered even when it is not selected, so it can become
            // current later.
            for (AudioDeviceInfo addedDevice : addedDevices) {
                if (addedDevice == null || !addedDevice.isSink()) continue;

                int type = addedDevice.getType();
                boolean isTypeUSB = type == AudioDeviceInfo.TYPE_USB_ACCESSORY || type == AudioDeviceInfo.TYPE_USB_DEVICE;
                if (isTypeUSB)
                    connectedUSBDeviceInfo = addedDevice;
                boolean isTypeHeadphone = type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET;
                boolean isCurrentDeviceHeadphone = currentDeviceInfo != null && (currentDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || currentDeviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET);
                // Wired headphones keep priority over any other newly added output
                if (isTypeHeadphone || !isCurrentDeviceHeadphone) {
                    // Example: current is a wired headset and a USB device arrives;
                    // isTypeHeadphone is false and isCurrentDeviceHeadphone true, so the loop
                    // moves on and the USB sink stays only remembered.
                    setCurrentDeviceInfo(addedDevice);
                    return;
                }
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            if (MixSession.getCurrentMode() == MixSession.Mode.NORMAL)
                return;
            // With no current output nothing can fall back, and the remembered USB sink is not
            // cleared either.
            if (currentDeviceInfo == null) return;
            for (AudioDeviceInfo removedDevice : removedDevices) {
                // Devices are matched by product name, not identity; clearing the remembered USB
                // first means removing that same device falls back to null instead of to itself.
                if (connectedUSBDeviceInfo != null && connectedUSBDeviceInfo.getProductName().equals(removedDevice.getProductName()))
                    connectedUSBDeviceInfo = null;

                if (currentDeviceInfo.getProductName().equals(removedDevice.getProductName())) {
                    // Null here restores the constructor defaults through the same rate, buffer
                    // and channel steps.
                    setCurrentDeviceInfo(connectedUSBDeviceInfo);
                    return;
                }
            }
        }
    };

    /**
     * Stops device events; the instance keeps its last selection.
     */
    public void exit(){
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
    }

    /**
     * Writes each device's product name, type and every supported channel count both to the log
     * and as a short toast.
     */
    private void logDevice(AudioDeviceInfo[] audioDevices) {
        for (AudioDeviceInfo audioDevice : audioDevices) {
            Log.i("Audio Device", "" + audioDevice.getProductName() + " type : " + audioDevice.getType());
            Toast.makeText(context, audioDevice.getProductName() + " type : " + audioDevice.getType(), Toast.LENGTH_SHORT).show();
            for (int channel : audioDevice.getChannelCounts()) {
                Log.i("Audio Device", "     Channels : " + channel);
                Toast.makeText(context, "     Channels : " + channel, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True if any listed channel count is 4 or more; an empty list gives false, so such a device
     * gets 2 channels.
     */
    private boolean areThere4Channels(AudioDeviceInfo audioDeviceInfo) {
        if (audioDeviceInfo == null) return false;
        boolean channel4 = false;
        for (int i : audioDeviceInfo.getChannelCounts()) {
            if (i >= 4) channel4 = true;
        }
        return channel4;
    }


    /**
     * Returns whether the engine's rate was changed. Example: the device lists 44100 and 48000 and
     * the session runs 48000, so nothing changes and false is returned; if it lists only 44100,
     * 44100 is set and true returned.
     */
    private boolean setSamplingRate() {
        int choosenFreq;
        boolean freqSupported;
        if (currentDeviceInfo != null) {
            int[] sampleRates = currentDeviceInfo.getSampleRates();
            // An empty rate list counts as supported, which keeps sampleRates[0] from being read
            // on an empty array.
            freqSupported = sampleRates.length <= 0;
            for (int sampleRate : sampleRates) {
                if (sampleRate == DjMixSession.sampleRate) {
                    freqSupported = true;
                    break;
                }
            }

            if (!freqSupported)
                choosenFreq = sampleRates[0];
            else choosenFreq = DjMixSession.sampleRate;

        } else choosenFreq = deviceSampleRate;

        if (choosenFreq != DjMixSession.sampleRate) {
            DjMixSession.instance.setSampleRate(choosenFreq);
            return true;
        } else return false;
    }

    /**
     * Uses 1024 only when the current output has the remembered USB sink's product name; otherwise
     * the constructor's size. Returns whether the engine was changed.
     */
    private boolean setBufferSize() {
        int choosenBufferSize;
        boolean sameDevice = (currentDeviceInfo != null && connectedUSBDeviceInfo != null && currentDeviceInfo.getProductName().equals(connectedUSBDeviceInfo.getProductName()));
        if (sameDevice) {
            choosenBufferSize = 1024;
        } else {
            choosenBufferSize = deviceBufferSize;
        }

        if (choosenBufferSize != DjMixSession.bufferSize) {
            DjMixSession.instance.setBufferSize(choosenBufferSize);
            return true;
        } else return false;
    }

    /**
     * forced makes the engine get the count again even when it has not changed; listeners are told
     * only on a real change.
     */
    private boolean setChannelNumber(boolean forced) {
        boolean fourChannelDeviceConnected = areThere4Channels(currentDeviceInfo);
        int numChannels;
        if (fourChannelDeviceConnected) {
            numChannels = 4;
        } else {
            numChannels = 2;
        }

        if (numChannels != currentChannelsNum) {
            currentChannelsNum = numChannels;

            DjMixSession.instance.engine().setOutputsNumber(currentChannelsNum);

            for (Listener listener : listeners) {
                listener.numAudioOutputsHasChanged(currentChannelsNum);
            }

            return true;
        } else {
            if (forced)
                DjMixSession.instance.engine().setOutputsNumber(currentChannelsNum);

            return false;
        }
    }


    private void setCurrentDeviceInfo(AudioDeviceInfo audioDeviceInfo) {
        currentDeviceInfo = audioDeviceInfo;
        boolean samplingRateChanged = setSamplingRate();
        boolean bufferSizeChanged = setBufferSize();
        // Forcing after a rate or buffer change sends the output count to the engine again after
        // its rate or buffer was reset.
        setChannelNumber((samplingRateChanged || bufferSizeChanged) ? true : false);
    }

    public interface Listener {
        void numAudioOutputsHasChanged(int numOutputs);
    }
}
