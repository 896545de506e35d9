/*
 * Runs an automatic two-deck mix. A background task picks the next playable track from the automix
 * controller, and the mix session's media loader puts it on the idle deck. When the playing deck
 * nears its end, the idle deck is started while an interpolator moves the crossfader toward it.
 * Per-deck state lives in arrays indexed by 0 or 1, and lastDeckLoaded flips on each load so
 * previousDeck() names the other deck. When a fade finishes, the outgoing deck is paused and the
 * next track is queried into it; startAutoMix must run first, and with an empty controller it
 * fills the queue and re-enters through onFirstTracksInserted.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.util.Pair;
import android.widget.Toast;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class AutomixEngine  implements InterpolatorEngine.Listener , MediaQueue.QueueListener {

    private CrossDJApplication crossApplication;
    private final AutomixController automixController;
    /**
     * Chooses which play index is loaded next; the background query task advances it, so both
     * threads share this object.
     */
    TrackIndexManager indexManager = new TrackIndexManager();
    /**
     * Deck, 0 or 1, that received or is about to receive the latest load; each increment followed
     * by &= 1 flips it, e.g. 1 becomes 2 and then 0.
     */
    private int lastDeckLoaded;
    public final InterpolatorEngine autoFadeEngine;
    /**
     * Last known crossfader position, updated by crossfaderListener and used as the start point of
     * each fade.
     */
    private double fadeInitialPos = 0.5;
    /**
     * Deck number the current fade heads to, used directly as a crossfader end position; -1 means
     * no target yet.
     */
    private double fadeTargetPos = -1;
    /**
     * Duration per deck in milliseconds; -1 marks an unknown length, which the fade-duration code
     * in the load callbacks checks for.
     */
    private double[] trackLength = new double[2];
    private double[] positionMs = new double[2];
    /**
     * Fade length in ms, recomputed on each load and then scaled and capped in startFading.
     */
    private double nextFadeDuration;
    /**
     * Margin in ms before the fade point at which positionListener triggers.
     */
    private final double EPSILON = 100;
    /**
     * Position in ms on the outgoing deck at which the next fade starts; Double.MAX_VALUE disables
     * the check.
     */
    private double nextFadeCurrentTrackPosMs;
    private boolean repeatMode;
    private MediaInfo[] mediaInfos = new MediaInfo[2];
    /**
     * Automix play index of the track loaded on each deck.
     */
    private int[] currentAutomixIndexLoaded = new int[2];
    private int currentAutomixingDeck;
    private MediaInfo currentAutomixingMediaInfo = null;
    	private boolean automixStarted = false;
    /**
     * True only while interpolatorNewValue writes the crossfader, so crossfaderListener can tell
     * automix moves from user moves.
     */
    private boolean fromAutomix = false;
    private SharedPreferences sharedPrefs;
    /**
     * When set, the first successful load starts or fades at once instead of waiting for a fade
     * point; cleared after one use.
     */
    private boolean loadFirstTrack = false;
	/**
	 * Keeps startAutoMix from launching a second first-track insertion while one is running.
	 */
	private boolean isInsertingFirstTracks = false;
    private Set<AutomixStateListener> automixStateListeners = new HashSet<>();
    private Set<AutomixTrackListener> automixTrackListeners = new HashSet<>();

    public AutomixEngine(CrossDJApplication mainApplication) {
        crossApplication = mainApplication;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mainApplication);
        automixController = new AutomixController(mainApplication);
        autoFadeEngine = new InterpolatorEngine();
        // The engine listens to its own interpolator, so each interpolated value is written to the
        // crossfader.
        registerToInterpolatorEngine(this);
    }

    @Override
    public void mediaAdded(MediaQueue queue, int index, int quantity) {
    }

    @Override
    public void mediaRemoved(MediaQueue queue, int index) {
        // When the playing automix track has no play order any more, the index is taken from its
        // queue index and the reload starts at once; otherwise it is set one below the track's
        // play order, because next() increments before reading. Flipping lastDeckLoaded here
        // cancels the flip in onInternalMediaQueried, so the reload goes to the same deck that
        // held the preloaded track and replaces it.
        if(currentAutomixingMediaInfo == null){
            return;
        }
        if (automixController.getPlayOrderByAutomixMediaId(currentAutomixingMediaInfo.Id) < 0){
            indexManager.setIndex(currentAutomixingMediaInfo.tmpQueueIndex - 1);
            lastDeckLoaded++;
            lastDeckLoaded &= 1;
            loadNextTrack(true, null);
        } else {
            indexManager.setIndex(automixController.getPlayOrderByAutomixMediaId(currentAutomixingMediaInfo.Id) - 1);
            lastDeckLoaded++;
            lastDeckLoaded &= 1;
            loadNextTrack(false, null);
        }
    }

    @Override
    public void mediaRangeRemoved(MediaQueue queue, List<Pair<Integer, Integer>> removedRanges) {
    }
    @Override
    public void queueReset(MediaQueue queue) {

    }
    @Override
    public void queueModeHasChanged(MediaQueue queue, MediaQueue.QueueMode newMode) {

    }
    @Override
    public void mediaMoved(MediaQueue queue, int fromIndex, int toIndex) {
        // Re-aims the index at the playing track's new play order and reloads the idle deck
        // without starting it, using the same double flip as mediaRemoved.
        if(currentAutomixingMediaInfo == null){
            return;
        }
        indexManager.setIndex(automixController.getPlayOrderByAutomixMediaId(currentAutomixingMediaInfo.Id) - 1);
        lastDeckLoaded++;
        lastDeckLoaded &= 1;
        loadNextTrack(false, null);
    }
    @Override
    public void positionHasChanged(MediaQueue queue) {
    }

    /**
     * Play index of the track on the deck that automix last started.
     */
    public int getAutomixingPositionIndex(){
		return currentAutomixIndexLoaded[currentAutomixingDeck];
	}

	/**
	 * Called on the main thread with each query result; a null result leaves all state untouched.
	 * It flips to the idle deck, records index, length and media, then starts an asynchronous load
	 * whose callback decides when that deck starts.
	 */
	private void onInternalMediaQueried(MediaInfo medInfo , int internalAutomixIndexLoaded , final boolean shouldStartAndFade){
		if(medInfo==null)
			return;

		lastDeckLoaded++;
		lastDeckLoaded &= 1;

		currentAutomixIndexLoaded[lastDeckLoaded] = internalAutomixIndexLoaded;

		trackLength[lastDeckLoaded] = medInfo.durationMs;

		mediaInfos[lastDeckLoaded] = medInfo;

		//fade duration from preferences, capped at half of the loaded track
		nextFadeDuration = Math.min(sharedPrefs.getInt("automix_fade_duration", 5) * 1000d, trackLength[lastDeckLoaded] * 0.5);

		MixMediaLoader.LoadingDelegate delegate = new MixMediaLoader.LoadingDelegate() {
			@Override
			public void onPostExecuteOnUIThread(boolean result) {
				super.onPostExecuteOnUIThread(result);

				if(MixSession.getInstance()==null)
					return;

				if (result) {
					// For the first track after a start, the deck plays with a fade if idle, or
					// only the fade runs if it already plays, and the fade-point setup is skipped.
					if (loadFirstTrack) {
						loadFirstTrack = false;
						if (!MixSession.getInstance().player().isPlaying(lastDeckLoaded))
							startTrackAndFade();
						else
							startFading();
						return;
					}
					double min;

					// With one length unknown (-1), the other full length bounds the fade; with
					// both known it is half the shorter, e.g. 200000 and 150000 ms give 75000, so
					// the default 5 s stays 5000 ms.
					if (trackLength[0] < 0)
						min = trackLength[1];
					else if (trackLength[1] < 0)
						min = trackLength[0];
					else
						min = 0.5 * Math.min(trackLength[0], trackLength[1]);

					nextFadeDuration = (double) Math.min(sharedPrefs.getInt("automix_fade_duration", 5) * 1000d, min);

					// The fade point is the outgoing track's length minus the fade, e.g. 180000 -
					// 5000 = 175000 ms. If that deck is already past it, or an immediate start was
					// asked for, the transition starts now and the position check is disabled.
					if (trackLength[previousDeck()] > 0) {
						nextFadeCurrentTrackPosMs = trackLength[previousDeck()] - nextFadeDuration;

						if (positionMs[previousDeck()] >= nextFadeCurrentTrackPosMs || shouldStartAndFade) {
							startTrackAndFade();
							nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
						}

					} else {
						//arbitrary value that ensures timing check is never reached
						nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
					}
				}
			}
		};

		MixSession.getDjMixInstance().mediaLoader().loadMedia(medInfo , lastDeckLoaded , delegate, true);

		notifyAutomixTrackLoaded(lastDeckLoaded, medInfo);
	}

	public void toggleShuffle(){
       	// Only records the wish; TrackIndexManager.next applies it at the next query.
       	indexManager.setShuffle(!indexManager.newShuffleValue);
   }

   public void toggleRepeat(){
       	repeatMode = !repeatMode;
   }

    public boolean isInRepeat(){
        return repeatMode;
    }

   public boolean isInShuffle(){
       return indexManager.newShuffleValue;
   }

	public void registerAutomixTrackListener(AutomixTrackListener listener){
		automixTrackListeners.add(listener);
	}

	public void unregisterAutomixTrackListener(AutomixTrackListener listener){
		automixTrackListeners.remove(listener);
	}

    public void registerAutomixStateListener(AutomixStateListener automixStateListener) {
        automixStateListeners.add(automixStateListener);
        // Every registered listener, not only the new one, is told the current state.
        for(AutomixStateListener automixStateListenerT:automixStateListeners){
            automixStateListenerT.automixChanged(automixStarted);
        }

    }
    public void unRegisterAutomixStateListener(AutomixStateListener automixStateListener) {
        automixStateListeners.remove(automixStateListener);
    }

    public boolean isAutomixStarted(){
        return automixStarted;
    }

	/**
	 * Stops a running automix, clears the queue, adds the given playlist in the background without
	 * notifying the user of the insert, and lets onFirstTracksInserted continue the start.
	 */
	public void restartAutomixWithListParameter(PlaylistManager.AddPlaylistParameter addPlaylistParameter) {
		if(isAutomixStarted())
			stopAutoMix();
		Toast.makeText(crossApplication, R.string.starting_automix, Toast.LENGTH_SHORT).show();
		addPlaylistParameter.shouldNotifyUserAboutInsert = false;
		MediaQueue.getInstance().reset();
		isInsertingFirstTracks = true;
		new AutomixEngine.AddFirstTrackToQueueTask(this).execute(addPlaylistParameter);
	}

    public void startAutoMix(final int indexToBeginAt, boolean loadFirstTrack) {
		// With no tracks and no insertion running, this only launches the first-track insertion
		// and returns; onFirstTracksInserted calls back here. Otherwise it listens to the queue,
		// picks a deck, resets fade state and queries the first track.
		if(automixController.getTrackNumber() == 0 && !isInsertingFirstTracks){
			isInsertingFirstTracks = true;
			new AddFirstTrackToQueueTask(this).execute();
			return;
		} else {
			MediaQueue.getInstance().addQueueListener(this);
		}
        this.loadFirstTrack = loadFirstTrack;

        boolean isPlayer1Playing = DjMixSession.getInstance().player().isPlaying(0);
        boolean isPlayer2Playing = DjMixSession.getInstance().player().isPlaying(1);

        //find an empty deck
        if (isPlayer1Playing) {
            // With both decks playing, deck 0 is used.
            if (isPlayer2Playing)
                lastDeckLoaded = 0;
            else
                lastDeckLoaded = 1;
        } else {
            lastDeckLoaded = 0;
        }

        // Stopping the fade, marking both lengths unknown and disabling the fade point keeps
        // values from an earlier session out of the first transition.
        autoFadeEngine.stop(true);
        fadeTargetPos = -1;
        trackLength[0] = trackLength[1] = -1;
        positionMs[0] = positionMs[1] = 0;
        nextFadeCurrentTrackPosMs = Double.MAX_VALUE;

		// The deck's current media, if any, gives its length until the new track replaces it.
		MediaInfo medInfo = MixSession.getInstance().mediaLoader().getMedia(lastDeckLoaded);
		if(medInfo!=null)
			trackLength[lastDeckLoaded] = medInfo.durationMs;

		// The index sits one before the start because next() advances before reading; 0 or less
		// resets to -1, so the first track is index 0.
		if (indexToBeginAt <= 0)
			indexManager.reset();
		else
			indexManager.setIndex(indexToBeginAt-1);

        // Flipped here and again in onInternalMediaQueried, so the first track lands on the deck
        // chosen above.
        lastDeckLoaded++;
        lastDeckLoaded &= 1;

		loadNextTrack(true, new OnMediaQueriedListener() {
			@Override
			public void onMediaQueried(MediaInfo mediaInfo, boolean success) {
                if(!success)
                    return;
				// Player and mixer listeners are registered only on the first successful query of
				// a session; the names passed match this class's public methods of the same names.
				if (!automixStarted) {

					MixSession.getDjMixInstance().player().registerListener(0, IMixPlayer.ListenableParam.POSITION, "positionListenerA", AutomixEngine.this);
					MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.POSITION, "positionListenerB", AutomixEngine.this);

					MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CROSSFADER, "crossfaderListener", AutomixEngine.this);

					automixStarted = true;
					if (!automixStateListeners.isEmpty()) {
						for (AutomixStateListener automixStateListener : automixStateListeners) {
							automixStateListener.automixChanged(automixStarted);
						}
					}
				}
			}
		});
    }

    /**
     * Polls on the main looper every 200 ms until the controller stops querying, then clears the
     * insertion flag and starts with loadFirstTrack set if any track exists; with none, automix
     * stays off.
     */
    public void onFirstTracksInserted(final int indexToBegin) {
		Runnable insertsFinish = new Runnable() {
			@Override
			public void run() {
				if(automixController.isQuerying.get()){
					new Handler(Looper.getMainLooper()).postDelayed(this, 200);
					return;
				}
				int trackNumber = automixController.getTrackNumber();
				isInsertingFirstTracks = false;
				if(trackNumber!=0)
					startAutoMix(indexToBegin, true);
			}
		};

		new Handler(Looper.getMainLooper()).post(insertsFinish);
	}

    public interface AutomixStateListener {
	    void automixChanged(boolean isAutomixStarted);
    }

	public interface AutomixTrackListener {
		void automixTrackStarted(int deck, MediaInfo mediaInfo);
		void automixTrackLoaded(int deck, MediaInfo mediaInfo);
	}

	/**
	 * Undoes what startAutoMix set up: the fade stops, player, mixer and queue listeners are
	 * removed, and state listeners learn it is off.
	 */
	public void stopAutoMix(){
        autoFadeEngine.stop(true);

        MixSession.getDjMixInstance().player().unRegisterListener(0, this);
        MixSession.getDjMixInstance().player().unRegisterListener(1, this);
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);

        automixStarted = false;
	    MediaQueue.getInstance().removeQueueListener(this);
        if(!automixStateListeners.isEmpty()) {
			for (AutomixStateListener automixStateListener : automixStateListeners) {
				automixStateListener.automixChanged(automixStarted);
			}
		}
    }

    public void registerToInterpolatorEngine(InterpolatorEngine.Listener interpolatorEngineListener){
        autoFadeEngine.addInterpolatorListener(interpolatorEngineListener);
    }

    public void unregisterToInterpolatorEngine(InterpolatorEngine.Listener interpolatorEngineListener){
        autoFadeEngine.removeInterpolatorListener(interpolatorEngineListener);
    }

    private void startTrackAndFade() {
        // Nothing happens once the index reaches the track count; otherwise the idle deck plays
        // first, then the fade toward it starts.
        if(indexManager.currentIndex >= automixController.getTrackNumber())
            return;
		startNextTrack();
        startFading();
    }

    public void setIndexPosition(int position , boolean playing) {
        // position - 1 because next() increments; the flag makes that one next() step linearly
        // even in shuffle. Aiming lastDeckLoaded at the playing deck makes onInternalMediaQueried
        // load onto the other deck, and the true flag starts it and fades at once.
        indexManager.setIndex(position-1, playing);
        lastDeckLoaded = currentAutomixingDeck;
        loadNextTrack(true , null);
    }

    /**
     * Inserts the initial tracks off the main thread, holding the engine only weakly and doing
     * nothing if it is gone. With a playlist parameter the playlist is added and play starts at 0;
     * without one the controller inserts its last library description and returns the start
     * position.
     */
    public static class AddFirstTrackToQueueTask extends AsyncTask<PlaylistManager.AddPlaylistParameter, Void, Integer> {
		private WeakReference<AutomixEngine> automixEngineWeakReference;

		AddFirstTrackToQueueTask(AutomixEngine engine){
			super();
			automixEngineWeakReference = new WeakReference<>(engine);
		}

		@Override
		protected Integer doInBackground(PlaylistManager.AddPlaylistParameter... params) {
			if(automixEngineWeakReference.get() == null)
				return 0;
			AutomixEngine automixEngine = automixEngineWeakReference.get();
			int positionToBegin = 0;
			if(params!=null && params.length!=0){
				MediaQueue.getInstance().add(params[0]);
			} else {
				positionToBegin = automixEngine.getAutomixController().insertLastLibraryDescriptionToQueueAndReturnPosition();
			}
			return positionToBegin;
		}

		@Override
		protected void onPostExecute(Integer startPosition) {
			super.onPostExecute(startPosition);

			if(automixEngineWeakReference.get() == null)
				return;
			AutomixEngine automixEngine = automixEngineWeakReference.get();

			automixEngine.onFirstTracksInserted(startPosition);
		}
	}

    /**
     * Finds the next playable track in the background, passes it to onInternalMediaQueried, then
     * to the optional listener with success meaning non-null.
     */
    public static class QueryNextAutomixTrackTask extends AsyncTask<Void, Void, MediaInfo>{
        private WeakReference<Context> contextRef;
        private AutomixEngine automixEngine;
		private OnMediaQueriedListener onMediaQueriedListener;
		private boolean shouldStartAndFadeAfterLoading;
		private TrackIndexManager indexManager;

		QueryNextAutomixTrackTask(Context applicationContext, AutomixEngine engine, TrackIndexManager indexManager, boolean shouldStartAndFadeAfterLoading, OnMediaQueriedListener onMediaQueriedListener){
			super();
			this.automixEngine = engine;
			this.onMediaQueriedListener = onMediaQueriedListener;
			this.shouldStartAndFadeAfterLoading = shouldStartAndFadeAfterLoading;
			this.indexManager = indexManager;
			contextRef = new WeakReference<>(applicationContext);
		}

        @Override
        protected MediaInfo doInBackground(Void... params) {
            if (contextRef.get() == null)
                return null;
			int skipped = 0;
	        AutomixController controller = automixEngine.automixController;
			//check if not insertion in queue phase
			while(controller.isQuerying.get()){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}

            MediaInfo medInfo;
	        // Advances until a track has a positive duration and, for source type 0, a file with a
	        // positive size; a null entry ends the search. After as many skips as there are
	        // tracks, e.g. 3 unplayable of 3, it gives up with null.
	        do {
		        indexManager.next();
		        medInfo = controller.getTrackMediaInfo(indexManager.currentIndex);
				if(medInfo == null)
					return null;
		        if(medInfo.durationMs <= 0 || (medInfo.sourceType == 0 && DjMixDroidDecoder.getTrackSizeInBytes(medInfo.filePath)<=0))
					skipped++;
		        else
					break;
	        } while (skipped < controller.getTrackNumber());
	        if(skipped >= controller.getTrackNumber())
				return null;
            return medInfo;
        }

        @Override
        protected void onPostExecute(MediaInfo medInfo) {
            super.onPostExecute(medInfo);
            // The index passed is the one the search stopped on.
            automixEngine.onInternalMediaQueried(medInfo, indexManager.currentIndex, shouldStartAndFadeAfterLoading);

            if (onMediaQueriedListener != null) {
                onMediaQueriedListener.onMediaQueried(medInfo, medInfo != null);
            }

        }
    }

	private interface OnMediaQueriedListener {
        void onMediaQueried(MediaInfo mediaInfo, boolean success);
    }

	private void loadNextTrack(boolean shouldStartAndFadeAfterLoading, OnMediaQueriedListener onMediaQueriedListener) {
		// Each call starts a new task; its result is applied in onPostExecute on the main thread.
		new QueryNextAutomixTrackTask(crossApplication, this, indexManager, shouldStartAndFadeAfterLoading, onMediaQueriedListener).execute();
	}

    private void startNextTrack(){
        // Plays the loaded deck, beat-syncs it when the "automix_auto-sync" preference is on, and
        // marks it as the automixing deck before notifying listeners.
        MixSession.getDjMixInstance().player().setPlayerState(lastDeckLoaded, IMixPlayer.PlayerState.PLAY);
		if (sharedPrefs.getBoolean("automix_auto-sync", false)) {
            MixSession.getDjMixInstance().player().syncPlayer(lastDeckLoaded);
        }
        currentAutomixingMediaInfo = mediaInfos[lastDeckLoaded];
        currentAutomixingDeck = lastDeckLoaded;
		notifyAutomixTrackHasStarted(lastDeckLoaded, currentAutomixingMediaInfo);
    }

    /**
     * Shares the object lock with crossfaderListener; both change fadeInitialPos and
     * nextFadeDuration.
     */
    private synchronized void startFading() {
        if (nextFadeDuration < 0)
            return;
        else if (autoFadeEngine.isFading && fadeTargetPos == lastDeckLoaded) //Avoid extraneous calls if request remains the same
            return;

        // The target is the deck number itself, used as the crossfader end for that deck.
        fadeTargetPos = lastDeckLoaded;

        // Scales by the distance left to travel, e.g. 5000 ms from 0.5 to 1 gives 2500 ms, while
        // from 0 it stays 5000; the scaled value stays in the field until the next load recomputes
        // it.
        nextFadeDuration *= Math.abs(fadeTargetPos - fadeInitialPos);

        // The fade is at most half the time left on the incoming deck, e.g. 6000 ms left caps it
        // at 3000.
        if (nextFadeDuration > (trackLength[lastDeckLoaded] - positionMs[lastDeckLoaded]) / 2d) {
            nextFadeDuration = (double) Math.max(0, (trackLength[lastDeckLoaded] - positionMs[lastDeckLoaded]) / 2);
        }

        if (nextFadeDuration >= 0) {
            autoFadeEngine.start(fadeInitialPos, fadeTargetPos, nextFadeDuration);
        }
    }

    @MainThread
    @Override
    public void interpolatorStart(InterpolatorEngine engine) {

    }

    @MainThread
    @Override
    public void interpolatorStopped(InterpolatorEngine engine) {

    }

    @MainThread
    @Override
    public void interpolatorNewValue(InterpolatorEngine engine, double newVal) {
        // The flag brackets the mixer write so any crossfader callback arriving during it is not
        // treated as a user move.
        fromAutomix = true;
        MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.CROSS_FADER, newVal);
        fromAutomix = false;
    }

    @MainThread
    @Override
    public void interpolatorFinished(InterpolatorEngine engine) {

        // When a fade completes, the outgoing deck is paused and the next track is queried into it
        // without starting, so the fade-point check in the load callback schedules the next
        // transition.
        final int previousDeck = previousDeck();
        MixSession.getDjMixInstance().player().setPlayerState(previousDeck, IMixPlayer.PlayerState.PAUSE);
        engine.stop(false);

        // Without repeat or shuffle, reaching the last track stops the automix
        if (!repeatMode && !isInShuffle() && indexManager.currentIndex >= automixController.getTrackNumber() - 1) {
            stopAutoMix();
            return;
        }
		
		loadNextTrack(false, new OnMediaQueriedListener() {
            @Override
            public void onMediaQueried(MediaInfo mediaInfo, boolean success) {
                // A failed query stops automix through the application.
                if(!success)
                    crossApplication.automaticStopAutomix();
                if (DjMixSession.instance.player().isPlaying(previousDeck))
                    startTrackAndFade();
            }
        });


    }

    private int previousDeck() {
        // The deck other than lastDeckLoaded, the one playing out.
        return lastDeckLoaded == 0 ? 1 : 0;
    }

    public void positionListenerA(double position) {
        // Both positions are stored, but only the outgoing deck's updates can trigger a
        // transition.
        positionMs[0] = position;
        if (previousDeck() == 0)
            positionListener(position);
    }

    public void positionListenerB(double position) {
        positionMs[1] = position;
        if (previousDeck() == 1)
            positionListener(position);
    }

    public void positionListener(double currentPosition) {
        // Triggers once within EPSILON of the fade point, e.g. above 174900 ms for a point of
        // 175000, and disables the point right away so later updates post nothing. The posted work
        // finishes any running fade first, pausing the outgoing deck, before starting the next
        // transition.
        if (currentPosition > nextFadeCurrentTrackPosMs - EPSILON) {
            new Handler(crossApplication.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (autoFadeEngine.isFading)
                        interpolatorFinished(autoFadeEngine);
                    startTrackAndFade();
                }
            });
            nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
        }
    }

    public synchronized void crossfaderListener(double crossfaderPosition) {
        // Every crossfader position becomes the start of the next fade. A user move to the end
        // opposite the pending target forces an immediate transition with zero duration.
        fadeInitialPos = crossfaderPosition;

        if (!fromAutomix && (crossfaderPosition == 0 && fadeTargetPos == 1 || crossfaderPosition == 1 && fadeTargetPos == 0)) {
            nextFadeDuration = 0;
            startTrackAndFade();
        }
    }

    /**
     * Loads a chosen track onto the given deck; on success its length and media are stored and the
     * fade length recomputed as in the load callback. On the automixing deck the track just plays;
     * on the other deck automix moves to lastDeckLoaded at once and the fade-point check is
     * disabled.
     */
    public void replaceCurrentLoadedTrackin(final MediaInfo newTrackItem , final int deckNum){

        MixSession.getDjMixInstance().mediaLoader().loadMedia(newTrackItem, deckNum, new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnUIThread(boolean result) {
                super.onPostExecuteOnUIThread(result);
                if (!result)
                    return;
                trackLength[deckNum] = newTrackItem.durationMs;
                mediaInfos[deckNum] = newTrackItem;
                double min;

                if (trackLength[0] < 0)
                    min = trackLength[1];
                else if (trackLength[1] < 0)
                    min = trackLength[0];
                else
                    min = 0.5 * Math.min(trackLength[0], trackLength[1]);
                nextFadeDuration = (double) Math.min(sharedPrefs.getInt("automix_fade_duration", 5) * 1000d, min);


				if(deckNum == currentAutomixingDeck)
	                MixSession.getDjMixInstance().player().setPlayerState(currentAutomixingDeck, IMixPlayer.PlayerState.PLAY);
				else {
					startTrackAndFade();
					nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
				}

            }
        }, true);
    }

	public void previousTrack(){
		// Wraps from the first index to the last, e.g. 0 of 5 tracks goes to 4; the forced flag
		// keeps shuffle from picking another index.
		int currentIndex = currentAutomixIndexLoaded[currentAutomixingDeck];
		if((currentIndex-1)<0)
			currentIndex = automixController.getTrackNumber() - 1;
		else
			currentIndex--;
		setIndexPosition(currentIndex, true);
	}

	public void nextTrack(){
		// Wraps past the end to 0; not forced, so in shuffle next() draws a random index instead.
		int nextIndex = currentAutomixIndexLoaded[currentAutomixingDeck]+1;
		if(nextIndex >= automixController.getTrackNumber())
			nextIndex = 0;
		setIndexPosition(nextIndex, false);
	}

    /**
     * Holds the current play index and computes the next, linearly or from a shuffle pool; shuffle
     * changes wait in newShuffleValue until next() applies them.
     */
    public class TrackIndexManager {
        private boolean shuffle = false;
        private boolean newShuffleValue = false;
        private ArrayList<Integer> remainingIndex = null;
        private Random random = new Random();
		private int currentIndex;

		boolean nextLoadHasIndexForced;

		TrackIndexManager(){
            reset();
        }

		public void setIndex(int indexPosition){
			setIndex(indexPosition, false);
		}
		public void setIndex(int indexPosition, boolean isActionForced){
			nextLoadHasIndexForced = isActionForced;

			currentIndex = indexPosition;
		}

	    void setShuffle(boolean newShuffleValue){
			this.newShuffleValue = newShuffleValue;
		}

		@WorkerThread
        public void next() {
            // Applying a shuffle change starts an empty pool, or drops it when shuffle turns off.
            if (newShuffleValue != shuffle) {
                shuffle = newShuffleValue;
                if (shuffle)
                    remainingIndex = new ArrayList<>(automixController.getTrackNumber());
                else
                    remainingIndex = null;
            }

            // A forced index steps linearly once, even in shuffle.
            if (!shuffle || nextLoadHasIndexForced) {
                currentIndex++;
            } else {
                // An empty pool is refilled with every index but the current one, e.g. 4 tracks at
                // index 2 give {0, 1, 3}; each draw removes its pick, so all play before a refill.
                // If the only track is the current one, the pool stays empty and the index is
                // kept.
                if (remainingIndex.size() == 0) {
                    for (Integer i = 0; i < automixController.getTrackNumber(); i++) {
						if(i != currentIndex)
                        	remainingIndex.add(i);
                    }
                }
                if(remainingIndex.size()>0) {
                    int index = random.nextInt(remainingIndex.size());
                    currentIndex = remainingIndex.get(index);
                    remainingIndex.remove(index);
                }
            }

            // Past the end wraps to 0, which linear repeat relies on.
            if (currentIndex >= automixController.getTrackNumber()) {
                currentIndex = 0;
            }
			nextLoadHasIndexForced = false;
        }

        public void reset() {
            // -1 makes the next linear step return index 0.
            currentIndex = -1;
        }
    }

	public long getCurrentAutomixTrackId(){
		// -1 when automix is off or no track has started yet.
		if(!isAutomixStarted())
			return -1;
		if(currentAutomixingMediaInfo == null)
			return -1;

		return currentAutomixingMediaInfo.Id;
	}

	private void notifyAutomixTrackHasStarted(int deck, MediaInfo mediaInfo){
		// Null media is skipped; the loaded notification below does the same.
		if(mediaInfo == null)
			return;
		for(AutomixTrackListener automixTrackListener:automixTrackListeners){
			automixTrackListener.automixTrackStarted(deck, mediaInfo);
		}
	}

	private void notifyAutomixTrackLoaded(int deck, MediaInfo mediaInfo){
		if(mediaInfo == null)
			return;
		for(AutomixTrackListener automixTrackListener:automixTrackListeners){
			automixTrackListener.automixTrackLoaded(deck, mediaInfo);
		}
	}

    public AutomixController getAutomixController(){
	    return automixController;
    }
}
