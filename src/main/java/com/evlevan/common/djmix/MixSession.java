/*
 * Chooses which of two session singletons serves the app and routes transport requests to it.
 * DjMixSession serves AUTOMIX and MANUAL, and APMixSession serves NORMAL. create builds the
 * instances that the allowed modes need, restores the saved mode from shared preferences and
 * activates it through setCurrentMode. setCurrentMode notifies mode listeners, switches audio
 * output between the two sessions and stores the new mode. getInstance resolves the current mode
 * to its instance, and it is null under NOTSET. The static handlers for play, pause, next,
 * previous, seeking and transient volume go to that instance; its components come from the
 * abstract accessors.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.androidplayer.APMixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.mvlib.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class MixSession {

    /**
     * NOTSET means no active session: getInstance returns null.
     */
    public static enum Mode{NORMAL,AUTOMIX,MANUAL,NOTSET}

    public static interface ModeListener{
        public void modeHasChanged();
        public void modeWillChange();
    }

    private static Mode currentMode = Mode.NOTSET;

    /**
     * handleTransientLowerVolume stores the master volume and drops it to this value, and
     * handleTransientRestoreVolume writes the stored value back. The calls should alternate: a
     * second lower before a restore stores 0.1 as the value to restore.
     */
    private static final double mMinimumTransiantVolumeValue = 0.1;
    private static double mTransiantVolumeValue = 1;
    /**
     * Deck states saved by a MANUAL pause and restored by the next MANUAL play while
     * mShouldResumePlayback is set.
     */
    private static IMixPlayer.PlayerState mPlayerAState = IMixPlayer.PlayerState.PAUSE;
    private static IMixPlayer.PlayerState mPlayerBState = IMixPlayer.PlayerState.PAUSE;
    private static boolean mShouldResumePlayback;

    /**
     * The first entry is the default mode, so create needs a non-empty array.
     */
    public static Mode[] allowedModes = {Mode.NOTSET};

    protected static boolean disableFastMixer = false;
    protected static boolean enableTimeStretch = false;
    protected static boolean manageAudioRouting = false;
    protected static boolean handleWaveforms = false;
    protected static boolean handleMidi = false;
    protected static String[] sampleDirs;
    protected static String recordDir;

    protected static Set<ModeListener> listeners = new HashSet<ModeListener>();

    /**
     * The DjMix instance is always created; its last argument is true when AUTOMIX or MANUAL is
     * allowed. The AP instance exists only when NORMAL is allowed. For example, with allowed
     * {AUTOMIX, MANUAL} and a saved NORMAL, the contains check falls back to AUTOMIX.
     */
    public static void create(Context context, Mode allowedModes[], DjMixSession.DjMixInitializer mixInitializer){
        MixSession.allowedModes=allowedModes;
        DjMixSession.createInstance(context, mixInitializer, (Arrays.asList(MixSession.allowedModes).contains(Mode.AUTOMIX) || (Arrays.asList(MixSession.allowedModes).contains(Mode.MANUAL))));
        if(Arrays.asList(MixSession.allowedModes).contains(Mode.NORMAL))
            APMixSession.createInstance(context);

        int savedModeOrdinal = PreferenceManager.getDefaultSharedPreferences(context).getInt("mixsession_mode", MixSession.allowedModes[0].ordinal());
        // This compares an ordinal against the length of Mode.values(). The
        // contains check below also replaces any mode that is not allowed.
        if(savedModeOrdinal >= Mode.values().length)
            savedModeOrdinal = MixSession.allowedModes[0].ordinal();
        Mode newMode = Mode.values()[savedModeOrdinal];
        if(!Arrays.asList(MixSession.allowedModes).contains(newMode))
            newMode = MixSession.allowedModes[0];

        setCurrentMode(newMode, context);
    }

    /**
     * Needs a current mode other than NOTSET, since getInstance() is dereferenced first. Switching
     * to NOTSET writes no preference, so the null context is accepted.
     */
    public static void destroy(){
        getInstance().engine().changeAudioOutState(false);
        setCurrentMode(Mode.NOTSET, null);
        DjMixSession.deleteInstance();
        APMixSession.deleteInstance();
    }

    public static MixSession getInstance(){
        return getInstanceForMode(currentMode);
    }

    /**
     * AUTOMIX and MANUAL share the DjMix instance.
     */
    public static MixSession getInstanceForMode(Mode mode){
        MixSession result;
        if(mode==Mode.NOTSET)
            result = null;
        else if(mode==Mode.NORMAL)
            result = APMixSession.instance;
        else
            result = DjMixSession.instance;
        return result;
    }

    /**
     * The choice rests only on whether the object's package name contains "androidplayer".
     */
    public static MixSession getInstanceForObject(Object object){
        MixSession result;
        if(object.getClass().getPackage().toString().contains("androidplayer"))
            result = APMixSession.instance;
        else
            result = DjMixSession.instance;
        return result;
    }

    /**
     * Under NOTSET this is true for objects outside the androidplayer package.
     */
    public static boolean isInCurrentSession(Object object){
        return object.getClass().getPackage().toString().contains("androidplayer")==(currentMode == Mode.NORMAL);
    }

    public static MixSession getDjMixInstance(){
        return DjMixSession.instance;
    }

    public static MixSession getAPInstance(){
        return APMixSession.instance;
    }

    public static Mode getCurrentMode(){
        return currentMode;
    }

    /**
     * Under NOTSET this returns the AP instance.
     */
    public static MixSession otherSession(){
        return (currentMode == Mode.NORMAL ? DjMixSession.instance : APMixSession.instance);
    }

    /**
     * Returns false for the current mode or one not allowed. fromDjToAp is true whenever the old
     * and new instances differ, in either direction. The old session then gets
     * changeAudioOutState(true) and the new one gets false. AUTOMIX and MANUAL share an instance,
     * so switching between them leaves audio untouched.
     */
    public static boolean setCurrentMode(Mode newMode, Context anyContext){
        if(currentMode != newMode && (newMode == Mode.NOTSET || Arrays.asList(allowedModes).contains(newMode))) {
            if(currentMode != Mode.NOTSET) {
                for(ModeListener listener : listeners)
                    listener.modeWillChange();
            }

            boolean fromDjToAp;
            MixSession s = getInstance();
            if(s != getInstanceForMode(newMode))
                fromDjToAp = true;
            else
                fromDjToAp = false;

            if(s != null && fromDjToAp)
                s.engine().changeAudioOutState(true);
            currentMode = newMode;
            // Under NOTSET no listener hears modeHasChanged and nothing is stored, so anyContext
            // may be null only then.
            if (currentMode != Mode.NOTSET) {
                if(fromDjToAp)
                    getInstance().engine().changeAudioOutState(false);

                for(ModeListener listener : listeners)
                    listener.modeHasChanged();

                PreferenceManager.getDefaultSharedPreferences(anyContext).edit().putInt("mixsession_mode", getCurrentMode().ordinal()).commit();
            }
            return true;
        } else
            return false;
    }

    /**
     * Returns "" under NOTSET.
     */
    public static String getCurrentModeName(Context context){
        String result = "";
        switch(currentMode){
            case NORMAL: result = context.getString(R.string.no_transition_mode);break;
            case AUTOMIX: result = context.getString(R.string.auto_transition_mode);break;
            case MANUAL: result = context.getString(R.string.manual_transition_mode);break;
            default:break;
        }
        return result;
    }

    /**
     * A late listener is brought up to date at once, and unRegisterModeListener sends
     * modeWillChange before removal so each listener sees a matching teardown.
     */
    public static void registerModeListener(ModeListener listener){
        listeners.add(listener);
        if(currentMode != Mode.NOTSET) {
            listener.modeHasChanged();
        }
    }

    public static void unRegisterModeListener(ModeListener listener){
        if(currentMode != Mode.NOTSET) {
            listener.modeWillChange();
        }

        listeners.remove(listener);
    }

    public static void setSampleDirs(String[] sampleDirectories){
        sampleDirs = sampleDirectories;
    }

    public static void setRecordDir(String recordDirectory){
        recordDir = recordDirectory;
    }

    public static void setHandleWaveforms(boolean handle){
        handleWaveforms = handle;
    }

    public static void setHandleMidi(boolean handle){
        handleMidi = handle;
    }

    public static void setDisableFastMixer(boolean disable){
        disableFastMixer = disable;
    }

    public static void setEnableTimeStretch(boolean enable){
        enableTimeStretch = enable;
    }

    public static void setManageAudioRouting(boolean manage){
        manageAudioRouting = manage;
    }

    public abstract void exit();
    public abstract DjMixAbstractRecorder recorder();
    public abstract IMixEngine engine();
    public abstract IMixAnalyser analyser();
    public abstract IMixPlayer player();
    public abstract IMixSampler sampler();
    public abstract IMixMixer mixer();
    public abstract IMixFx fx();
    public abstract MixAutoEngine autoMixEngine();
    public abstract DjMixSamplesManager samplesManager(int kit);
    public abstract MixMediaLoader mediaLoader();
    public abstract DjMixWaveforms waveforms();
    public abstract DjMixMidi midi();
    public abstract DjMixJuce juce();
    public abstract DjMixCollectionCommand collectionCommand();
    public abstract DjMixRemoteMedia remoteMedia();

    /**
     * In non-manual modes this reflects whether automix is started; in MANUAL it is true when
     * either deck is in PLAY.
     */
    public static boolean isAnythingPlaying() {
        MixSession mixSession = getInstance();
        if (mixSession == null)
            return false;

        if (getCurrentMode()!= MixSession.Mode.MANUAL) {
            return mixSession.autoMixEngine().isAutomixStarted();
        } else {
            IMixPlayer.PlayerState playerStateA = mixSession.player().getPlayerState(0);
            IMixPlayer.PlayerState playerStateB = mixSession.player().getPlayerState(1);

            return playerStateA.equals(IMixPlayer.PlayerState.PLAY) || playerStateB.equals(IMixPlayer.PlayerState.PLAY);
        }
    }

    public static void handlePlayPauseRequest() {
        if (isAnythingPlaying())
            handlePauseRequest();
        else
            handlePlayRequest();

    }

    /**
     * In MANUAL, play only restores deck states that an earlier pause saved; otherwise it does
     * nothing beyond the audio-out call.
     */
    public static void handlePlayRequest() {
        MixSession mixSession = getInstance();
        if (mixSession == null)
            return;

        mixSession.engine().changeAudioOutState(false);

        if (getCurrentMode() != MixSession.Mode.MANUAL) {
            mixSession.autoMixEngine().start();
        } else if (mShouldResumePlayback) {
            mixSession.player().setPlayerState(0, mPlayerAState);
            mixSession.player().setPlayerState(1, mPlayerBState);

            mShouldResumePlayback = false;

        }

    }

    public static void handlePauseRequest() {
        MixSession mixSession = getInstance();
        if (mixSession == null)
            return;

        if (MvApplication.isInBackground())
            mixSession.engine().changeAudioOutState(true);

        if (getCurrentMode() != MixSession.Mode.MANUAL) {
            mixSession.autoMixEngine().stop(true);
        } else {
            // A repeated pause with nothing playing keeps the first snapshot. With A in PLAY and B
            // paused, the first pause saves PLAY and PAUSE, and a second pause does not overwrite
            // them with PAUSE.
            if (!mShouldResumePlayback || isAnythingPlaying()) {
                mPlayerAState = mixSession.player().getPlayerState(0);
                mPlayerBState = mixSession.player().getPlayerState(1);
            }

            mixSession.player().setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
            mixSession.player().setPlayerState(1, IMixPlayer.PlayerState.PAUSE);

            mShouldResumePlayback = true;
        }

        // Both samplers are stopped in every mode.
        mixSession.sampler().stopAllVoices(0);
        mixSession.sampler().stopAllVoices(1);

    }

    /**
     * Ignored in MANUAL or without a session, as is handleNextRequest.
     */
    public static void handlePrevRequest() {
        MixSession mixSession = getInstance();
        if (mixSession == null || getCurrentMode() == MixSession.Mode.MANUAL)
            return;

        mixSession.engine().changeAudioOutState(false);

        mixSession.autoMixEngine().prevTrack();

    }

    public static void handleNextRequest() {
        MixSession mixSession = getInstance();
        if (mixSession == null || getCurrentMode() == MixSession.Mode.MANUAL)
            return;

        mixSession.engine().changeAudioOutState(false);

        mixSession.autoMixEngine().nextTrack(false);

    }

    /**
     * Both transient volume handlers need a non-null current session.
     */
    public static void handleTransientRestoreVolume() {
        MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.MASTER_VOL, mTransiantVolumeValue);

    }

    public static void handleTransientLowerVolume() {
        mTransiantVolumeValue = MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.MASTER_VOL);
        MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.MASTER_VOL, mMinimumTransiantVolumeValue);

    }

    /**
     * Seeking is ignored in MANUAL and when there is no current media.
     */
    public static void handleRewind() {
        if (getCurrentMode() == MixSession.Mode.MANUAL)
            return;

        CurrentMedia currentMedia = MediaQueue.currentMedia;
        if (currentMedia != null)
            currentMedia.doRelativeSeek(-10000);

    }

    public static void handleFastForward() {
        if (getCurrentMode() == MixSession.Mode.MANUAL) return;

        CurrentMedia currentMedia = MediaQueue.currentMedia;
        if (currentMedia != null)
            currentMedia.doRelativeSeek(10000);
    }
}
