/*
 * Receives media-button broadcasts and forwards headset-hook, play, pause and play/pause key
 * presses to a statically held PlayerFragment as a play/pause toggle. Stop, next and previous are
 * matched but do nothing. Nothing happens until playerFragment has been set.
 */
package com.evlevan.crossdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaControlIntentReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance shares it; it must be assigned before any button has an
     * effect.
     */
    static PlayerFragment playerFragment;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            if (playerFragment == null)
                return;

            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // A single press arrives as both a down and an up event, so acting only on ACTION_DOWN
            // toggles once per press.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK://same as play/pause
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    playerFragment.togglePlayPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    break;
            }
        }
    }
}
