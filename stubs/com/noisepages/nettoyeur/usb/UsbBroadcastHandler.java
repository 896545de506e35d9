package com.noisepages.nettoyeur.usb;

import android.hardware.usb.UsbDevice;

/**
 * Plain stand-in for the nettoyeur USB MIDI library, which no registry serves (a device library, not rebuilt): told of USB permission answers and detached devices.
 */
public interface UsbBroadcastHandler {
    void onPermissionGranted(UsbDevice device);

    void onPermissionDenied(UsbDevice device);

    void onDeviceDetached(UsbDevice device);
}
