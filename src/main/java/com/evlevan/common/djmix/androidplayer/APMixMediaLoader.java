/*
 * Loads tracks into APMixPlayer decks and passes the player's preparation callbacks on to loader
 * listeners. loadMedia stores the media and delegate per deck, then hands the file path to the
 * player. The player calls mediaIsPreparing and mediaIsPrepared back through the listener
 * registered in the constructor. Those callbacks notify listeners, set the deck's media and finish
 * the delegate. The media and delegate must be saved before setPlayerTrack, because preparation
 * begins inside that call.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.utils.Connectivity;
import com.evlevan.mvlib.R;

public class APMixMediaLoader extends MixMediaLoader implements APMixPlayer.Listener {
    private MixMediaLoader.LoadingDelegate[] savedLoadingDelegate = new LoadingDelegate[2];
    private MediaInfo[] savedMediaInfo = new MediaInfo[2];
    private APMixPlayer apMixPlayer;

    public APMixMediaLoader(Context context) {
        super(context);
        apMixPlayer = (APMixPlayer)MixSession.getAPInstance().player();
        apMixPlayer.setListener(this);
    }

    @Override
    public void loadMedia(MediaInfo media, int deck, LoadingDelegate delegate, boolean playAfterLoading) {
        if (delegate != null) {
            delegate.onPreExecuteOnCallingThread();
        }
        // The deck's media is cleared before loading. With null media it stays empty and the
        // delegate's post-execute step is never called.
        this.djMixDeck[deck].setMedia(null);
        if (media == null)
            return;
        savedLoadingDelegate[deck] = delegate;
        savedMediaInfo[deck] = media;

        // Media with sourceType 2 is stored but not handed to the player, so no preparation
        // callbacks follow.
        if (media.sourceType != 2) {
            apMixPlayer.setPlayerTrack(deck,media.filePath, null, 0, 0);
        }
    }

    @Override
    public void mediaIsPreparing(int deck) {
        MediaInfo media = savedMediaInfo[deck];
        for(MixMediaLoader.Listener listener:listeners) {
            listener.onMediaLoading(deck, media);
        }
    }

    @Override
    public void mediaIsPrepared(int deck) {
        MediaInfo media = savedMediaInfo[deck];
        LoadingDelegate delegate = savedLoadingDelegate[deck];

        djMixDeck[deck].setMedia(media);


        for (MixMediaLoader.Listener listener : listeners) {
            listener.onMediaLoaded(deck, media, true);
        }

        if (delegate != null) {
            delegate.onPostExecuteOnUIThread(true);
            // Clearing the delegate means a later re-prepare of the same deck, such as after a
            // STOP, does not call it a second time.
            savedLoadingDelegate[deck] = null;
        }

    }

    /**
     * Returns true if network streaming is currently allowed
     */
    private boolean canCurrentlyStreamNetwork(boolean showPopup) {
        // Wi-Fi always allows streaming. Otherwise cellular is allowed unless the
        // "stream_via_wifi_only" preference is true, and it defaults to false.
        if (Connectivity.isConnectedWifi(context))
            return true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean allowCell = !preferences.getBoolean("stream_via_wifi_only", false);
        if (!allowCell && showPopup) {
            //tell user we can't stream over network with current settings
            String dialogTite = context.getString(R.string.dialog_wifi_only_stream_title);
            String dialogMessage = context.getString(R.string.dialog_wifi_only_stream_message);
            MixSession.getInstance().juce().showMessage(dialogTite, dialogMessage);
        }
        return allowCell;
    }
}
