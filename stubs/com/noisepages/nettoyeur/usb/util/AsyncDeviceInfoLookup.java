package com.noisepages.nettoyeur.usb.util;

import android.os.AsyncTask;

import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;

/**
 * Plain stand-in for the nettoyeur USB MIDI library, which no registry serves (a device library, not rebuilt): looks up no names (the devices keep their own vendor and product ids) and reports completion
 * on the main thread.
 */
public abstract class AsyncDeviceInfoLookup extends AsyncTask<UsbMidiDevice, Void, Void> {

    @Override
    protected Void doInBackground(UsbMidiDevice... devices) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onLookupComplete();
    }

    protected abstract void onLookupComplete();
}
