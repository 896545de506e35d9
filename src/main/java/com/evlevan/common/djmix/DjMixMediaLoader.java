/*
 * Loads tracks onto DJ decks and samples into sampler slots on two static background threads, and
 * reports each stage through LoadingDelegate callbacks on the calling, loading and UI threads.
 * loadMedia wraps the caller's delegate so listeners are told of loading and the deck is cleared
 * after a failed load, then hands a LoadAudioAsyncTask to the audio thread. A shared static array
 * keeps the latest queued runnable per deck, so a newer load cancels an older one. unLoadMedia
 * reuses loadMedia with null media and can block briefly until the loading thread signals. The
 * mode callbacks unregister the decks' player listeners before a mode change and register them
 * again after it.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.widget.Toast;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.mvlib.R;

public final class DjMixMediaLoader extends MixMediaLoader implements MixSession.ModeListener {

    /**
     * Static, so every loader instance shares these two threads; each runs its posted runnables
     * one at a time, in post order.
     */
    private static Handler mAudioHandler;
    private static Handler mSampleHandler;
    public static HandlerThread audioLoaderLooper = new HandlerThread("Load_audio_handler_thread");
    static public HandlerThread sampleLoaderLooper = new HandlerThread("Load_sample_handler_thread");

    static {
        audioLoaderLooper.start();
        mAudioHandler = new Handler(audioLoaderLooper.getLooper());
        sampleLoaderLooper.start();
        mSampleHandler = new Handler(sampleLoaderLooper.getLooper());
    }

    /**
     * One slot per deck; track loads therefore need a playerIndex of 0 or 1. Each slot holds the
     * last runnable queued for that deck so the next load can cancel it.
     */
    static private LoadAudioPlayerRunnable[] mCurrentRunnables = new LoadAudioPlayerRunnable[2];

    private abstract static class LoadAudioPlayerRunnable implements Runnable {
        /**
         * Volatile because cancel() runs on the calling thread while run() reads the flag on the
         * audio thread.
         */
        protected volatile boolean mCancelled = false;

        public void cancel() {
            mCancelled = true;
        }
    }

    @Override
    public void exit(MixSession mixSession) {
        // Undoes the registration made in the constructor.
        MixSession.unRegisterModeListener(this);
        super.exit(mixSession);
    }

    /**
     * Order matters: doInBackground maps the player's numeric error code with values()[errorCode],
     * so code 0 is noError, 1 is fileTooBig, and so on.
     */
    private enum LoadingError {
        noError,
        fileTooBig,
        remoteTrackTooLong,
        notEnoughMemorySpace,
        unknownFormat,
        invalidFile,
        accessForbiddenFile,
        unspecifiedError,
        missingFile,
        noAudioCallback,
        numLoadingErrors
    }


    public DjMixMediaLoader(Context context) {
        super(context);
        MixSession.registerModeListener(this);
    }

    /**
     * remoteTrackTooLong, accessForbiddenFile and numLoadingErrors have no case of their own and
     * fall through to the unspecified-error text.
     */
    private String getLoadingError(LoadingError le, Context context) {

        switch (le) {

            case noError:
                return context.getString(R.string.no_error);
            case fileTooBig:
                return context.getString(R.string.file_too_big_to_be_loaded_into_memory);
            case notEnoughMemorySpace:
                return context.getString(R.string.there_s_not_enough_space_in_your_internal_storage_try_to_do_some_clean_up);
            case unknownFormat:
                return context.getString(R.string.the_format_is_unknown);
            case invalidFile:
                return context.getString(R.string.the_file_is_invalid);
            case missingFile:
                return context.getString(R.string.file_not_found);
            case noAudioCallback:
                return context.getString(R.string.check_your_audio_settings);
            case unspecifiedError:
            default:
                return context.getString(R.string.unspecified_error);

        }
    }

    @Override
    public void unLoadMedia(final int playerIndex, boolean wait) {
        // The monitor the caller waits on and the loading thread notifies.
        final Object lockObject = new Object();
        class WaitFlag {
            private boolean waitFlag = false;

            public synchronized boolean getWaitFlag() {
                return waitFlag;
            }

            public synchronized void setWaitFlag(boolean waitFlag) {
                this.waitFlag = waitFlag;
            }
        }
        // True only when the caller asked to wait; either loading-thread callback clears it.
        final WaitFlag waitFlag = new WaitFlag();
        waitFlag.setWaitFlag(wait);
        // Both the cancelled and the finished path clear the flag and notify, so a waiting caller
        // wakes whichever way the load ends.
        LoadingDelegate delegate = wait ? new LoadingDelegate() {
            @Override
            public void onCancelledOnLoadingThread(boolean overridedIsCancelled) {
                synchronized (lockObject) {
                    waitFlag.setWaitFlag(false);
                    lockObject.notify();
                }
                super.onCancelledOnLoadingThread(overridedIsCancelled);
            }

            @Override
            public void onPostExecuteOnLoadingThread(boolean result) {
                synchronized (lockObject) {
                    waitFlag.setWaitFlag(false);
                    lockObject.notify();
                }
                super.onPostExecuteOnLoadingThread(result);
            }
        } : null;
        // Null media with sync true: if the deck is already empty, loadMedia takes its no-reload
        // branch and calls onPostExecuteOnLoadingThread(true) right here on this thread, which
        // clears the flag before the check below, so there is no wait.
        loadMedia(null, playerIndex, delegate, true);
        // The flag is checked again under the lock, so a signal landing before wait() is not
        // missed.
        if (waitFlag.getWaitFlag()) {
            try {
                synchronized (lockObject) {
                    if (waitFlag.getWaitFlag()) {
                        // Bounded to one second, so the caller returns even if no signal ever
                        // arrives.
                        lockObject.wait(1000);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt status that wait() cleared.
                Thread.currentThread().interrupt();
            }
        }
    }


    @Override
    public final void loadMedia(final MediaInfo media, final int playerIndex, LoadingDelegate delegate, boolean sync) {
        // Negative indices are ignored with no delegate callback at all.
        if (playerIndex < 0) {
            return;
        }
        // A reload happens only when the requested media differs from the deck's by reference and
        // by equals; null against a loaded track counts as different and unloads it.
        if (getMedia(playerIndex) != media && (media == null || !media.equals(getMedia(playerIndex)))) {
            // The deck takes the new media before loading starts, so it shows the requested media
            // while it loads; a failed load clears it again.
            djMixDeck[playerIndex].setMedia(media);
            // Each override ends with the matching super call, so the base delegate's behaviour
            // still runs after the listener and cleanup work.
            LoadingDelegate loadingDelegate = new LoadingDelegate(delegate) {
                @Override
                public void onPostExecuteOnLoadingThread(boolean result) {
                    if (!result) {
                        // Only clears the deck if it still holds this media, so a newer request
                        // made while this one loaded is not wiped.
                        DjMixSession.instance.player().unloadTrack(playerIndex);
                        if (DjMixMediaLoader.this.getMedia(playerIndex) == media) {
                            djMixDeck[playerIndex].setMedia(null);
                        }
                    }
                    super.onPostExecuteOnLoadingThread(result);
                }

                @Override
                public void onPreExecuteOnCallingThread() {
                    for (Listener listener : listeners) {
                        listener.onMediaLoading(playerIndex, media);
                    }
                    super.onPreExecuteOnCallingThread();
                }

                @Override
                public void onPostExecuteOnUIThread(boolean result) {
                    for (Listener listener : listeners) {
                        listener.onMediaLoaded(playerIndex, media, result);
                    }
                    super.onPostExecuteOnUIThread(result);
                }
            };
            LoadAudioAsyncTask lat = new LoadAudioAsyncTask(context, media, playerIndex, loadingDelegate);
            lat.launch();
        } else {
            // Same media already on the deck: no task is queued, and the delegate's callbacks run
            // at once on the calling thread, with the UI callback before the loading-thread one.
            if (delegate != null) {
                delegate.onPreExecuteOnCallingThread();
            }
            if (sync) {
                // sync only rewinds the already-loaded track to its start.
                DjMixSession.instance.player().setPlayerParameter(playerIndex, IMixPlayer.Parameters.SEEK_TO, 0.0);
            }
            if (delegate != null) {
                delegate.onPostExecuteOnUIThread(true);
                delegate.onPostExecuteOnLoadingThread(true);
            }
        }
    }

    @Override
    public void loadSample(String filename, int sampleBankId, int sampleId,
                           boolean preload, double speed, LoadingDelegate delegate) {

        LoadAudioAsyncTask lat = new LoadAudioAsyncTask(filename, sampleBankId, sampleId, delegate);
        lat.launch();
    }

    /**
     * One load job: the constructor chosen sets isSample, and launch() picks the sample or audio
     * thread from it.
     */
    public class LoadAudioAsyncTask {

        /**
         * Filled by doInBackground only on failure paths that reach the player or caching check.
         */
        protected String errorMessage;
        protected String errorTitle;
        private LoadingDelegate delegate;

        public String getErrorMessageString() {
            return errorMessage;
        }

        public String getErrorTitleString() {
            return errorTitle;
        }


        String audioPath;
        String trackUniqueId;
        int playerIdx;
        Context mApplicationContext;
        double totalSongDuration;
        boolean isSample;

        public void launch() {
            // Called without a null check, as is the UI callback below, so the delegate must not
            // be null.
            delegate.onPreExecuteOnCallingThread();
            final int playerIndex = playerIdx;
            Handler handler;
            Runnable runnable;
            if (isSample) {
                handler = mSampleHandler;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.onPreExecuteOnLoadingThread();
                        }
                        final boolean result = doInBackground();
                        if (delegate != null) {
                            delegate.onPostExecuteOnLoadingThread(result);
                        }
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onPostExecuteOnUIThread(result);
                            }
                        });
                    }
                };
            } else {
                // numWaiting counts loads queued but not yet started on this deck; it is raised
                // before posting and lowered when the runnable starts or when posting fails,
                // always under the deck's own lock.
                synchronized (djMixDeck[playerIndex]) {
                    djMixDeck[playerIndex].numWaiting++;
                }
                handler = mAudioHandler;
                // A newer load on the same deck cancels the pending one
                LoadAudioPlayerRunnable oldRunnable = mCurrentRunnables[playerIndex];
                if (oldRunnable != null) {
                    oldRunnable.cancel();
                }
                mCurrentRunnables[playerIndex] = new LoadAudioPlayerRunnable() {
                    @Override
                    public void run() {
                        synchronized (djMixDeck[playerIndex]) {
                            djMixDeck[playerIndex].numWaiting--;
                        }
                        if (delegate != null) {
                            delegate.onPreExecuteOnLoadingThread();
                        }
                        // Cancelled before starting: no load is done, and cancellation is reported
                        // with result false.
                        if (mCancelled) {
                            if (delegate != null) {
                                delegate.onCancelledOnLoadingThread(false);
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.onCancelledOnUIThread(false);
                                    }
                                });
                            }
                            return;
                        }
                        final boolean result = doInBackground();
                        // Cancelled during the load: the real result goes to the cancel callbacks
                        // instead of the post-execute ones.
                        if (mCancelled) {
                            if (delegate != null) {
                                delegate.onCancelledOnLoadingThread(result);
                                uiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.onCancelledOnUIThread(result);
                                    }
                                });
                            }
                            return;
                        }
                        if (delegate != null) {
                            delegate.onPostExecuteOnLoadingThread(result);
                            uiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.onPostExecuteOnUIThread(result);
                                }
                            });
                        }
                    }
                };
                runnable = mCurrentRunnables[playerIndex];
            }

            // post() fails when the looper is quitting; the runnable will then never run, so its
            // waiting count is undone here. Sample loads keep no count.
            if (!handler.post(runnable) && !isSample) {
                synchronized (djMixDeck[playerIndex]) {
                    djMixDeck[playerIndex].numWaiting--;
                }
            }
        }

        /**
         * Null media leaves audioPath null, so doInBackground only unloads the deck and reports
         * success.
         */
        public LoadAudioAsyncTask(Context c, MediaInfo media, int playerIdx, LoadingDelegate delegate) {
            this.delegate = delegate;
            this.audioPath = media != null ? media.filePath : null;
            this.trackUniqueId = media != null ? media.mvUniqueId : null;
            this.playerIdx = playerIdx;

            mApplicationContext = c.getApplicationContext();
            totalSongDuration = media != null ? media.durationMs : 0;
            isSample = false;

        }

        public LoadAudioAsyncTask(String filename, int sampleBankId, int sampleIndex,
                                  LoadingDelegate delegate) {
            this.delegate = delegate;
            // The bank and sample index are folded into a single player slot index.
            this.playerIdx = DjMixSamplesManager.getSampleIndex(sampleBankId, sampleIndex);

            isSample = true;
            audioPath = filename;
        }


        protected boolean doInBackground() {
            // The slot is always unloaded first, so a null or empty path means "unload only" and
            // counts as success.
            DjMixSession.instance.player().unloadTrack(playerIdx);
            if (audioPath == null || audioPath.isEmpty()) {
                return true;
            }

            if (isSample) {
                // Samples skip the id check and caching mode, passing an empty id and zero caching
                // values.
                return DjMixSession.instance.player().setPlayerTrack(playerIdx, audioPath, "", 0, 0L);
            }
            // A track without a unique id fails without setting any error text.
            if (trackUniqueId == null || trackUniqueId.isEmpty()) {
                return false;
            }
            // A null caching mode means the format cannot be handled; otherwise its two values go
            // straight to setPlayerTrack.
            Pair<Integer, Long> cachingMode = MemoryUtils.getCachingMode(mApplicationContext, audioPath, totalSongDuration);
            if (cachingMode == null) {
                errorTitle = mApplicationContext.getString(R.string.invalid_track);
                errorMessage = mApplicationContext.getString(R.string.the_format_is_not_supported_on_android);
                Utils.showToast(context, R.string.the_format_is_not_supported_on_android);
                return false;
            }
            if (!DjMixSession.instance.player().setPlayerTrack(playerIdx, audioPath, trackUniqueId, cachingMode.first, cachingMode.second)) {
                errorTitle = mApplicationContext.getString(R.string.track_error);
                // The player's code is used as an index into LoadingError, e.g. code 4 gives
                // unknownFormat and "the format is unknown".
                int errorCode = DjMixSession.instance.player().getLoadingErrorCode(playerIdx);
                errorMessage = getLoadingError(LoadingError.values()[errorCode], mApplicationContext);
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

    }

    @Override
    public void cancelTasksForSampler() {
        // Drops every queued sample load not yet started; one already running finishes, and
        // dropped ones make no delegate callbacks.
        mSampleHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void cancelTasksForPlayer() {
        // Same for deck loads: queued runnables are dropped and never run their callbacks.
        mAudioHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void modeWillChange() {
        if (null != djMixDeck && djMixDeck.length >= 2) {
            MixSession.getDjMixInstance().player().unRegisterListener(0, djMixDeck[0]);
            MixSession.getDjMixInstance().player().unRegisterListener(1, djMixDeck[1]);
        }
    }

    @Override
    public void modeHasChanged() {
        if (null != djMixDeck && djMixDeck.length >= 2) {
            // Each deck is registered for BEATGRID_END by the method name
            // "endBeatGridEditListener".
            MixSession.getDjMixInstance().player().registerListener(0, IMixPlayer.ListenableParam.BEATGRID_END, "endBeatGridEditListener", djMixDeck[0]);
            MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.BEATGRID_END, "endBeatGridEditListener", djMixDeck[1]);
        }
    }
}
