/*
 * Plays tracks one after another on the two decks of the session's APMixPlayer: one deck plays
 * while the other is loaded with the next track. The constructor registers this engine as the
 * MediaPlayer completion listener. When a track ends, onCompletion switches currentPlayingDeck,
 * unloads the finished deck, starts the new deck and loads the following track into the freed
 * deck. The trackIsLoaded callback preloads the other deck and can start playback. CURRENT_DECK
 * listeners held in djMixLikeListening hear about each deck change.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;

/**
 * This implementation of {@link com.evlevan.common.djmix.MixAutoEngine} uses the {@link android.media.MediaPlayer}
 * framework to play tracks one after another on two decks.
 */
public final class APMixAutoEngine extends MixAutoEngine implements MediaPlayer.OnCompletionListener {
    DjMixLikeListening djMixLikeListening = new DjMixLikeListening();
    private int currentPlayingDeck = 0;
    private APMixPlayer apPlayer;

    public APMixAutoEngine(Context context) {
        super(context);
        // The cast requires the session player to be an APMixPlayer. The completion listener set
        // here is copied onto existing MediaPlayers and onto any that setMediaPlayer installs
        // later.
        apPlayer = (APMixPlayer)MixSession.getAPInstance().player();
        apPlayer.setMediaPlayerCompletionListener(this);
    }

    @Override
    public void setCurrentDeck(int deck) {
        // A negative deck is ignored and the previous deck is kept; values above 1 are not
        // checked.
        if (deck >= 0) {
            currentPlayingDeck = deck;
        }
    }

    @Override
    public void start() {
        if (state == State.PLAYING)
            return;
        // If something is already playing or the current deck holds media, playback starts at
        // once. Otherwise the next track is loaded into the current deck, and playback can begin
        // later in trackIsLoaded.
        if (apPlayer.isPlaying() || MixSession.getAPInstance().mediaLoader().getMedia(currentPlayingDeck) != null) {
            startTrack();
        } else {
            loadNextTrack(currentPlayingDeck);
        }
    }

    @Override
    public void stop(boolean now) {
        if (state == State.STOPPED)
            return;
        if (now) {
            apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PAUSE);
        }
        state = State.STOPPED;
        notifyStateListeners();
    }

    @Override
    public void reset() {
        apPlayer.setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
        apPlayer.setPlayerState(1, IMixPlayer.PlayerState.PAUSE);
        MixSession.getInstance().mediaLoader().unLoadMedia(0, true);
        MixSession.getInstance().mediaLoader().unLoadMedia(1, true);
        state = State.STOPPED;
        notifyStateListeners();
    }

    @Override
    public void nextTrackImpl(boolean restart) {
        // The switch comes first, so otherDeck() below means the deck that was playing. Example:
        // deck 0 playing, current becomes 1, deck 0 is unloaded, deck 1 starts and the next track
        // loads into deck 0.
        currentPlayingDeck = otherDeck();
        // While waiting for the next track, nothing is started; only the other deck is loaded.
        if (state != State.WAITING_FOR_NEXT_TRACK) {
            apPlayer.unloadTrack(otherDeck());
            startTrack();
        }
        loadNextTrack(otherDeck());
    }

    @Override
    public void prevTrackImpl() {
        stop(true);
        currentPlayingDeck = otherDeck();
        // After stopping, the previous track is loaded into the deck that was not current.
        loadPrevTrack(currentPlayingDeck);
    }

    @Override
    public boolean registerListener(DjMixAutoDj.ListenableParam listenable, String method, Object target) {
        Class<?> wantedParamType = null;
        // Only CURRENT_DECK is supported; any other parameter returns false without registering.
        switch (listenable) {
            case CURRENT_DECK:
                wantedParamType = int.class;
                break;
        }
        if (wantedParamType == null)
            return false;
        // The new listener is told the current deck straight away.
        djMixLikeListening.addListenerAndNotify(target, method, wantedParamType, listenable.ordinal(), currentPlayingDeck);
        return true;
    }

    @Override
    public boolean unRegisterListener(Object target) {
        return djMixLikeListening.removeListener(target);
    }

    @Override
    protected void trackIsNotLoaded(int deck) {
        //ignore
    }

    @Override
    protected void trackIsLoaded(int deck, int pos, boolean startPlayback) {
        // Only a load on the current deck triggers loading the other deck, so the other deck's own
        // load does not start another load.
        if (deck == currentPlayingDeck) {
            loadNextTrack(otherDeck());
            if (startPlayback && !apPlayer.isPlaying()) {
                startTrack();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if(MixSession.isInCurrentSession(this)) {
            int deck = apPlayer.getDeck(player);
            // Completions from a MediaPlayer that no deck owns, or from a deck not marked started,
            // are ignored.
            if (deck < 0 || apPlayer.mpState[deck] != APMixPlayer.MP_STATE.MP_STARTED)
                return;
            if (state == State.WAITING_FOR_NEXT_TRACK) {
                // When waiting for the next track, the engine stops instead of advancing.
                stop(true);
            } else {
                //switch to the other deck and play it
                currentPlayingDeck = otherDeck();
                apPlayer.unloadTrack(otherDeck());
                startTrack();
                loadNextTrack(otherDeck());

                djMixLikeListening.callListeners(DjMixAutoDj.ListenableParam.CURRENT_DECK.ordinal(), currentPlayingDeck);

            }
        }
    }

    private void startTrack() {
        apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PLAY);
        djMixLikeListening.callListeners(DjMixAutoDj.ListenableParam.CURRENT_DECK.ordinal(), currentPlayingDeck);
        // Only STOPPED moves to PLAYING; other states, such as waiting for the next track, are
        // left as they are.
        if (state == State.STOPPED) {
            state = State.PLAYING;
            notifyStateListeners();
        }
    }

    private int otherDeck() {
        // Any value other than 0 maps to 0.
        return currentPlayingDeck == 0 ? 1 : 0;
    }
}
