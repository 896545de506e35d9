/*
 * Wraps one MediaPlayer per deck behind IMixPlayer and tracks each deck's lifecycle in its own
 * MP_STATE, since MediaPlayer does not report its state. setPlayerTrack creates a player, and
 * setMediaPlayer installs it and starts preparing. onPrepared then either starts the deck, when
 * play was requested during preparation, or marks it prepared, and informs the Listener. Listener
 * ids are a ListenableParam ordinal plus 100 times the deck, shared by callListeners,
 * registerListener and unRegisterListener. While any deck plays, periodicPositionGetter reposts
 * itself every callbackPeriod milliseconds to publish positions.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.mvlib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for the MediaPlayer based player
 */
public final class APMixPlayer extends DjMixLikeListening implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IMixPlayer {
    /**
     * Interval in milliseconds between position broadcasts.
     */
    public static final int callbackPeriod = 50;
    /**
     * Static, so the scratch toast is shown at most once per process, whatever the number of
     * instances.
     */
    private static boolean noscratchToastDisplayed = false;
    protected MP_STATE mpState[] = new MP_STATE[2];
    /**
     * Seek target in milliseconds per deck, kept until the deck is prepared and started.
     */
    private int[] positionToStart = new int[2];
    private MediaPlayer[] mediaPlayer = new MediaPlayer[2];
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so the
     * constructor must run on a looper thread.
     */
    private Handler handler = new Handler();
    private MediaPlayer.OnCompletionListener completionListener = null;
    Listener listener = null;
    private Runnable periodicPositionGetter = new Runnable() {
        @Override
        public void run() {
            synchronized (APMixPlayer.this) {
                if (APMixPlayer.this.isPlaying(0)) {
                    // The position id for deck 0 is the POSITION ordinal, and deck 1 adds 100.
                    APMixPlayer.this.callListeners(ListenableParam.POSITION.ordinal() + 0 * 100, APMixPlayer.this.mediaPlayer[0].getCurrentPosition());
                }
                if (APMixPlayer.this.isPlaying(1)) {
                    APMixPlayer.this.callListeners(ListenableParam.POSITION.ordinal() + 1 * 100, APMixPlayer.this.mediaPlayer[1].getCurrentPosition());
                }
            }
            // Reposting ends when neither deck plays; startPlayer starts the chain again.
            if (isPlaying())
                handler.postDelayed(this, callbackPeriod);
        }
    };
    private float mMasterVolumeValue = 1;
    private Context context;

