/*
 * Publishes the mix's title and play state to the pre-Lollipop lock-screen remote control, and
 * turns media-button broadcasts into mix-session requests. registerMediaControlClient must run
 * first: updateMetadata and setPlaybackState return early while no client is held, and
 * unRegisterMediaControlClient drops the client again. The shared instance holds that client.
 * onReceive hands each recognised key-down to the matching static MixSession handler.
 */
package com.evlevan.common.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.evlevan.common.djmix.MixSession;

/**
 * Stands in for the missing RemoteControlClientManager of the common library: before Lollipop,
 * the lock screen's remote control (title, play state) and the media buttons. The service
 * registers this receiver for ACTION_MEDIA_BUTTON with its package as category, which is the
 * broadcast the remote control client sends; the keys drive the mix session as the Lollipop
 * MediaSession callbacks do.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientManager extends BroadcastReceiver {

    /**
     * Shared instance, so later updates and the unregister see the client that was registered
     * through it.
     */
    public static final RemoteControlClientManager instance = new RemoteControlClientManager();

    private RemoteControlClient remoteControlClient;

    public void registerMediaControlClient(Context context) {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.addCategory(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteControlClient = new RemoteControlClient(pendingIntent);
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
        // Registering with the audio manager lets the system show this client and send button
        // presses to its pending intent.
        getAudioManager(context).registerRemoteControlClient(remoteControlClient);
    }

    public void unRegisterMediaControlClient(Context context) {
        if (remoteControlClient != null) {
            getAudioManager(context).unregisterRemoteControlClient(remoteControlClient);
            // Cleared so later updates do nothing and a second unregister is skipped.
            remoteControlClient = null;
        }
    }

    public void updateMetadata(String title, String artist, String album, long durationMs) {
        if (remoteControlClient == null) {
            return;
        }
        // editMetadata(true) starts from empty metadata, so any field not put here is cleared;
        // apply publishes all four fields together.
        remoteControlClient.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs)
                .apply();
    }

    public void setPlaybackState(boolean playing, long positionMs, float speed) {
        if (remoteControlClient == null) {
            return;
        }
        // Any state other than playing is reported as paused, never as stopped.
        remoteControlClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING
                : RemoteControlClient.PLAYSTATE_PAUSED, positionMs, speed);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the key-down is acted on, so one press, which arrives as a down and then an up,
        // triggers one request.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                MixSession.handlePlayPauseRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                MixSession.handlePlayRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            // Stop pauses the mix rather than ending it, the same as pause.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                MixSession.handlePauseRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                MixSession.handleNextRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                MixSession.handlePrevRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                MixSession.handleFastForward();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                MixSession.handleRewind();
                break;
            // Other keys return before the abort below, so the broadcast keeps going to other
            // receivers.
            default:
                return;
        }
        // abortBroadcast is only valid on an ordered broadcast; aborting it keeps lower-priority
        // receivers from also handling a key that was already handled.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
