package com.evlevan.common.utils;

import android.content.Context;
import android.media.AudioManager;

import com.evlevan.common.djmix.MixSession;

/**
 * Stands in for the missing AudioFocusManager of the common library: holds the audio focus while
 * the mix plays and answers its losses through the mix session. A lasting loss pauses; a
 * transient loss pauses and resumes when the focus comes back; a loss that allows ducking lowers
 * the master volume until the focus comes back.
 */
@SuppressWarnings("deprecation")
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;
    private boolean hasFocus;
    private boolean pausedByTransientLoss;
    private boolean ducked;

    public void init(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void deinit() {
        abandonFocus();
        audioManager = null;
    }

    /** Asks for the focus when the mix starts playing, gives it up when the user stops it. */
    public void setPlaybackState(boolean playing) {
        if (audioManager == null) {
            return;
        }
        if (playing) {
            pausedByTransientLoss = false;
            if (!hasFocus) {
                hasFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } else if (!pausedByTransientLoss) {
            abandonFocus();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                if (ducked) {
                    ducked = false;
                    MixSession.handleTransientRestoreVolume();
                }
                if (pausedByTransientLoss) {
                    pausedByTransientLoss = false;
                    MixSession.handlePlayRequest();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (!ducked) {
                    ducked = true;
                    MixSession.handleTransientLowerVolume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (MixSession.isAnythingPlaying()) {
                    pausedByTransientLoss = true;
                    MixSession.handlePauseRequest();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                hasFocus = false;
                pausedByTransientLoss = false;
                if (ducked) {
                    ducked = false;
                    MixSession.handleTransientRestoreVolume();
                }
                MixSession.handlePauseRequest();
                break;
        }
    }

    private void abandonFocus() {
        if (hasFocus && audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        hasFocus = false;
    }
}
