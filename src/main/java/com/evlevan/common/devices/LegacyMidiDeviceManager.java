/*
 * Connects a USB MIDI controller through a USB MIDI library and bridges it to the DjMixSession
 * MIDI layer. chooseMidiDevice picks the first device found and asks for USB permission; the
 * broadcast handler installed in the constructor then opens it, feeds the bytes of its first input
 * to the session and takes its first output for the messages the session sends back through
 * midiMessageForOutput. Once both are set, manageDevice maps the USB vendor and product IDs to a
 * controller name and tells the user whether the session accepts it. The midiDevice field is the
 * shared state, cleared on a failed open, denied permission, detach or exit.
 */
package com.evlevan.common.devices;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.mvlib.R;
import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.midi.util.SystemMessageDecoder;
import com.noisepages.nettoyeur.midi.util.SystemMessageReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.util.AsyncDeviceInfoLookup;

import java.util.List;

public class LegacyMidiDeviceManager {

    /**
     * Output to send messages to the controller.
     * It is assigned once the permission for the device is granted.
     */
    private RawByteReceiver midiOut = null;
    /**
     * Input used to receive messages from the controller
     */
    private final RawByteReceiver midiReceiver = new RawByteReceiver() {

        // The decoder gets a receiver that discards everything; it is used only to recognize
        // system messages so they can be dropped.
        private SystemMessageDecoder sysexDecoder = new SystemMessageDecoder(new SystemMessageReceiver.DummyReceiver());

        @Override
        public boolean beginBlock() {
            return false;
        }

        @Override
        public void endBlock() {
        }

        @Override
        public void onBytesReceived(final int numBytes, final byte[] data) {
            // The choice rests on data[0] alone: if it starts a system message, the rest of the
            // buffer goes to the decoder too and nothing reaches the session.
            if (sysexDecoder.decodeByte(data[0])) { // Ignore sysex messages
                for (int i = 1; i < numBytes; ++i) {
                    sysexDecoder.decodeByte(data[i]);
                }
            } else {
                // The whole buffer is forwarded from offset 0.
                DjMixSession.instance.midi().midiMessageReceived(numBytes, data, 0);
            }
        }
    };
    /**
     * The currently selected MIDI device.
     */
    private UsbMidiDevice midiDevice = null;
    private Context context;


    public LegacyMidiDeviceManager(Context context) {
        this.context = context;
        // One handler per instance; exit removes it.
        UsbMidiDevice.installBroadcastHandler(this.context, new UsbBroadcastHandler() {
            @Override
            public void onPermissionGranted(UsbDevice usbDevice) {
                // Only the device picked by chooseMidiDevice is handled; permission results for
                // any other USB device are ignored.
                if (midiDevice != null && midiDevice.matches(usbDevice)) {
                    try {
                        midiDevice.open(LegacyMidiDeviceManager.this.context);
                    } catch (ConnectionFailedException e) {
                        Log.i("Cross MidiManager", "Connection failed.");
                        // Clearing the selection makes later broadcasts for this device ignored
                        // until it is chosen again.
                        midiDevice = null;
                        return;
                    }
                    // Needs at least one interface with at least one input; only the first
                    // interface's first input is used.
                    boolean success = midiDevice.getInterfaces().size() > 0
                            && midiDevice.getInterfaces().get(0).getInputs().size() > 0;
                    if (success) {
                        UsbMidiDevice.UsbMidiInput input = midiDevice.getInterfaces().get(0).getInputs().get(0);
                        // The receiver is attached before start so the input has somewhere to
                        // deliver bytes once it runs. Start failures are only logged and the
                        // output step still runs.
                        input.setRawReceiver(midiReceiver);
                        try {
                            input.start();
                        } catch (DeviceNotConnectedException e) {
                            Log.i("Cross MidiManager", "MIDI device has been disconnected.");
                        } catch (InterfaceNotAvailableException e) {
                            Log.i("Cross MidiManager", "MIDI interface is unavailable.");
                        }
                        // The device is only handled once an output has been connected
                        success = false;
                        if (midiDevice.getInterfaces().size() > 0 && midiDevice.getInterfaces().get(0).getOutputs().size() > 0) {
                            UsbMidiDevice.UsbMidiOutput output = midiDevice.getInterfaces().get(0).getOutputs().get(0);
                            try {
                                midiOut = output.getMidiOutRawReceiver();
                                // The string names this class's public midiMessageForOutput
                                // method, so the two must stay in step. midiOut is assigned on the
                                // line before, so it is set whenever the session can call that
                                // method.
                                DjMixSession.instance.midi().registerListener(DjMixMidi.ListenableParam.MSG_TO_SEND, "midiMessageForOutput", LegacyMidiDeviceManager.this);
                                success = true;
                            } catch (DeviceNotConnectedException e) {
                                success = false;
                                Log.i("Cross MidiManager", "MIDI device has been disconnected");
                            } catch (InterfaceNotAvailableException e) {
                                success = false;
                                Log.i("Cross MidiManager", "MIDI interface is unavailable");
                            }
                        }
                    }
                    // Without an output, midiDevice stays set and open but no message is shown to
                    // the user.
                    if (success) {
                        manageDevice(usbDevice);
                    }
                }
            }

            @Override
            public void onPermissionDenied(UsbDevice usbDevice) {
                // Denial clears the selection, so a new chooseMidiDevice call is needed to try
                // again.
                if (midiDevice != null && midiDevice.matches(usbDevice)) {
                    Log.i("Cross MidiManager", "Permission denied for device " + midiDevice.getCurrentDeviceInfo() + ".");
                    midiDevice = null;
                }
            }

            @Override
            public void onDeviceDetached(UsbDevice usbDevice) {
                Log.i("Cross MidiManager", "USB MIDI device detached.");
                // Detach of any other USB device is only logged.
                if (midiDevice != null && midiDevice.matches(usbDevice)) {
                    closeMidiDevice();
                }
            }
        });
    }

