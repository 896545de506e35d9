package com.noisepages.nettoyeur.usb;

/**
 * Plain stand-in for the nettoyeur USB MIDI library, which no registry serves (a device library, not rebuilt).
 */
public class DeviceNotConnectedException extends Exception {

    public DeviceNotConnectedException(String message) {
        super(message);
    }
}
