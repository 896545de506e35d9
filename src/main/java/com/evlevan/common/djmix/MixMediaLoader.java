/*
 * Keeps the media, analysis state and collection data for each of two player decks, and gives the
 * subclass that loads media a common base. The constructor makes one DjMixDeck per player index.
 * Each deck's setMedia registers the deck with the current session's analyser, and when analysis
 * completes, analysisDone saves BPM, key, cue loops and transition areas through the deck's
 * collection controller. It then pushes autocue and mix points to the player and tells the
 * registered listeners. The isEmpty, isAnalysisDone and isBusy queries read each deck's state, and
 * exit must run before teardown to unregister the decks and destroy their controllers.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.BeatUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class MixMediaLoader {

    /**
     * When true, analysisDone writes the analysed downbeat position to the player as its autocue
     * position.
     */
    protected boolean setAutoCue = true;
    /**
     * Array index equals player index; isBusy() reads indices 0 and 1 directly, so the length must
     * stay 2.
     */
    protected DjMixDeck[] djMixDeck = new DjMixDeck[2];
    /**
     * Being a set, it holds a listener registered twice only once, and that listener is notified
     * once per event.
     */
    protected Set<Listener> listeners = new HashSet<Listener>();
    protected Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * The analyser calls back into a deck by the method name "analysisDone", so that method's name
     * and signature must stay as they are.
     */
    public final class DjMixDeck {
        /**
         * These are exclusive states, not bit flags: deckStateFlags holds exactly one and is
         * compared with ==.
         */
        public static final int dsEmpty = 0;
        public static final int dsAnalysisInProgress = 1;
        public static final int dsAnalysisDone = 2;

        /**
         * isBusy counts a deck as busy only when this is above 1.
         */
        protected int numWaiting = 0;
        public int deckStateFlags;
        private MediaInfo media;
        private MvCollectionController collectionController;

        private int playerIdx;

        /**
         * Each deck owns one collection controller keyed by its player index, and exit destroys
         * it.
         */
        DjMixDeck(Context context, int playerIdx) {
            this.playerIdx = playerIdx;
            collectionController = MvCollectionController.create(this.playerIdx, context);
        }

        /**
         * Nulling the controller makes the null checks in setMedia and analysisDone skip all later
         * collection writes.
         */
        public void exit(MixSession session) {
            session.player().unRegisterListener(playerIdx, this);
            if (collectionController != null) {
                collectionController.destroy();
                collectionController = null;
            }
        }

        /**
         * Both analyser registrations, global and per-player, are dropped first so that a pending
         * callback for the previous media cannot reach this deck. Registration then starts again
         * for the new media.
         */
        public synchronized void setMedia(MediaInfo mediaInfo) {
            media = mediaInfo;
            if (collectionController != null)
                collectionController.setCurrentMediaInfo(media);

            MixSession.getInstance().analyser().unRegisterListener(this);
            MixSession.getInstance().analyser().unRegisterListener(playerIdx, this);
            if (media != null) {
                deckStateFlags = dsAnalysisInProgress;
                // When the analyser declines the registration, the deck goes straight to done
                // instead of waiting for a callback.
                if (!MixSession.getInstance().analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", this))
                    deckStateFlags = dsAnalysisDone;
            } else {
                deckStateFlags = dsEmpty;
            }

        }

        public synchronized MediaInfo getMedia() {
            return media;
        }

        /**
         * A one-shot handoff: automaticSetIdLoaded stores an id, and consumeIdLoaded returns it
         * and resets it to "". A second consume returns "" until the next store. A separate lock
         * keeps this from contending with setMedia and getMedia.
         */
        private String deckLoadedIds = "";
        private final Object trackIdLock = new Object();

        public String consumeIdLoaded() {
            synchronized (trackIdLock) {
                String lastLoaded = deckLoadedIds;
                deckLoadedIds = "";
                return lastLoaded;
            }
        }

        public void automaticSetIdLoaded(String mediaId, int deck) {
            synchronized (trackIdLock) {
                deckLoadedIds = mediaId;
            }
        }

        /**
         * Saves whatever BPM the analyser now reports, for example after the beat grid was edited.
         */
        public void endBeatGridEditListener(int playerIdx) {
            float newBpm = MixSession.getInstance().analyser().getAnalysedBpm();
            collectionController.saveBpm(newBpm);
        }

        /**
         * The stage picks the work. Stage 0 only notifies listeners, stage 1 processes results and
         * notifies, and stage 2 or higher only processes. MixMediaLoader.analysisDone passes 1.
         */
        public void analysisDone(int stage) {
            if (stage >= 1) {
                // Without a session the method returns here, so the stage 1 listener notification
                // is skipped too.
                if (MixSession.getInstance() == null) {
                    return;
                }
                // Unregistering here makes each registration deliver results once.
                MixSession.getInstance().analyser().unRegisterListener(this);
                MixSession.getInstance().analyser().unRegisterListener(playerIdx, this);
                float mNewBpm = MixSession.getInstance().analyser().getAnalysedBpm();
                double downBeatPos = MixSession.getInstance().analyser().getAnalysedDownBeat();
                // The key is always read from the DjMix instance, not from the current session.
                String analysedKey = MixSession.getDjMixInstance().analyser().getAnalysedKey();

                if (collectionController != null) {
                    // A BPM of 0 is treated as no result and is not saved; an empty key is skipped
                    // the same way.
                    if (mNewBpm != 0) {
                        collectionController.saveBpm(mNewBpm);
                    }

                    if (!TextUtils.isEmpty(analysedKey))
                        collectionController.saveKey(analysedKey);

                    // Cue loops load only while the flag still says in progress. A repeat call
                    // after the flag becomes done, or a call after setMedia(null) set it to empty,
                    // skips them.
                    if (deckStateFlags == dsAnalysisInProgress) {
                        collectionController.loadCueLoopsToDjMixEngine();
                    }

                }

                if (setAutoCue) {
                    MixSession.getInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.AUTOCUE_POS_MS, downBeatPos);
                }

                deckStateFlags = dsAnalysisDone;

                // After exit() collectionController is null and the transition areas are skipped.
                if (collectionController != null && collectionController.wantTransitionAreas()) {

                    double[] transitionAreas = MixSession.getInstance().analyser().getAnalysedTransitionAreas();
                    collectionController.saveTransitionAreas(transitionAreas);

                    // Captured so that the two asynchronous blocks below can compare it with the
                    // current media field and drop results for media since replaced.
                    final MediaInfo mediaToUpdate = media;
                    MediaQueue.getInstance().applyMixLengthAndTransitionNearMediaId(mediaToUpdate.Id, mediaToUpdate.mixInTransitionArea.mixLength, mediaToUpdate.mixOutTransitionArea.mixLength, mediaToUpdate.Bpm, new PlaylistManager.TransitionMixCallback() {
                        @Override
                        public void onTransitionComputed(int id, int transitionId, int length) {
                            // Ignore results for a media that is no longer loaded on this deck
                            if (!mediaToUpdate.equals(media))
                                return;

                            int currentQueuePos = MediaQueue.currentMedia.getCurrentQueueIndex();
                            // A result is applied only to the deck playing the queue entry it
                            // concerns. With queue index 4, current deck 0 and next deck 1, deck 0
                            // accepts id 4 and deck 1 accepts id 5.
                            if ((id == currentQueuePos && playerIdx == MediaQueue.currentMedia.getCurrentDeck()) || (id == currentQueuePos + 1 && playerIdx == MediaQueue.currentMedia.getNextDeck())) {
                                mediaToUpdate.transitionLength = length;
                                mediaToUpdate.transitionId = transitionId;

                                Log.i("Transition", "Callback called for : " + playerIdx);

                                // The transition length is in beats; it becomes milliseconds at
                                // this media's BPM and sets this deck's mix-out length.
                                double v = BeatUtils.convertMixLengthBeatsIntoMs(mediaToUpdate.Bpm, mediaToUpdate.transitionLength);

                                MixSession.getInstance().player().setPlayerMixOutLength(playerIdx, v, false);

                                // On the current deck, the same beat length is converted at the
                                // next deck's BPM to set that deck's mix-in length, and automix
                                // then switches to the new transition.
                                if (playerIdx == MediaQueue.currentMedia.getCurrentDeck()) {
                                    double v1 = BeatUtils.convertMixLengthBeatsIntoMs(MixSession.getInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getNextDeck()).Bpm, length);

                                    MixSession.getInstance().player().setPlayerMixInLength(MediaQueue.currentMedia.getNextDeck(), v1, false);

                                    MixSession.getInstance().autoMixEngine().changeTransition(transitionId);
                                }
                            }
                        }
                    });

                    // Posted to the main looper, so the engine's mix points are set on the UI
                    // thread. The runnable is skipped if the analysed media is no longer loaded
                    // on this deck when it runs.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mediaToUpdate.equals(media))
                                return;
                            MixSession.getInstance().player().setPlayerMixInPos(playerIdx, mediaToUpdate.mixInTransitionArea.mixPos, false);
                            MixSession.getInstance().player().setPlayerMixInLength(playerIdx, mediaToUpdate.mixInTransitionArea.mixLength, false);

                            MixSession.getInstance().player().setPlayerMixOutPos(playerIdx, mediaToUpdate.mixOutTransitionArea.mixPos, false);
                            MixSession.getInstance().player().setPlayerMixOutLength(playerIdx, mediaToUpdate.mixOutTransitionArea.mixLength, true);
                        }
                    });
                }
            }

            // Stage 1 falls into both branches, so listeners hear after the results have been
            // applied.
            if (stage <= 1) {
                for (Listener listener : listeners)
                    listener.onAnalyisFinished(playerIdx);
            }
        }
    }

    /**
     * Each hook forwards to the chained delegate when there is one, so delegates can be nested. An
     * override that does not call super stops the forwarding to the rest of the chain.
     */
    public static class LoadingDelegate {

        LoadingDelegate chainedListener;

        public LoadingDelegate() {
        }

        public LoadingDelegate(LoadingDelegate chainedListener) {
            this.chainedListener = chainedListener;
        }

        public void onPreExecuteOnCallingThread() {
            if (chainedListener != null)
                chainedListener.onPreExecuteOnCallingThread();
        }

        public void onPreExecuteOnLoadingThread() {
            if (chainedListener != null)
                chainedListener.onPreExecuteOnLoadingThread();
        }

        public void onPostExecuteOnLoadingThread(boolean result) {
            if (chainedListener != null)
                chainedListener.onPostExecuteOnLoadingThread(result);
        }

        public void onPostExecuteOnUIThread(boolean didSuccedd) {
            if (chainedListener != null)
                chainedListener.onPostExecuteOnUIThread(didSuccedd);
        }

        public void onCancelledOnLoadingThread(boolean didSuccedd) {
            if (chainedListener != null)
                chainedListener.onCancelledOnLoadingThread(didSuccedd);
        }

        public void onCancelledOnUIThread(boolean didSuccedd) {
            if (chainedListener != null)
                chainedListener.onCancelledOnUIThread(didSuccedd);
        }
    }

    public interface Listener {
        public void onAnalyisFinished(int playerIdx);

        public void onMediaLoading(int playerIdx, MediaInfo media);

        public void onMediaLoaded(int playerIdx, MediaInfo media, boolean succeed);
    }

    protected Context context;

    /**
     * Creates decks 0 and 1 in order, each with its player index.
     */
    public MixMediaLoader(Context context) {
        this.context = context;
        for (int i = 0; i < djMixDeck.length; i++) {
            djMixDeck[i] = new DjMixDeck(this.context, i);
        }
    }

    public void exit(MixSession mixSession) {
        for (int i = 0; i < djMixDeck.length; i++) {
            djMixDeck[i].exit(mixSession);
        }
    }

    /**
     * Implemented by subclasses.
     */
    abstract public void loadMedia(final MediaInfo media, final int playerIdx, final LoadingDelegate loadingDelegate, final boolean useTimeStretchForLoad);

    /**
     * The default does nothing, and the two cancel methods below are no-ops as well.
     */
    public void loadSample(final String sampleFilePath, final int deck, final int channel, final boolean loop, final double previewVolume, LoadingDelegate loadingDelegate) {
    }

    public void cancelTasksForPlayer() {}
    public void cancelTasksForSampler() {}

    public final void registerListener(Listener listener) {
        registerListener(listener, true);
    }

    /**
     * With receiveAlreadyLoaded, the new listener at once gets onMediaLoaded for both decks with
     * succeed true, even when a deck's media is null. The one-argument overload passes true.
     */
    public final void registerListener(Listener listener, boolean receiveAlreadyLoaded) {
        listeners.add(listener);
        if (receiveAlreadyLoaded) {
            listener.onMediaLoaded(0, getMedia(0), true);
            listener.onMediaLoaded(1, getMedia(1), true);

        }
    }

    public final void unRegisterListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * setMedia(null) empties the deck and drops its analyser registrations before the player
     * unloads. Listeners then get onMediaLoaded with null media.
     */
    public void unLoadMedia(int playerIdx, boolean waitUntilUnloaded) {
        djMixDeck[playerIdx].setMedia(null);
        MixSession.getInstance().player().unloadTrack(playerIdx);
        for (Listener listener : listeners) {
            listener.onMediaLoaded(playerIdx, null, true);
        }
    }

    public final void setSetAutoCue(boolean setAutoCue) {
        this.setAutoCue = setAutoCue;
    }

    /**
     * A negative index returns null and an index above 1 throws. The field is read directly rather
     * than through the deck's synchronized getMedia.
     */
    public final MediaInfo getMedia(int playerIdx) {
        if (playerIdx < 0)
            return null;
        return djMixDeck[playerIdx].media;
    }

    public final boolean isEmpty(int playerIdx) {
        // 0 is DjMixDeck.dsEmpty.
        return djMixDeck[playerIdx].deckStateFlags == 0;
    }

    public final boolean isEmpty() {
        for (int i = 0; i < djMixDeck.length; i++) {
            if (!isEmpty(i))
                return false;
        }
        return true;
    }

    /**
     * Runs stage 1, which both applies the results and notifies listeners.
     */
    public final void analysisDone(int playerIdx) {
        djMixDeck[playerIdx].analysisDone(1);
    }

    public final boolean isAnalysisDone(int playerIdx) {
        return djMixDeck[playerIdx].deckStateFlags == DjMixDeck.dsAnalysisDone;
    }

    public final boolean isAnalysisInProgress(int playerIdx) {
        return djMixDeck[playerIdx].deckStateFlags == DjMixDeck.dsAnalysisInProgress;
    }

    public final boolean isBusy(int playerIdx) {
        return (djMixDeck[playerIdx].numWaiting > 1);
    }

    public final boolean isBusy() {
        // Sums both decks' counts: 2 + 1 = 3 is busy, 1 + 1 = 2 is not.
        return (djMixDeck[0].numWaiting + djMixDeck[1].numWaiting > 2);
    }

    public final boolean isRunningAnalysis() {
        for (int i = 0; i < djMixDeck.length; i++) {
            if (isAnalysisInProgress(i))
                return true;
        }
        return false;
    }


}
