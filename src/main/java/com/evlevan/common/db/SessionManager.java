package com.evlevan.common.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.io.File;

/**
 * Abstract history recorder: it keeps one wrapper per playback slot and writes a row to the
 * current session when a slot starts a track, then closes that row when the slot changes track.
 */
public abstract class SessionManager implements MixSession.ModeListener {

    /**
     * The maximum duration of a session before a new one is started (24 hours)
     */
    public static long LIMIT_SESSION_TIME = (long) 24 * 60 * 60 * 1000;
    /**
     * The number of spot for storing MediaInfo that are playing
     */
    protected static int NUMBER_OF_MEDIA_LISTENERS = 3;
    /**
     * The index of the listener for Player A
     */
    private static final int LISTENER_PLAYER_A = 0;
    /**
     * The index of the listener for Player B
     */
    private static final int LISTENER_PLAYER_B = 1;
    /**
     * The index of the listener for Current Media
     */
    private static final int LISTENER_CURRENT_TRACK = 2;
    /**
     * The factory in charge of creating the session manager
     */
    private static SessionManagerFactory sFactory;
    /**
     * The instance of the manager that will be the unique one
     */
    private static SessionManager sSessionManagerInstance;
    /**
     * The current historyId that is linked to the manager instance
     */
    protected long historySessionId = -1;
    /**
     * The elapsed realtime at which the current session was created
     */
    protected long creationTimeStamp = 0;

    /**
     * The context passed to the constructor in order to get access to the content resolver
     */
    protected Context mContext;

    /**
     * The common constructor for the manager
     *
     * @param context the passed context in order to interact with it
     */
    protected SessionManager(Context context) {
        mContext = context;
    }

    /**
     * Sets the factory in charge of creating the SessionManager
     *
     * @param aFactory the factory to set
     */
    public static void setFactory(SessionManagerFactory aFactory) {
        sFactory = aFactory;
    }

    /**
     * Filled only by getInstance, after the factory returns, so a manager built any other way has
     * null entries here.
     */
    protected MediaInfoSessionWrapper[] mediaInfoSessionWrappers = new MediaInfoSessionWrapper[NUMBER_OF_MEDIA_LISTENERS];

    @Override
    public void modeWillChange() {
        // Detaches the listeners of the mode that is about to end, so that the previous mode's
        // sources never feed the history.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            // Player listeners are keyed by the slot index, which is the same index used to
            // unregister them.
            MixSession.getInstance().player().unRegisterListener(LISTENER_PLAYER_A, mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().player().unRegisterListener(LISTENER_PLAYER_B, mediaInfoSessionWrappers[LISTENER_PLAYER_B]);
            MixSession.getInstance().mediaLoader().unRegisterListener(mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().mediaLoader().unRegisterListener(mediaInfoSessionWrappers[LISTENER_PLAYER_B]);
        } else {
            MediaQueue.currentMedia.unRegisterListener(mediaInfoSessionWrappers[LISTENER_CURRENT_TRACK]);
        }
    }

    @Override
    public void modeHasChanged() {
        // Mirrors modeWillChange: in manual mode both decks are watched, and in any other mode
        // only the current queue media is watched.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            // "playStateListener" names the wrapper method that the player calls, so renaming that
            // method breaks this registration.
            MixSession.getInstance().player().registerListener(LISTENER_PLAYER_A, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().player().registerListener(LISTENER_PLAYER_B, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", mediaInfoSessionWrappers[LISTENER_PLAYER_B]);
            MixSession.getInstance().mediaLoader().registerListener(mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().mediaLoader().registerListener(mediaInfoSessionWrappers[LISTENER_PLAYER_B]);
        } else {
            MediaQueue.currentMedia.registerListener(mediaInfoSessionWrappers[LISTENER_CURRENT_TRACK]);
        }
    }


    /**
     * Method to retrieve the manager, it will instantiate the manager only if it hasn't already been instantiated (uses singleton pattern)
     *
     * @param context The context in order to retrieve the application context (safer)
     * @return null if the factory hasn't been injected, otherwise a non-null session manager
     */
    public static SessionManager getInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (sSessionManagerInstance != null) {
            return sSessionManagerInstance;
        }
        if (sFactory == null) {
            return null;
        }

        // The application context is stored so that the singleton does not hold on to a
        // short-lived context.
        sSessionManagerInstance = sFactory.create(context.getApplicationContext());
        // Inner wrappers are bound to this instance, so they call its update methods.
        sSessionManagerInstance.mediaInfoSessionWrappers[LISTENER_PLAYER_A] = sSessionManagerInstance.new MediaInfoSessionWrapper(LISTENER_PLAYER_A);
        sSessionManagerInstance.mediaInfoSessionWrappers[LISTENER_PLAYER_B] = sSessionManagerInstance.new MediaInfoSessionWrapper(LISTENER_PLAYER_B);
        sSessionManagerInstance.mediaInfoSessionWrappers[LISTENER_CURRENT_TRACK] = sSessionManagerInstance.new MediaInfoSessionWrapper(LISTENER_CURRENT_TRACK);
        // Registered only once, on creation; at this point no source listeners are attached until
        // the mode next changes.
        MixSession.registerModeListener(sSessionManagerInstance);

        return sSessionManagerInstance;
    }

    public long getSessionId() {
        return historySessionId;
    }

    public void fillExtraDetailsForSoundcloud(String title, String description, boolean isLicensed) {
        MixSession.getInstance().remoteMedia().fillSoundCloudExtraUploadDetails(title, description, isLicensed);
    }

    public void launchUpload(final DjMixRemoteMedia.RemoteServices service) {
        // Runs the upload off the calling thread, and the result is discarded.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MixSession.getInstance().remoteMedia().uploadTrack(service);
                return null;
            }
        }.execute();
    }

