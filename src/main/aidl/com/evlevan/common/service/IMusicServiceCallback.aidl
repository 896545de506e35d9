package com.evlevan.common.service;

/** Told by the music service when the track or the play state changes. */
oneway interface IMusicServiceCallback {
    void trackHasChanged(String title, String artist, String album);
    void stateHasChanged(boolean state);
}
