package com.evlevan.common.service;

/** Tempo and phase sync between mix apps, as MusicService implements it. */
interface IMvSync {
    void setTempo(double tempo);
    double getPhase();
}
