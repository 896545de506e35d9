package com.noisepages.nettoyeur.midi.util;

/**
 * Plain stand-in for the nettoyeur USB MIDI library, which no registry serves (a device library, not rebuilt): tells MIDI system bytes from channel bytes. decodeByte takes (returns true for) system
 * status bytes (0xF0-0xFF) and the data bytes of a system exclusive message; a channel status byte
 * ends the system exclusive message, and it and channel data bytes are left to the caller.
 */
public class SystemMessageDecoder {
    private final SystemMessageReceiver receiver;
    private boolean inSysex = false;

    public SystemMessageDecoder(SystemMessageReceiver receiver) {
        this.receiver = receiver;
    }

    public boolean decodeByte(byte b) {
        int value = b & 0xFF;
        if (value >= 0xF8) {
            // Real-time bytes may come anywhere, even inside a system exclusive message.
            return true;
        }
        if (value >= 0xF0) {
            inSysex = value == 0xF0;
            return true;
        }
        if (value >= 0x80) {
            inSysex = false;
            return false;
        }
        return inSysex;
    }
}