    /**
     * Method to operate the preparation for uploading
     *
     * @param service      the clear service to upload
     * @param recordId     the electedRecordId
     * @param userName     the userName of the user for the service
     * @param password     the password to use for the authentification
     * @param title        the title of the upload
     * @param description  the description of the track
     * @param terms        the term to tag the upload
     */
    public abstract void preparedUpload(DjMixRemoteMedia.RemoteServices service, long recordId, String userName, String password, String title, String description, String terms);

    /**
     * Method in charge of creating the new Session
     *
     * @param isRecording the flag to indicate if we can already retrieve an associated recordId
     * @param name        the name of the session to create
     * @return true if the new session has been successfully created
     */
    public boolean startNewSession(boolean isRecording, String name) {
        long sessionId = startNewSessionInternal(isRecording, name);
        // A negative id from startNewSessionInternal means failure, and in that case the previous
        // id and timestamp are kept.
        if (sessionId >= 0) {
            this.historySessionId = sessionId;
            // Elapsed realtime is used rather than wall time so that track offsets do not jump
            // when the clock changes.
            creationTimeStamp = SystemClock.elapsedRealtime();
            return true;
        } else {
            return false;
        }
    }

    protected abstract long startNewSessionInternal(boolean isRecording, String name);

    public abstract void startRecordingSession();

    public abstract void finishRecordingSession(File file);

    public abstract MediaInfo getLastPlayedMediaInfo();

    /**
     * Method to start a new session, it will call the injected method startNewSession(isRecording, null)
     *
     * @return true if the new session has been successfully created
     */
    public boolean startNewSession(boolean isRecording) {
        return startNewSession(isRecording, null);
    }

    /**
     * Method to force the update with a new track for the session
     *
     * @param which the int representing the listener that is currently or going to play it
     */
    public void updateHistorySessionWithNewTrack(int which) {
        // Only the upper bound is checked, so a negative value would throw on the array access.
        if (which >= NUMBER_OF_MEDIA_LISTENERS) // wrong int for representing a listener
        {
            return;
        }
        // Stops the same track from being inserted twice, for example when the play state repeats.
        if (mediaInfoSessionWrappers[which].isInserted) // that has already been inserted
        {
            return;
        }
        MediaInfo media = mediaInfoSessionWrappers[which].media;
        if (media == null)//not a real track
        {
            return;
        }
        // The offset is taken before a possible restart, and is taken again from the new session's
        // start when a new session is created.
        long relativeTime = SystemClock.elapsedRealtime() - creationTimeStamp;
        // Rolls over to a new session when none exists or after 24 h, which is 86,400,000 ms.
        if (historySessionId < 0 || relativeTime > LIMIT_SESSION_TIME) {
            if (!startNewSession(false)) {
                Log.w("History", "Cannot create a new session");
                return;
            }
            relativeTime = SystemClock.elapsedRealtime() - creationTimeStamp;
        }

        if (updateHistorySessionWithNewMediaInfo(media, relativeTime)) {
            // The flag is set only when the insert succeeds, so a failed insert is retried on the
            // next event.
            mediaInfoSessionWrappers[which].isInserted = true;
        }
    }

