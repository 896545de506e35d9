/*
 * Bridges devices from the platform MidiManager to the DjMixSession MIDI layer, keeping at most
 * one device open or opening. As a device callback on the main looper it sees each added device,
 * including those present at construction, asks the session whether the product name is supported
 * and starts opening it. Opening finishes asynchronously; then input port 0 carries the session's
 * outgoing messages to the device and output port 0 delivers the device's messages to the session.
 * currentDeviceInfo marks the selected device from the start of the open, so a removal or close
 * before it finishes makes the late result get closed.
 */
package com.evlevan.common.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.mvlib.R;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.M)
public class MidiDeviceManager extends MidiManager.DeviceCallback {
    /**
     * Static; set when a supported device whose product name starts with the prefix tested in
     * onDeviceAdded is opened, and cleared when the current device is removed.
     */
    public static boolean geminiMix2Go = false;

    private Context context;

    private MidiManager midiManager = null;
    private MidiInputPort inputPort = null;
    private MidiOutputPort outputPort = null;
    private MidiDeviceInfo currentDeviceInfo = null;
    private MidiDevice currentDevice = null;

    public MidiDeviceManager(Context context) {
        this.context = context;
        // With no MIDI service the manager stays null, nothing is registered and no device is ever
        // opened.
        if (midiManager == null) midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        if (midiManager != null) {
            midiManager.registerDeviceCallback(this, new Handler(Looper.getMainLooper()));
            // Present devices go through onDeviceAdded so they get the same checks; each
            // unsupported one shows its own unknown-device message.
            for (MidiDeviceInfo info : midiManager.getDevices())
                onDeviceAdded(info);
        }
    }

    public void exit() {
        // close does not use its argument; it releases whatever is open.
        close(null);
        if (midiManager != null) {
            midiManager.unregisterDeviceCallback(this);
        }
    }

    private void open(final MidiDeviceInfo info) {
        // A second supported device is ignored while one is open or still opening.
        if (currentDeviceInfo != null) {
            Log.e("Midi Device", "MIDI device already open");
            return;
        }
        // Set before the asynchronous open so onDeviceOpened can tell whether the selection was
        // cancelled meanwhile.
        currentDeviceInfo = info;
        midiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                if (!info.equals(currentDeviceInfo)) {
                    // The device was removed or closed before the open completed.
                    if (device != null) try {
                        device.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                currentDevice = device;
                if (device == null) {
                    // A failed open clears the selection so a later device can be opened.
                    currentDeviceInfo = null;
                    Log.e("Midi Device", "could not open device " + info);
                } else if (outputPort != null || inputPort != null) {
                    Log.e("Midi Device", "MIDI port already open");
                } else {
                    // Input port 0 is the side the app sends to, output port 0 the side the device
                    // sends from, following the platform MIDI port naming.
                    inputPort = currentDevice.openInputPort(0);
                    DjMixSession.instance.midi().registerListener(DjMixMidi.ListenableParam.MSG_TO_SEND, "midiMessageForOutput", MidiDeviceManager.this);

                    outputPort = currentDevice.openOutputPort(0);
                    outputPort.connect(new MidiReceiver() {
                        /**
                         * Called to receive MIDI data on a previously connected {@link MidiOutputPort}.
                         */
                        @Override
                        public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
                            // The offset is passed on because the bytes need not start at index 0
                            // of msg.
                            DjMixSession.instance.midi().midiMessageReceived(count, msg, offset);
                        }
                    });
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private void close(MidiDeviceInfo info) {
        // Unregistering first stops the session from sending to a port that is being closed.
        DjMixSession.instance.midi().unRegisterListener(this);
        currentDeviceInfo = null;
        try {
            if (currentDevice != null) currentDevice.close();
            if (outputPort != null) outputPort.close();
            if (inputPort != null) inputPort.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputPort = null;
        inputPort = null;
        currentDevice = null;
    }

    public void midiMessageForOutput(byte[] msg, int msgLen) {
        // Messages are dropped while no input port is open, for example while an open is still
        // pending.
        if (inputPort != null) try {
            inputPort.send(msg, 0, msgLen);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceAdded(MidiDeviceInfo deviceInfo) {
        String deviceName = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        boolean deviceSupported = false;
        if (deviceName != null) {
            // Product names sharing this prefix are reduced to the prefix alone before the lookup,
            // so its variants map to one supported name.
            if(deviceName.startsWith("PIONEER DDJ-WeGO"))
                deviceName = "PIONEER DDJ-WeGO";
            deviceSupported = DjMixSession.instance.midi().midiDeviceDetected(deviceName);
        }
        if (deviceSupported) {
            open(deviceInfo);
            // Compares references: if another device was already current, open refused this one
            // and no message is shown.
            if (currentDeviceInfo != deviceInfo)
                return;
            if (deviceName.startsWith("MIX2GO"))
                geminiMix2Go = true;
            String message = context.getResources().getString(R.string.connection_to_device_succeed, deviceName);
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_device), message);
        } else {
            // A device with no product name also lands here, with null passed as the name.
            String message = context.getResources().getString(R.string.the_connected_device_is_unknown, deviceName);
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_connection_failure), message);
        }
    }

    @Override
    public void onDeviceRemoved(MidiDeviceInfo deviceInfo) {
        // Only removal of the current device acts; with nothing current, equals with null is
        // false.
        if (deviceInfo.equals(currentDeviceInfo)) {
            geminiMix2Go = false;
            close(deviceInfo);
            String deviceName = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
            String message = context.getResources().getString(R.string.device_disconnection, deviceName);
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_device), message);
        }
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {
    }
}
