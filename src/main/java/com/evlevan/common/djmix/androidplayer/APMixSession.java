/*
 * Holds the single app-wide session that backs the mix API on the plain Android player path.
 * createInstance builds the session and calls init, which creates the player, auto-mix engine and
 * media loader. Player and master volume go to APMixPlayer, and the remote media, JUCE and
 * samples-manager accessors delegate to getDjMixInstance(). The engine, sampler, analyser and fx
 * slots are filled by no-op objects, and collection, MIDI, recorder and waveforms return null. The
 * mixer object reads apMixPlayer at call time, so it works only between init and exit.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixEngine;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;

public class APMixSession extends MixSession {

    /**
     * Set by createInstance and cleared by deleteInstance; callers read it directly, so it is null
     * before the first create and after a delete.
     */
    public static APMixSession instance;
    /**
     * Calling this again replaces the current instance without calling exit on it first.
     */
    public static void createInstance(Context context) {
        instance = new APMixSession();
        instance.init(context);
    }

    /**
     * Null-guarded, so calling it twice or before any create does nothing; exit runs before the
     * reference is dropped.
     */
    public static void deleteInstance() {
        if (instance != null) {
            instance.exit();
            instance = null;
        }
    }

    /**
     * Private so that sessions come only from createInstance, which also runs init.
     */
    private APMixSession() {

    }

    private APMixPlayer apMixPlayer;
    private APMixAutoEngine apMixAutoEngine;
    private MixMediaLoader apMixMediaLoader;

    /**
     * Always returns false; the components are built from the given Context, and the fields start
     * null until this runs.
     */
    public boolean init(Context context) {
        apMixPlayer = new APMixPlayer(context);
        apMixAutoEngine = new APMixAutoEngine(context);
        apMixMediaLoader = new APMixMediaLoader(context);
        return false;
    }


    /**
     * Only the player is exited and cleared; the auto engine and media loader fields keep their
     * objects. After this, mixer calls that touch apMixPlayer would hit a null reference.
     */
    @Override
    public void exit() {
        apMixPlayer.exit();
        apMixPlayer = null;
    }

    /**
     * The returned engine accepts every call and does nothing; its boolean methods return false
     * and the memory figure returns 0.
     */
    @Override
    public IMixEngine engine() {
        return dummyEngine;
    }

    @Override
    public IMixPlayer player() {
        return apMixPlayer;
    }

    @Override
    public IMixSampler sampler() {
        return dummySampler;
    }

    @Override
    public IMixAnalyser analyser() {
        return dummyAnalyser;
    }

    @Override
    public IMixMixer mixer() {
        return apMixMixer;
    }

    @Override
    public IMixFx fx() {
        return dummyFx;
    }

    @Override
    public DjMixRemoteMedia remoteMedia() {
        return getDjMixInstance().remoteMedia();
    }

    @Override
    public DjMixJuce juce() {
        return getDjMixInstance().juce();
    }

    @Override
    public MixMediaLoader mediaLoader() {
        return apMixMediaLoader;
    }

    @Override
    public MixAutoEngine autoMixEngine() {
        return apMixAutoEngine;
    }

    /**
     * Delegates with the same track id; this session keeps no samples manager of its own.
     */
    @Override
    public DjMixSamplesManager samplesManager(int trackId) {
        return getDjMixInstance().samplesManager(trackId);
    }

    @Override
    public DjMixCollectionCommand collectionCommand() {
        return null;
    }

    @Override
    public DjMixMidi midi() {
        return null;
    }

    @Override
    public DjMixAbstractRecorder recorder() {
        return null;
    }

    @Override
    public DjMixWaveforms waveforms() {
        return null;
    }

    private IMixEngine dummyEngine = new IMixEngine() {
        @Override
        public boolean initialize(int sampleRate, int bufferSize, String outputAPI, String inputAPI, String outputDeviceName, String inputDeviceName, boolean inputEnabled, boolean processingEnabled, Object e) {
            return false;
        }

        @Override
        public boolean shutdown() {
            return false;
        }

        @Override
        public void useFastMixer(boolean use) {

        }

        @Override
        public void changeAudioOutState(boolean state) {

        }

        @Override
        public void setOutputsNumber(int num) {

        }

        @Override
        public void enableABLink(boolean state) {

        }

        @Override
        public void setABLinkLatency(double latency) {

        }

        @Override
        public void setDecoderOption(int option) {

        }

        @Override
        public void startOfflineRendering(String name) {

        }

        @Override
        public void stopOfflineRendering() {

        }

        @Override
        public void setSnapAndQuantize(boolean snapAndQuantize) {

        }

        @Override
        public void setSamplerQuantize(int nbBeat) {

        }

        @Override
        public void setSyncMode(int mainDeck) {

        }

        @Override
        public boolean hasNeon() {
            return false;
        }

        @Override
        public long getTotalMemoryUsedForCaching() {
            return 0;
        }

        @Override
        public void setMasterLimiter(boolean enable) {

        }
    };

    private IMixSampler dummySampler = new IMixSampler() {
        @Override
        public boolean registerListener(int samplerIndex, ListenableParam param, String callBackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int samplerIndex, Object object) {
            return false;
        }

        @Override
        public void stopAllVoices(int samplerIndex) {

        }
    };


    /**
     * Only MASTER_VOL is mapped to the player; listener registration always returns false and no
     * callbacks are ever sent.
     */
    private IMixMixer apMixMixer = new IMixMixer() {

        @Override
        public boolean registerListener(IMixMixer.ListenableParam param, String cbMethod, Object obj) {
            return false;
        }

        @Override
        public boolean unRegisterListener(Object obj) {
            return false;
        }

        @Override
        public void setMixerParameter(Parameters param, double value) {
            // The double is narrowed to float for the player, so 0.75 becomes 0.75f; any other
            // parameter falls through the switch and is ignored.
            switch (param) {
                case MASTER_VOL:
                    apMixPlayer.setMasterVolume((float) value);
                    break;
            }
        }

        @Override
        public double getMixerParameter(Parameters param) {
            // For any parameter other than MASTER_VOL the switch has no match and the method
            // returns 0.
            switch (param) {
                case MASTER_VOL:
                    return apMixPlayer.getMasterVolume();
            }

            return 0;
        }
    };

    private IMixFx dummyFx = new IMixFx() {
        @Override
        public String[] getFxList() {
            return null;
        }

        @Override
        public void selectFx(int fxIndex, int fx) {

        }

        @Override
        public void setFxParam(int fxIndex, double x, double y) {

        }

        @Override
        public void activateFx(int fxIndex, boolean activate) {

        }

        @Override
        public boolean registerListener(int fxIndex, ListenableParam param, String callBackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int fxIndex, Object object) {
            return false;
        }
    };



    private IMixAnalyser dummyAnalyser = new IMixAnalyser() {
        @Override
        public byte[] getAnalysedPeakArray(int binSize) {
            return null;
        }

        @Override
        public boolean registerListener(ListenableParam param, String callBackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(Object object) {
            return false;
        }

        @Override
        public boolean registerListener(int playerIndex, ListenableParam param, String callBackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int playerIndex, Object object) {
            return false;
        }

        @Override
        public void analyseTrack(String absolutePath, String uuid) {

        }

        @Override
        public void removeAnalysis(String uuid) {

        }

        // Unlike the other array getters here, this one returns an empty array rather than null,
        // so callers can iterate it without a null check.
        @Override
        public double[] getAnalysedTransitionAreas() {
            return new double[0];
        }

        @Override
        public void setAnalysisFlags(int flags, int analysisIndex, boolean keepFlags) {

        }

        @Override
        public void cancelAnalysis(int analysisIndex) {

        }

        @Override
        public String getAnalysedKey() {
            return null;
        }

        @Override
        public float getAnalysedBpm() {
            return 0;
        }

        @Override
        public double getAnalysedDownBeat() {
            return 0;
        }
    };


}
