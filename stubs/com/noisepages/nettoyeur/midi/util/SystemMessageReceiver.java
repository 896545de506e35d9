package com.noisepages.nettoyeur.midi.util;

/**
 * Plain stand-in for the nettoyeur USB MIDI library, which no registry serves (a device library, not rebuilt): receiver of decoded MIDI system messages; only the receiver that ignores them is used.
 */
public interface SystemMessageReceiver {

    class DummyReceiver implements SystemMessageReceiver {
    }
}
