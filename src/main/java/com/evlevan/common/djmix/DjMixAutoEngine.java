/*
 * Forwards auto-DJ transition and playback calls to a DjMixAutoDj instance and receives its
 * callbacks, which the constructor registers by method name. It also runs an offline export of the
 * mix. offlineExportMix saves the queue mode, switches to NORMAL mode from index 0 and starts
 * offline rendering. The next playing state moves the export from REQUESTED to ON. The following
 * stopped state stops rendering, restores the queue mode and calls the completion handler once
 * with the output path.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.media.MediaQueue;

@SuppressWarnings({"UnusedDeclaration"})
public class DjMixAutoEngine extends MixAutoEngine {
	private DjMixAutoDj djMixAutoDj;
	// Export state machine: OFF, then REQUESTED by offlineExportMix, ON at the first playing
	// state, and OFF again when playback stops.
	private enum OFFLINE_AUDIO_EXPORT_STATE
	{
		OFFLINE_AUDIO_EXPORT_OFF,
		OFFLINE_AUDIO_EXPORT_REQUESTED,
		OFFLINE_AUDIO_EXPORT_ON,
	};

	private OFFLINE_AUDIO_EXPORT_STATE offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_OFF;
	// Saved queue mode, restored when the export finishes.
	private MediaQueue.QueueMode queueModeBeforeExport;
    private String exportedFilePath;
    private Handler uiThreadHandler;

    @Override
    public String[] getTransitionList() {
        return djMixAutoDj.getTransitionList();
    }

    @Override
    public void setManualTransitionMode(boolean enable) {
        djMixAutoDj.setManualTransitionMode(enable);
    }

    @Override
    public void selectManualTransition(int trIndex) {
        djMixAutoDj.selectManualTransition(trIndex);
    }

    @Override
    public boolean isManualTransitionMode() {
        return djMixAutoDj.isManualTransitionMode();
    }

    @Override
    public int getManualTransition() {
        return djMixAutoDj.getManualTransition();
    }

    @SuppressWarnings({"SameParameterValue"})
    public int getBestTransitionForLength(int lengthInBeat, double futurTrackBPM, double futurTrackStartBpmGrid) {
        return djMixAutoDj.getBestTransitionForLength(lengthInBeat, futurTrackBPM, futurTrackStartBpmGrid);
    }

    public void setTransitionMode(DjMixAutoDj.TransitionMode transition_mode) {
        djMixAutoDj.setTransitionMode(transition_mode);
    }

    @Override
    public void changeTransition(int manual_selected_transition) {
        djMixAutoDj.changeTransition(manual_selected_transition);
    }

    @Override
    public void setCurrentDeck(int deck) {
        djMixAutoDj.setCurrentDeck(deck);
    }

    /*
      * Control Method
    */
    @Override
    public void start() {
        DjMixSession djMixInstance = (DjMixSession) MixSession.getDjMixInstance();
        // The index is 0 when the current deck has media and -1 otherwise; only whether a track is
        // loaded is passed on.
        long loadedTrackIndex = djMixInstance.mediaLoader().getMedia(MediaQueue.currentMedia.getCurrentDeck()) != null ? 0 : -1;
        djMixAutoDj.start(loadedTrackIndex != -1);

    }
    @Override
    public void stop(boolean fadeOut)
    {
        djMixAutoDj.stop(fadeOut);

    }
    @Override
    public void reset()
    {
        djMixAutoDj.reset();
    }

    @Override
    public void nextTrackImpl(boolean linearInteraction) {
        djMixAutoDj.nextTrack(linearInteraction);

    }
    @Override
    public void prevTrackImpl()
    {
        djMixAutoDj.prevTrack();

    }

    @Override
    public boolean registerListener(DjMixAutoDj.ListenableParam listenableParam, String method, Object listenerObj) {
        return djMixAutoDj.registerListener(listenableParam, method, listenerObj);
    }
    @Override
    public boolean unRegisterListener(Object listenerObj) {
        return djMixAutoDj.unRegisterListener(listenerObj);
    }

    @Override
    protected void trackIsLoaded(int cursorIndex, int startFrame, boolean resetSampleRate) {
        djMixAutoDj.trackIsLoaded(cursorIndex, startFrame, resetSampleRate);
    }

    @Override
    protected void trackIsNotLoaded(int deckIdx) {
        djMixAutoDj.trackIsNotLoaded(deckIdx);
    }

    public interface OfflineExportCompletionHandler {
       void onOfflineExportCompleted(boolean success, String exportedFilePath);
    }

    private OfflineExportCompletionHandler offlineExportCompletionHandler;

    public DjMixAutoEngine(Context context) {
        super(context);
        djMixAutoDj = new DjMixAutoDj();
        // Callbacks post UI work through this handler onto the main looper.
        uiThreadHandler = new Handler(Looper.getMainLooper());
        offlineExportCompletionHandler = null;
        // Registered once per instance; exit must be called to unregister.
        registerNativeListeners();
    }
    public void exit()
    {
        unRegisterNativeListeners();
    }
    private void registerNativeListeners() {
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.STATE, "stateListener", this);
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.REQUEST_NEXT_TRACK, "requestNextTrack", this);
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.REQUEST_PREV_TRACK, "requestPrevTrack", this);
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.UNLOAD_TRACK, "unLoadTrack", this);
    }
    private void unRegisterNativeListeners() {
        djMixAutoDj.unRegisterListener(this);
    }


    public void stateListener(int state) {

        // Any positive native state counts as playing.
        this.state = (state > 0) ? State.PLAYING : State.STOPPED;

        if (this.state==State.PLAYING)
        {
            MixSession.getInstance().engine().changeAudioOutState(false);
        }

        uiThreadHandler.post(notifyStateListenersRunnable);

        // State transitions depend on order: an export is marked ON only on a playing state after
        // a request, and finished only on a later stopped state.
        if (state > 0 && offLineAudioExportState == OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_REQUESTED) {
            offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_ON;

        } else if (state <= 0 && offLineAudioExportState == OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_ON) {
            MixSession djMixInstance = MixSession.getInstance();
            djMixInstance.engine().stopOfflineRendering();
            offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_OFF;
            MediaQueue.getInstance().setMode(queueModeBeforeExport);
            MediaQueue.getInstance().setCurrentIndex(0);

            if (offlineExportCompletionHandler!=null)
            {
                // The handler always receives true and is then cleared, so it runs at most once
                // per export.
                offlineExportCompletionHandler.onOfflineExportCompleted(true, exportedFilePath);
                offlineExportCompletionHandler = null;
            }
        }

    }

    private Runnable notifyStateListenersRunnable = new Runnable() {
        public void run() {
            notifyStateListeners();
        }
    };

    private void requestNextTrack(int deck) {
        // Runs on the calling thread, unlike requestPrevTrack, which posts to the main looper.
        loadNextTrack(deck);
    }

    private void requestPrevTrack(final int deckIdx) {

        uiThreadHandler.post(new Runnable(){
            @Override
            public void run() {
                loadPrevTrack(deckIdx);
            }
        });
    }

    private void unLoadTrack(int deck) {
        MixSession.getInstance().mediaLoader().unLoadMedia(deck, true);
    }

    /*
    *  OFFLINE EXPORT
     */
    public void offlineExportMix(final Context context, final OfflineExportCompletionHandler offlineExportCompletionHandlerParam) {
        offlineExportCompletionHandler = offlineExportCompletionHandlerParam;
        String exportPath = DjMixSession.getAudioExportDir(context.getApplicationContext());
        offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_REQUESTED;
        queueModeBeforeExport = MediaQueue.getInstance().getMode();
        // The output name is fixed, so each export writes to the same output.ogg in the export
        // directory.
        exportedFilePath = exportPath + "/output.ogg";

        // NORMAL mode from index 0 makes the export render the queue from its first track.
        MediaQueue.getInstance().setMode(MediaQueue.QueueMode.NORMAL);
        MediaQueue.getInstance().setCurrentIndex(0);
        MixSession.getInstance().engine().startOfflineRendering(exportPath);
       
    }
}
