package com.evlevan.common.service;

import android.graphics.Bitmap;
import com.evlevan.common.service.IMusicServiceCallback;

/** The music service's IPC interface, as MixEngineService implements it. */
interface IMusicService {
    boolean isPlaying();
    void pause();
    void play();
    void prev();
    void next();
    long duration();
    long position();
    void seek(long whereto);
    String getAlbumName();
    String getArtistName();
    String getPath();
    Bitmap getAlbumCover();
    Bitmap getIcon();
    void registerCallback(IMusicServiceCallback cb);
    void unregisterCallback(IMusicServiceCallback cb);
    void setRepeatMode(int repeatmode);
    int getRepeatMode();
}
