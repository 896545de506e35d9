/*
 * Lists the attached devices that have an audio-class interface of subclass 3, and answers
 * permission from the USB service's current grant. Unlike the library, whose devices open and
 * stream MIDI, open here always throws ConnectionFailedException, getInterfaces is empty and close
 * does nothing.
 */
package com.noisepages.nettoyeur.usb.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plain stand-in for the nettoyeur USB MIDI library, which no registry serves (a device library, not rebuilt). It finds the attached USB devices that have a MIDI streaming interface, answers permission
 * requests from the USB service's current grant, and reports detached devices; it carries no MIDI
 * data, so opening a device fails with ConnectionFailedException.
 */
public class UsbMidiDevice {
    private static final int MIDI_STREAMING_SUBCLASS = 3;
    private static BroadcastReceiver sReceiver;
    private static UsbBroadcastHandler sHandler;

    private final UsbDevice device;

    private UsbMidiDevice(UsbDevice device) {
        this.device = device;
    }

    public static void installBroadcastHandler(Context context, UsbBroadcastHandler handler) {
        uninstallBroadcastHandler(context);
        sHandler = handler;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && sHandler != null) {
                    sHandler.onDeviceDetached(device);
                }
            }
        };
        context.registerReceiver(sReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    public static void uninstallBroadcastHandler(Context context) {
        if (sReceiver != null) {
            context.unregisterReceiver(sReceiver);
            sReceiver = null;
        }
        sHandler = null;
    }

    public static List<UsbMidiDevice> getMidiDevices(Context context) {
        List<UsbMidiDevice> devices = new ArrayList<>();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return devices;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                        && device.getInterface(i).getInterfaceSubclass() == MIDI_STREAMING_SUBCLASS) {
                    devices.add(new UsbMidiDevice(device));
                    break;
                }
            }
        }
        return devices;
    }

    public boolean matches(UsbDevice other) {
        return other != null && device.getDeviceName().equals(other.getDeviceName());
    }

    public String getCurrentDeviceInfo() {
        return String.format("%s (%04x:%04x)", device.getDeviceName(), device.getVendorId(), device.getProductId());
    }

    /**
     * Answers at once through the installed handler, and not at all if none is installed. No
     * request goes to the USB service, so the user is never asked, unlike the library, which asks
     * the service for permission.
     */
    public void requestPermission(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (sHandler == null) {
            return;
        }
        if (manager != null && manager.hasPermission(device)) {
            sHandler.onPermissionGranted(device);
        } else {
            sHandler.onPermissionDenied(device);
        }
    }

    public void open(Context context) throws ConnectionFailedException {
        throw new ConnectionFailedException("USB MIDI transport is not available");
    }

    public List<UsbMidiInterface> getInterfaces() {
        return Collections.emptyList();
    }

    public void close() {
    }

    public static class UsbMidiInterface {

        public List<UsbMidiInput> getInputs() {
            return Collections.emptyList();
        }

        public List<UsbMidiOutput> getOutputs() {
            return Collections.emptyList();
        }
    }

    public static class UsbMidiInput {

        public void setRawReceiver(RawByteReceiver receiver) {
        }

        public void start() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            throw new InterfaceNotAvailableException("USB MIDI transport is not available");
        }
    }

    public static class UsbMidiOutput {

        public RawByteReceiver getMidiOutRawReceiver() throws DeviceNotConnectedException, InterfaceNotAvailableException {
            throw new InterfaceNotAvailableException("USB MIDI transport is not available");
        }
    }
}