    public APMixPlayer(Context context) {
        super();
        this.context = context;
        for (int i = 0; i < mediaPlayer.length; i++) {
            mediaPlayer[i] = null;
            mpState[i] = MP_STATE.MP_IDLE;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * New players get the prepared and error callbacks here; the completion listener is attached
     * later in setMediaPlayer.
     */
    private synchronized MediaPlayer allocateMP() {
        MediaPlayer res = new MediaPlayer();
        res.setOnPreparedListener(this);
        res.setOnErrorListener(this);
        return res;
    }

    /**
     * @param deck index of the deck
     * @return Duration in milliseconds, or 0 if no object has been set yet, or -1 if no duration available (for example, if streaming)
     */
    @Override
    public long getTrackDuration(int deck) {
        if (mediaPlayer[deck] == null)
            return 0;
        else
            return mediaPlayer[deck].getDuration();
    }

    @Override
    public void exit() {
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null) {
                try {
                    // stop can throw IllegalStateException in some MediaPlayer states; catching it
                    // lets release still run.
                    mediaPlayer[i].stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mediaPlayer[i].release();
                mediaPlayer[i] = null;
            }
        }
    }

    @Override
    public boolean isPlaying(int deck) {
        try {
            // isPlaying can throw IllegalStateException in some states, which counts here as not
            // playing.
            if (mediaPlayer[deck] != null) {
                return mediaPlayer[deck].isPlaying();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isPlaying() {
        return isPlaying(0) || isPlaying(1);
    }

    public int getDeck(MediaPlayer player) {
        for (int i = 0; i < mediaPlayer.length; i++) {
            // Matches by identity, so a player already unloaded from its deck yields -1.
            if (player == mediaPlayer[i])
                return i;
        }
        return -1;
    }

    @Override
    public void unloadTrack(int deck) {
        if (mediaPlayer[deck] != null) {
            // After release the slot is nulled and the state set to IDLE, so later calls see no
            // player.
            mediaPlayer[deck].reset();
            mediaPlayer[deck].release();
            mpState[deck] = MP_STATE.MP_IDLE;
            mediaPlayer[deck] = null;
        }
    }

    @Override
    public float getPlayerBpm(int deck) {
        return 0;
    }

    @Override
    public double getPlayerDownBeat(int deck) {
        return 0;
    }

    @Override
    public byte[] getPlayerPeakArray(int deck, int size) {
        return null;
    }

    @Override
    public PlayerState getPlayerState(int deck) {
        if (isPlaying(deck)) {
            return PlayerState.PLAY;
        } else {
            return PlayerState.PAUSE;
        }
    }

    @Override
    public void setPlayerState(int deck, PlayerState state) {
        if (mediaPlayer[deck] == null) {
            return;
        }
        if (state == PlayerState.PLAY) {
            // Repeated PLAY while already started or waiting to start does nothing.
            if (mpState[deck] == MP_STATE.MP_START_AFTER_PREPARING || mpState[deck] == MP_STATE.MP_STARTED) {
                return;
            }
            // An initialized deck begins preparing first. If it is still PREPARING afterwards, the
            // next check defers the start to onPrepared.
            if (mpState[deck] == MP_STATE.MP_INITIALIZED) {
                startPreparing(deck, true, false);
            }
            if (mpState[deck] == MP_STATE.MP_PREPARING) {
                mpState[deck] = MP_STATE.MP_START_AFTER_PREPARING;
                return;
            }

            // A seek stored while the deck was preparing is applied before starting, then cleared.
            if (mpState[deck] == MP_STATE.MP_PREPARED && positionToStart[deck] > 0) {
                mediaPlayer[deck].seekTo(positionToStart[deck]);
            }
            positionToStart[deck] = 0;
            startPlayer(deck);
            mpState[deck] = MP_STATE.MP_STARTED;
        } else if (state == PlayerState.STOP) {
            // STOP re-prepares asynchronously, so the deck returns to PREPARED through onPrepared
            // and can be played again.
            mediaPlayer[deck].stop();
            mpState[deck] = MP_STATE.MP_PREPARING;
            mediaPlayer[deck].prepareAsync();
        } else if (state == PlayerState.PAUSE) {
            // PAUSE during PREPARING does nothing, cancels a pending start by reverting to
            // PREPARING, and skips pause() on a prepared deck that never started.
            if (mpState[deck] != MP_STATE.MP_PREPARING) {
                if (mpState[deck] == MP_STATE.MP_START_AFTER_PREPARING) {
                    mpState[deck] = MP_STATE.MP_PREPARING;
                } else if (mpState[deck] != MP_STATE.MP_PREPARED) {
                    mediaPlayer[deck].pause();
                    mpState[deck] = MP_STATE.MP_PAUSED;
                }
            }
        }
        // Publishes 1 or 0 under the deck's PLAYSTATE id, for example PLAYSTATE ordinal plus 100
        // for deck 1.
        callListeners(ListenableParam.PLAYSTATE.ordinal() + 100 * deck, isPlaying(deck) ? 1 : 0);
    }

    @Override
    public void scratchEvent(int deck, Parameters e, double d1, double d2) {
        // Only the first SCRATCH_START shows a toast; all other scratch events are ignored.
        if (e == Parameters.SCRATCH_START && !noscratchToastDisplayed) {
            noscratchToastDisplayed = true;
            Toast.makeText(context, R.string.scratching_is_disabled_in_no_mix_mode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setPlayerParameter(int deck, Parameters e, double timeInMs) {
        switch (e) {
            case SEEK_TO:
                // Negative targets become 0. With no player the duration is 0, so any positive
                // target is clamped to 0 as well.
                int timeinInt = (int) timeInMs;
                if (timeinInt < 0) {
                    timeinInt = 0;
                }
                // The seek target is clamped to [0, duration] when the duration is known; for
                // example 90000 on a 60000 ms track becomes 60000.
                if (getTrackDuration(deck) >= 0 && timeinInt > (int) getTrackDuration(deck)) {
                    timeinInt = (int) getTrackDuration(deck);
                }
                positionToStart[deck] = timeinInt;
                // States from MP_PREPARED onward seek at once. Earlier states, including
                // START_AFTER_PREPARING, keep the target in positionToStart for onPrepared or the
                // next PLAY. IDLE is also earlier, so a null player is never touched here.
                if (mpState[deck].ordinal() >= MP_STATE.MP_PREPARED.ordinal()) {
                    mediaPlayer[deck].seekTo(positionToStart[deck]);
                    callListeners(ListenableParam.POSITION.ordinal() + 100 * deck, mediaPlayer[deck].getCurrentPosition());
                }
                break;
        }
    }

    @Override
    public boolean setPlayerTrack(int deck, String fileName, String streamBuf, int streamBufSize, long position) {
        positionToStart[deck] = 0;
        MediaPlayer mp = null;
        // If setDataSource throws, the player without a source is still installed. Its prepare in
        // startPreparing then fails, and the catch there releases it. The method returns true
        // either way.
        try {
            mp = allocateMP();
            mp.setDataSource(context, Uri.parse(fileName));
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        setMediaPlayer(deck, mp, false);
        return true;
    }

    public void setMediaPlayer(int deck, MediaPlayer mp, boolean dontPrepare) {
        // The deck's previous player is reset and released before being replaced.
        unloadTrack(deck);
        mediaPlayer[deck] = mp;
        positionToStart[deck] = 0;
        if (mp != null) {
            mediaPlayer[deck].setOnCompletionListener(completionListener);
            mpState[deck] = MP_STATE.MP_INITIALIZED;
            // Preparation here is always blocking.
            startPreparing(deck, true, dontPrepare);
        }
    }

    @Override
    public boolean setCueState(int deck, CueState state) {
        return true;
    }

    @Override
    public void setDbParams(int deck, double[] dbparams) {
    }

    @Override
    public void locatorAction(int deck, int locator, LocatorAction action) {
    }

    @Override
    public void setMasterDownBeat(int deck) {
    }

    @Override
    public double setPlayerMixInPos(int deck, double newposValue, boolean changePos) {
        return 0;
    }

    @Override
    public double setPlayerMixInLength(int deck, double newlengthValue, boolean changeLength) {
        return 0;
    }

    @Override
    public double setPlayerMixOutPos(int deck, double newposValue, boolean changePos) {
        return 0;
    }

    @Override
    public double setPlayerMixOutLength(int deck, double newlengthValue, boolean changeLength) {
        return 0;
    }

    @Override
    public void syncPlayer(int deck) {
    }

    @Override
    public int getLoadingErrorCode(int deck) {
        return 0;
    }

    @Override
    public boolean registerListener(int deck, ListenableParam listenableParamParam, String method, Object userObject) {
        switch (listenableParamParam) {
            case POSITION:
                Class<?> wantedParamType = double.class;
                // The position is delivered as a double, and as 0 when the deck has no player.
                addListenerAndNotify(userObject, method, wantedParamType, listenableParamParam.ordinal() + 100 * deck, (double) (mediaPlayer[deck] != null ? mediaPlayer[deck].getCurrentPosition() : 0));
                return true;
            case PLAYSTATE:
                wantedParamType = int.class;
                addListenerAndNotify(userObject, method, wantedParamType, listenableParamParam.ordinal() + 100 * deck, isPlaying(deck) ? 1 : 0);
                return true;
        }
        return false;
    }

    @Override
    public boolean unRegisterListener(int deck, Object userObject) {
        List<JNLLike> toRemove = new ArrayList<JNLLike>();
        // Deck 1 covers ids 100 to 199.
        int paramOffset = 100 * deck;
        for (JNLLike like : listeners) {
            // Matching uses the 100-wide id range of this deck, so only this deck's listeners of
            // the object are removed.
            if (like.object == userObject && like.paramId >= paramOffset && like.paramId < paramOffset + 100) {
                toRemove.add(like);
            }
        }
        listeners.removeAll(toRemove);
        return true;
    }

    private void startPreparing(int deck, boolean blocking, boolean dontPrepare) {
        // mediaIsPreparing fires before prepare, so loader listeners see the loading state during
        // preparation.
        mpState[deck] = MP_STATE.MP_PREPARING;
        mediaPlayer[deck].setOnErrorListener(this);
        if (listener != null) {
            listener.mediaIsPreparing(deck);
        }
        boolean prepared = false;
        try {
            if (blocking) {
                mediaPlayer[deck].prepare();
            } else {
                mediaPlayer[deck].prepareAsync();
            }
            prepared = true;
        } catch (IllegalStateException | IOException e2) {
            e2.printStackTrace();
            // The failure toast is posted to the main looper so it shows on the UI thread whatever
            // thread is preparing.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.the_track_cannot_be_played, Toast.LENGTH_LONG).show();
                }
            });
            mediaPlayer[deck].release();
            mediaPlayer[deck] = null;
            mpState[deck] = MP_STATE.MP_IDLE;
        }
        // With dontPrepare, onPrepared is invoked directly after a successful prepare, after a
        // one-second sleep when preparing asynchronously.
        if (dontPrepare && prepared) {
            if (!blocking) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            onPrepared(mediaPlayer[deck]);
        }
    }

    private void startPlayer(int deck) {
        // Polling starts only when no deck is playing yet, so a single repost chain runs.
        if (!isPlaying()) {
            handler.postDelayed(periodicPositionGetter, callbackPeriod);
        }
        mediaPlayer[deck].start();
    }

    /**
     * Existing players get the listener too, not only players installed later.
     */
    public void setMediaPlayerCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null)
                mediaPlayer[i].setOnCompletionListener(completionListener);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Players are matched by identity; a player that no deck owns is ignored.
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mp == mediaPlayer[i]) {
                if (mpState[i] == MP_STATE.MP_START_AFTER_PREPARING) {
                    if (positionToStart[i] > 0) {
                        mediaPlayer[i].seekTo(positionToStart[i]);
                    }
                    startPlayer(i);
                    mpState[i] = MP_STATE.MP_STARTED;
                    callListeners(ListenableParam.PLAYSTATE.ordinal() + 100 * i, isPlaying(i) ? 1 : 0);
                } else if (mpState[i] == MP_STATE.MP_PREPARING) {
                    mpState[i] = MP_STATE.MP_PREPARED;
                } else {
                    Log.e("APPlayer", "onPrepared called in Bad State : " + i);
                }
                // Master volume is reapplied on each prepare, so newly created players use the
                // current value.
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);

                if (listener != null) {
                    listener.mediaIsPrepared(i);
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("ErrorCheck", "We had an error here ! ");
        // Returning false marks the error unhandled, so MediaPlayer then calls the completion
        // listener, where the started-state check applies.
        return false;
    }

    public void setMasterVolume(float value){
        mMasterVolumeValue = value;
        applyMasterVolume();
    }

    public float getMasterVolume(){
        return mMasterVolumeValue;
    }

    private void applyMasterVolume() {
        for(int i=0;i<mediaPlayer.length;i++) {
            if(mediaPlayer[i] != null) {
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);
            }
        }
    }

    /**
     * Declaration order matters: setPlayerParameter compares ordinals against MP_PREPARED.
     */
    protected enum MP_STATE {
        MP_IDLE, MP_INITIALIZED, MP_PREPARING, MP_START_AFTER_PREPARING, MP_PREPARED, MP_STARTED, MP_PAUSED, MP_STOPPED, MP_COMPLETE
    }

    /**
     * Implemented by APMixMediaLoader to follow each deck's preparation.
     */
    interface Listener {
        void mediaIsPreparing(int deck);

        void mediaIsPrepared(int deck);
    }
}
