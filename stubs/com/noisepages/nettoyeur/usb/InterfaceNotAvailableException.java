package com.noisepages.nettoyeur.usb;

/**
 * Plain stand-in for the nettoyeur USB MIDI library, which no registry serves (a device library, not rebuilt).
 */
public class InterfaceNotAvailableException extends Exception {

    public InterfaceNotAvailableException(String message) {
        super(message);
    }
}
