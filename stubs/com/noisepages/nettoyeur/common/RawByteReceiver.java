package com.noisepages.nettoyeur.common;

/**
 * Plain stand-in for the nettoyeur USB MIDI library, which no registry serves (a device library, not rebuilt): receiver of raw MIDI bytes, in blocks.
 */
public interface RawByteReceiver {
    boolean beginBlock();

    void endBlock();

    void onBytesReceived(int numBytes, byte[] data);
}