    public void exit() {
        closeMidiDevice();
        UsbMidiDevice.uninstallBroadcastHandler(context);
    }

    /**
     * Unregistering before closing stops the session from sending through midiOut while the device
     * is being closed; a second call does nothing since midiDevice is then null.
     */
    private void closeMidiDevice() {
        if (midiDevice != null) {
            DjMixSession.instance.midi().unRegisterListener(this);
            midiDevice.close();
            midiDevice = null;
            midiOut = null;
            Log.i("Cross MidiManager", "USB MIDI connection closed.");
        }
    }

    /**
     * Selects the first detected USB MIDI device and requests permission for it;
     * once the permission is granted, the device is opened in onPermissionGranted.
     */
    public void chooseMidiDevice() {
        // Without a current activity and its fragment manager the method returns with no search
        // and no message.
        Activity activity = DjMixSession.instance.juce().getCurrentActivity();
        FragmentManager fragmentManager = activity != null ? activity.getFragmentManager() : null;
        if (fragmentManager == null) {
            return;
        }
        final List<UsbMidiDevice> devices = UsbMidiDevice.getMidiDevices(context);
        // The device info lookup runs asynchronously over the devices array; selection happens
        // only when it completes.
        new AsyncDeviceInfoLookup() {
            @Override
            protected void onLookupComplete() {
                if (devices.size() > 0) {
                    // Any previous device is closed first, so at most one is open; only the first
                    // device in the list is ever chosen.
                    closeMidiDevice();
                    midiDevice = devices.get(0);
                    Log.i("Cross MidiManager", "Selected device: " + midiDevice.getCurrentDeviceInfo());
                    midiDevice.requestPermission(LegacyMidiDeviceManager.this.context);
                } else {
                    DjMixSession.instance.juce().showMessage(LegacyMidiDeviceManager.this.context.getString(R.string.usb_connection_failure),
                            LegacyMidiDeviceManager.this.context.getString(R.string.no_device_detected));
                }
            }
        }.execute(devices.toArray(new UsbMidiDevice[devices.size()]));
    }

    /**
     * Called by the session for each message to send; the bytes are passed to the device output as
     * they are.
     */
    public void midiMessageForOutput(byte[] msg, int msgLen) {
        midiOut.onBytesReceived(msgLen, msg);
    }



    /**
     * Several vendor and product pairs can give the same name, such as 0x4446 with 1 or 0x3200,
     * and 0x8087 with 0x8000; a pair not listed leaves the name null.
     */
    private void manageDevice(UsbDevice usbDevice) {
        String deviceName = null;
        switch (usbDevice.getVendorId()) {
            case 0x200C:
                switch (usbDevice.getProductId()) {
                    case 0x000D:
                        deviceName = new String("EvleVan U-MIX CONTROL");
                        break;
                }
                break;
            case 0x08E4:
                switch (usbDevice.getProductId()) {
                    case 0x0190:
                        deviceName = new String("PIONEER DDJ-SB");
                        break;
                    case 0x0185:
                        deviceName = new String("PIONEER DDJ-WeGO");
                        break;
                    case 0x01A0:
                        deviceName = new String("PIONEER DDJ-WeGO");
                        break;
                }
                break;
            case 0x4446:
                switch (usbDevice.getProductId()) {
                    case 0:
                        deviceName = new String("EvleVan U-MIX CONTROL 2");
                        break;
                    case 1:
                    case 0x3200:
                        deviceName = new String("EvleVan U-MIX CONTROL PRO 2");
                        break;
                }
                break;
            case 0x23C7:
                switch (usbDevice.getProductId()) {
                    case 0x6500:
                        deviceName = new String("MIX2GO");
                        break;
                }
                break;
            case 0x8087:
                switch (usbDevice.getProductId()) {
                    case 0x8000:
                        deviceName = new String("EvleVan U-MIX CONTROL PRO 2");
                        break;
                }
                break;
        }
        // Success needs a known name and the session's midiDeviceDetected returning true;
        // otherwise the failure message is built with an empty name.
        if (deviceName != null && DjMixSession.instance.midi().midiDeviceDetected(deviceName)) {
            String message = context.getResources().getString(R.string.connection_to_device_succeed, deviceName);
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_device), message);
        } else {
            String message = context.getResources().getString(R.string.the_connected_device_is_unknown, "");
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_connection_failure), message);
        }
    }

}