    /**
     * Method that inserts a given MediaInfo into the current session
     *
     * @param media    the media info
     * @param relative the timestamp of the beginning of the track updated to the session start time
     * @return true if the media info has been inserted
     */
    protected abstract boolean updateHistorySessionWithNewMediaInfo(MediaInfo media, long relative);

    /**
     * Method to force the update of the track that is going to finish for the session
     *
     * @param which      the int representing the listener that is currently or going to play it
     * @param forceState a flag to force the update when the song doesn't have the right info, by default it is false
     */
    public void updateHistorySessionWithEndingTrack(int which, boolean forceState) {
        if (which < 0 || which >= NUMBER_OF_MEDIA_LISTENERS) // wrong int for representing a listener
        {
            return;
        }
        // Only a track that was inserted gets an ending entry, which keeps each start paired with
        // one end.
        if (!mediaInfoSessionWrappers[which].isInserted)//is not already set to inserted
        {
            return;
        }
        // The flag is cleared before the null check, so the slot can be reinserted even when there
        // is no media.
        mediaInfoSessionWrappers[which].isInserted = false;
        MediaInfo media = mediaInfoSessionWrappers[which].media;
        if (media == null)//wrong MediaInfo to finish
        {
            return;
        }
        updateHistorySessionWithEndingMediaInfo(media, forceState);
    }

    protected abstract void updateHistorySessionWithEndingMediaInfo(MediaInfo media, boolean forced);

    /**
     * Method to set to finish the current session
     */
    public abstract void finishSession();

    /**
     * Helper method to retrieve the correct history Id with a given record Id
     *
     * @param recordId the ID to look for in the content resolver.
     * @return the result in the DB, -1 otherwise (conflict happened or the record Id doesn't exist)
     */
    protected abstract long retrieveHistoryIdWithRecordId(long recordId);

    /**
     * Helper method to create the final tracklist from the tracks of a history
     *
     * @param historyId the history id for the list
     */
    protected abstract String processTrackList(long historyId);

    /**
     * Per-slot state that holds the media last seen and whether it has a history row open.
     */
    public class MediaInfoSessionWrapper implements MixMediaLoader.Listener, CurrentMedia.Listener {

        public MediaInfo media;
        public boolean isPlaying = false;
        public boolean isInserted = false;
        public int mediaListenerType;

        MediaInfoSessionWrapper(int mediaListenerType) {
            this.mediaListenerType = mediaListenerType;
        }

        public void playStateListener(int playState) {
            // Any positive play state counts as playing.
            isPlaying = playState > 0;
            // Any slot that is not A reads deck B's media.
            media = MixSession.getInstance().mediaLoader().getMedia(mediaListenerType == LISTENER_PLAYER_A ? LISTENER_PLAYER_A : LISTENER_PLAYER_B);
            // A repeated play event does not insert again, because
            // updateHistorySessionWithNewTrack checks isInserted.
            updateHistorySessionWithNewTrack(mediaListenerType);
        }

        @Override
        public void onMediaLoading(int player, MediaInfo mediaInfo) {
        }

        @Override
        public void onMediaLoaded(int player, MediaInfo mediaInfo, boolean success) {
            // The loader notifies every wrapper, so each one reacts only to its own deck and only
            // to successful loads.
            if (player != mediaListenerType || !success) {
                return;
            }
            // The old track is closed before media is replaced, because the ending update reads
            // media.
            updateHistorySessionWithEndingTrack(mediaListenerType, false);
            media = mediaInfo;
            updateHistorySessionWithNewTrack(mediaListenerType);
        }

        @Override
        public void onAnalyisFinished(int player) {
        }

        @Override
        public void onCurrentMediaChanged(MediaInfo o, int positionInQueue) {
            // Same close-then-open order as onMediaLoaded.
            updateHistorySessionWithEndingTrack(mediaListenerType, false);
            media = o;
            updateHistorySessionWithNewTrack(mediaListenerType);
        }

        @Override
        public void onCurrentMediaPositionChanged(double newPositionInSecond) {
        }

        @Override
        public void onCurrentMediaPlayStateChanged(boolean isPlayingState) {
            isPlaying = isPlayingState;
        }

        @Override
        public void onCurrentMediaIsPreparing(MediaInfo mediaInfo, int queuePosition) {
        }
    }

    public interface SessionManagerFactory {
        SessionManager create(Context context);
    }
}
