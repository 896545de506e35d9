/*
 * Drives automatic mixing: concrete subclasses supply start, stop, reset and track stepping, and
 * react to trackIsLoaded and trackIsNotLoaded. The constructor registers with MixSession for mode
 * changes. The engine subscribes to MediaQueue events only while it is part of the current
 * session, and drops the subscription when a mode change begins. Tracks are loaded asynchronously
 * through the session's media loader. The load callback sets mix-in and mix-out positions and
 * lengths on the session player before handing control back to the subclass. Queue edits are
 * ignored in MANUAL mode; otherwise they reload the next deck or restart the engine, and a failed
 * next-track load while playing parks the engine in WAITING_FOR_NEXT_TRACK until media is added.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.BeatUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MixAutoEngine implements MixSession.ModeListener, MediaQueue.QueueListener {

    /**
     * Handed to the constructor of every LoadingDelegate built in loadTrack.
     */
    private MixMediaLoader.LoadingDelegate uiLoaderDelegate = null;
    private Set<AutomixStateListener> automixStateListeners = new HashSet<>();
    protected Context context;
    /**
     * Holds the doStart flag of the load in progress. It is reset to true when a load completes or
     * is cancelled, so loadNextTrack only passes false while an earlier non-starting load is still
     * pending.
     */
    private boolean mDoStart = true;
    /**
     * Set in modeWillChange: false when this engine was already in the session before the change.
     * modeHasChanged then clears startingPosition, so no position is carried over.
     */
    boolean sessionHasChanged = true;
    protected State state;
    /**
     * Deck whose next-track load failed while playing; mediaAdded retries loading onto it.
     */
    protected int lastDeckIdx;
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Position captured from the current media when another engine hands over. It is applied once
     * after the next completed load and then cleared to 0.
     */
    private double startingPosition;

    //automix states
    public enum State {
        STOPPED,
        PLAYING,
        WAITING_FOR_NEXT_TRACK
    }

    public interface AutomixStateListener {
        void automixStateChanged(boolean isStarted);
    }

    public MixAutoEngine(Context context) {
        this.context = context;
        state = State.STOPPED;
        MixSession.registerModeListener(this);
    }

    /**
     * The new listener is called at once with the current started flag, so it does not have to
     * wait for the next change. Synchronized together with notifyStateListeners so the set is not
     * modified during iteration.
     */
    public synchronized void registerAutomixStateListener(AutomixStateListener listener) {
        automixStateListeners.add(listener);
        listener.automixStateChanged(state != State.STOPPED);
    }

    public synchronized void unRegisterAutomixStateListener(AutomixStateListener listener) {
        automixStateListeners.remove(listener);
    }

    public abstract void start();

    public abstract void stop(boolean stopPlayback);

    public abstract void setCurrentDeck(int deckIdx);

    public abstract void reset();

    /**
     * Requests are dropped while the loader is busy. In repeat-one-track queue mode the queue
     * itself advances, and nextTrackImpl and freezeDeck are bypassed.
     */
    public void nextTrack(final boolean freezeDeck) {
        final MixMediaLoader mediaLoader = MixSession.getInstance().mediaLoader();
        if (mediaLoader.isBusy())
            return;
        if (!manageUserNextInRepeatOneTrackCase())
            nextTrackImpl(freezeDeck);
    }

    abstract protected void nextTrackImpl(boolean freezeDeck);

    /**
     * Same busy-loader guard as nextTrack, but there is no repeat-one-track special case.
     */
    public void prevTrack() {
        final MixMediaLoader mediaLoader = MixSession.getInstance().mediaLoader();
        if (mediaLoader.isBusy())
            return;

        prevTrackImpl();
    }

    abstract public void prevTrackImpl();

    protected abstract void trackIsLoaded(int deckIdx, int trackId, boolean doStart);

    protected abstract void trackIsNotLoaded(int deckIdx);

    public abstract boolean registerListener(DjMixAutoDj.ListenableParam listenableParam, String paramName, Object listener);

    public abstract boolean unRegisterListener(Object listener);

    /**
     * Returns true when it handled the step itself, so the caller skips the subclass
     * implementation.
     */
    private boolean manageUserNextInRepeatOneTrackCase() {
        MediaQueue queue = MediaQueue.getInstance();
        final MediaQueue.QueueMode queueMode = queue.getMode();
        if (queueMode == MediaQueue.QueueMode.REPEAT_ONETRACK) {
            queue.changeQueueToNextPositionAndStart();
            return true;
        } else
            return false;
    }

    @Override
    public void modeWillChange() {
        // Still in the session at this point means this engine is about to be left, so it stops
        // listening to queue events. Otherwise another engine is handing over, and the current
        // playback position is kept so it can be restored after the first load.
        if (MixSession.isInCurrentSession(this)) {
            MediaQueue.getInstance().removeQueueListener(this);
            sessionHasChanged = false;
        } else {
            sessionHasChanged = true;
            startingPosition = MediaQueue.currentMedia.getCurrentPosition();
        }
    }

    @Override
    public void modeHasChanged() {
        // An engine that stays in the session is also re-added here, because modeWillChange
        // removed it from the queue listeners.
        if (MixSession.isInCurrentSession(this)) {
            MediaQueue.getInstance(context).addQueueListener(this);
            if (!sessionHasChanged) {
                startingPosition = 0;
            }
        }
    }

    public void setLoadListener(MixMediaLoader.LoadingDelegate delegate) {
        uiLoaderDelegate = delegate;
    }

    public MixMediaLoader.LoadingDelegate getLoadListener() {
        return uiLoaderDelegate;
    }

    public boolean isAutomixStarted() {
        return state != State.STOPPED;
    }

    /**
     * loadTrack always returns true, so the result depends only on whether the queue had a next
     * item. A miss only changes PLAYING to WAITING_FOR_NEXT_TRACK; a STOPPED engine stays stopped.
     */
    protected boolean loadNextTrack(int deckIdx) {
        MediaInfo mediaInfo = MediaQueue.getInstance().getNext();

        boolean loadSuccess = loadTrack(mediaInfo, deckIdx, mDoStart, true) && mediaInfo != null;

        if (!loadSuccess) {
            if (state == State.PLAYING) {
                state = State.WAITING_FOR_NEXT_TRACK;
                lastDeckIdx = deckIdx;
            }
        }
        return loadSuccess;
    }

    /**
     * Always asks for playback to start. Because loadTrack always returns true, this result is
     * always true.
     */
    protected boolean loadPrevTrack(final int deckIdx) {

        MediaInfo mediaInfo = MediaQueue.getInstance().getPrev();

        final boolean loadSuccess = loadTrack(mediaInfo, deckIdx, true, true);
        return loadSuccess;
    }

    /**
     * Returns true immediately; the real outcome arrives later in the delegate callbacks below.
     * mDoStart is overwritten here, so overlapping loads share one flag.
     */
    public boolean loadTrack(final MediaInfo media, final int deckIdx, boolean doStart, boolean keepTransition) {
        mDoStart = doStart;
        MixSession.getInstance().mediaLoader().loadMedia(media, deckIdx, new MixMediaLoader.LoadingDelegate(uiLoaderDelegate) {
            @Override
            public void onCancelledOnUIThread(boolean signaledHalfLoad) {
                // A cancelled load clears any pending startingPosition so it is not applied to a
                // later track, and restores the default start flag before the parent callback
                // runs.
                trackIsNotLoaded(deckIdx);
                if (startingPosition > 0) {
                    MixAutoEngine.this.startingPosition = 0;
                }
                mDoStart = true;
                super.onCancelledOnUIThread(signaledHalfLoad);
            }

            @Override
            public void onPostExecuteOnUIThread(boolean result) {
                if (result && media != null) {
                    // Mix points are set only when both transition areas are valid; otherwise the
                    // subclass is told the track loaded with the player's existing mix settings.
                    if (media.mixInTransitionArea.isValid() && media.mixOutTransitionArea.isValid()) {
                        MixSession.getInstance().player().setPlayerMixInPos(deckIdx, media.mixInTransitionArea.mixPos, false);
                        MixSession.getInstance().player().setPlayerMixOutPos(deckIdx, media.mixOutTransitionArea.mixPos, false);
                        // A positive transitionLength is counted in beats and converted to
                        // milliseconds with the loaded track's BPM; zero or less falls back to the
                        // lengths stored in the transition areas.
                        if (media.transitionLength > 0) {

                            // True when the loaded deck is the deck currently playing. In that
                            // case only its mix-out length is set, with sync on.
                            boolean atMixPoint = (deckIdx == MediaQueue.currentMedia.getCurrentDeck());
                            double transitionLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(media.Bpm, media.transitionLength);
                            MixSession.getInstance().player().setPlayerMixOutLength(deckIdx, transitionLengthMs, atMixPoint);

                            if (!atMixPoint) {
                                // Despite its name, nextMedia is the media on the current deck.
                                // Its transitionLength sets the incoming deck's mix-in length,
                                // converted with the incoming track's BPM so both sides of the
                                // transition span the same length.
                                MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getCurrentDeck());

                                transitionLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(media.Bpm, nextMedia.transitionLength);
                                MixSession.getInstance().player().setPlayerMixInLength(deckIdx, transitionLengthMs, true);
                            }
                        } else {// default gesture based transition
                            // Only the last length call passes sync true, after both values are in
                            // place.
                            MixSession.getInstance().player().setPlayerMixInLength(deckIdx, media.mixInTransitionArea.mixLength, false);
                            MixSession.getInstance().player().setPlayerMixOutLength(deckIdx, media.mixOutTransitionArea.mixLength, true);
                        }
                    }

                    // The media's transitionId is passed as the trackId argument.
                    trackIsLoaded(deckIdx, media.transitionId, doStart);
                } else
                    trackIsNotLoaded(deckIdx);

                // Runs after success or failure alike, so a handed-over position is applied at
                // most once.
                if (startingPosition > 0) {
                    MediaQueue.currentMedia.setCurrentPosition(startingPosition);
                    MixAutoEngine.this.startingPosition = 0;
                }
                mDoStart = true;
                super.onPostExecuteOnUIThread(result);
            }

        }, keepTransition);
        return true;
    }

    /**
     * Every listener receives the same started flag, true for PLAYING and for
     * WAITING_FOR_NEXT_TRACK.
     */
    protected synchronized void notifyStateListeners() {
        for (AutomixStateListener listener : automixStateListeners) {
            listener.automixStateChanged(state != State.STOPPED);
        }
    }

    @Override
    public void queueReset(MediaQueue queue) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
            return;

        reset();
    }

    @Override
    public void positionHasChanged(MediaQueue queue) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
            return;

        reset();
        // Forced to true so the restart after a position change begins playback even if a
        // non-starting load was pending.
        mDoStart = true;
        start();
    }

    @Override
    public void mediaRemoved(MediaQueue queue, int index) {
    }

    /**
     * Range pairs are inclusive pre-removal indices and are walked in ascending order.
     * countRemoved holds how many items earlier ranges removed, so a surviving index i becomes i -
     * countRemoved. Example: ranges (2,3) and (6,6) with current index 5 and next index 8. After
     * the first range countRemoved is 2, so the current media becomes 3 at the second range. The
     * loop ends with countRemoved 3, and the next media becomes 8 - 3 = 5.
     */
    @Override
    public void mediaRangeRemoved(MediaQueue queue, List<Pair<Integer, Integer>> ranges) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
            return;

        int queueIdx = MediaQueue.currentMedia.getCurrentQueueIndex();
        MediaInfo currentMedia = MediaQueue.currentMedia.getCurrentMedia();
        int deckIdx = MediaQueue.currentMedia.getNextDeck();
        MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(deckIdx);
        int nextIdx = (nextMedia != null ? nextMedia.tmpQueueIndex : -1);

        // A negative index, including -1 for an empty next deck, counts as already resolved, so
        // nextMedia is never dereferenced when null.
        boolean currentTrackDone = queueIdx < 0;
        boolean nextTrackDone = nextIdx < 0;

        int countRemoved = 0;
        for (int i = 0; i < ranges.size(); i++) {
            Pair<Integer, Integer> range = ranges.get(i);

            // The playing track was removed. The queue moves to the first surviving position after
            // the block, and the engine restarts from there.
            if ((queueIdx >= range.first) && (queueIdx <= range.second)) {
                queue.setCurrentIndex(range.first - countRemoved);
                reset();
                start();
                return;
            }

            // The preloaded next track was removed, so the next deck is reloaded from the queue
            // with playback allowed.
            if ((nextIdx >= range.first) && (nextIdx <= range.second)) {
                queue.setCurrentIndex(range.first - countRemoved);
                loadTrack(queue.getNext(), deckIdx, true, true);
                nextTrackDone = true;
            }

            // The index lies before this range, so only earlier ranges shift it and it is final
            // now.
            if ((queueIdx < range.first) && !currentTrackDone) {
                if (currentMedia != null)
                    currentMedia.tmpQueueIndex = queueIdx - countRemoved;
                currentTrackDone = true;
            }

            // After fixing the next track's index, the queue position is moved to follow it.
            if ((nextIdx < range.first) && !nextTrackDone) {
                nextMedia.tmpQueueIndex = nextIdx - countRemoved;
                queue.setCurrentIndex(queue.getIndexAfter(nextMedia.tmpQueueIndex));
                nextTrackDone = true;
            }

            // Both indices are settled, so later ranges cannot affect them.
            if (currentTrackDone && nextTrackDone)
                break;

            countRemoved += (range.second - range.first + 1);
        }

        // Indices past every range shift by the total count removed.
        if (!currentTrackDone && currentMedia != null) {
            currentMedia.tmpQueueIndex = queueIdx - countRemoved;
        }

        if (!nextTrackDone) {
            nextMedia.tmpQueueIndex = nextIdx - countRemoved;
            queue.setCurrentIndex(queue.getIndexAfter(nextMedia.tmpQueueIndex));
        }
    }

    @Override
    public void mediaAdded(MediaQueue queue, int startIndex, int count) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
            return;

        // Media arriving while parked retries the failed deck. The engine returns to PLAYING only
        // if the queue now has a next item.
        if (state == State.WAITING_FOR_NEXT_TRACK) {
            if (loadNextTrack(lastDeckIdx))
                state = State.PLAYING;
        }

        // With nothing current, the first queue item is loaded onto the current deck without
        // starting playback.
        if (MediaQueue.currentMedia.getCurrentMedia() == null) {
            loadTrack(MediaQueue.getInstance().getMediaInfo(0), MediaQueue.currentMedia.getCurrentDeck(), false, true);
        }

        if (!queue.isPlayableInCurrentMode(startIndex))
            return;

        int nextDeckIdx = MediaQueue.currentMedia.getNextDeck();
        int nextIdx = -1;

        if (MixSession.getInstance().mediaLoader().getMedia(nextDeckIdx) != null)
            nextIdx = MixSession.getInstance().mediaLoader().getMedia(nextDeckIdx).tmpQueueIndex;

        // Reloads the next deck without starting when the insertion lands at the next track's
        // index. It also does so when the next track was item 0 and the items were appended at the
        // end, for example 2 items appended to give 10 means startIndex 8 = 10 - 2.
        if (startIndex == nextIdx || (nextIdx == 0 && startIndex == queue.getCount() - count)) {
            queue.setCurrentIndex(startIndex);
            loadTrack(queue.getNext(), nextDeckIdx, false, true);
        }
    }

    @Override
    public void mediaMoved(MediaQueue queue, int fromIndex, int toIndex) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
            return;

        int nextDeckIdx = MediaQueue.currentMedia.getNextDeck();
        MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(nextDeckIdx);
        int currentQueueIdx = MediaQueue.currentMedia.getCurrentQueueIndex();
        MediaInfo newNext = queue.getNextPlayableMedia(currentQueueIdx);

        if (newNext == null)
            return;

        // Items are compared by Id. The next deck is reloaded, without starting, only if something
        // is already loaded there and the first playable item after the current index has changed.
        if (nextMedia != null && (newNext.Id != nextMedia.Id)) {
            loadTrack(newNext, nextDeckIdx, false, true);
        }
    }

    @Override
    public void queueModeHasChanged(MediaQueue queue, MediaQueue.QueueMode queueMode) {

    }

    /**
     * The manual-transition methods from here to the end are defaults for subclasses to override.
     * Selecting or changing a transition does nothing, there is no list, and the manual index is
     * -1 while manual mode reports true.
     */
    public void selectManualTransition(int manualTransitionIndex) {

    }

    public int getManualTransition() {
        return -1;
    }

    public String[] getTransitionList() {
        return null;
    }

    public boolean isManualTransitionMode() {
        return true;
    }

    public void setManualTransitionMode(boolean manualTransitionMode) {

    }

    public void changeTransition(int newTransition) {

    }
}
