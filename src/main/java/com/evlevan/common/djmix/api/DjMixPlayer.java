/*
 * Exposes the two native players through IMixPlayer. Listener registration sends track 0 to
 * PLAYER_A and any other id to PLAYER_B, and it picks the callback name and JNI signature by
 * ListenableParam ordinal from two 21-entry arrays. Most player control is native. The duration
 * lookup goes through the session's media loader and the Android decoder, and unloading is done by
 * loading an empty track.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;

public class DjMixPlayer extends DjMixListening implements IMixPlayer {



    /**
     * Declared from a thirty-second of a beat up to 32 beats, so a larger ordinal means a longer
     * loop.
     */
    public static enum AutoLoopLengthId {
        thirtySecondthBeat, sixteenthBeat, eighthBeat, quarterBeat, halfBeat, singleBeat, beat2, beat4, beat8, beat16, beat32
    }

    /**
     * Order must follow IMixPlayer.ListenableParam exactly; for example index 3, "cue_pos", is
     * paired with "([FI)V" in the signature array.
     */
    private String[] ListenableParamName =
            {
                    "position",
                    "play_state",
                    "cue_state",
                    "cue_pos",
                    "normalized_pitch",
                    "pitch",
                    "pitch_range",
                    "pitch_mode",
                    "pitch_mode_request",
                    "pitch_bend",
                    "peak_has_changed",
                    "master_down_beat",
                    "beatgrid_bpm",
                    "beatgrid_end",
                    "locator_state",
                    "loop",
                    "loop_mode",
                    "caching_progress",
                    "mixInPosition",
                    "mixOutPosition",
                    "abllink_delay_playback"
            };

    // JNI type signatures of the callbacks
    private String[] callbackSignature =
            {
                    "(D)V",
                    "(I)V",
                    "(I)V",
                    "([FI)V",
                    "(F)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(I)V",
                    "(F)V",
                    "(I)V",
                    "(D)V",
                    "(D)V",
                    "(I)V",
                    "([FI)V",
                    "([FI)V",
                    "(I)V",
                    "(D)V",
                    "(D)V",
                    "(D)V",
                    "(I)V"
            };

    @Override
    public boolean registerListener(int trackId, ListenableParam lParameter, String callbackMethodName, Object object) {
        String className = getClassName(object);
        return registerListener((trackId == 0) ? CBTarget.PLAYER_A : CBTarget.PLAYER_B,
                ListenableParamName[lParameter.ordinal()],
                className,
                callbackMethodName,
                callbackSignature[lParameter.ordinal()],
                object);
    }

    @Override
    public boolean unRegisterListener(int trackId, Object object) {
        return unRegisterListener((trackId == 0) ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, object);
    }

    @Override
    public native boolean setPlayerTrack(int trackId, String path, String name, int dataBufferId, long totalSampleCountToDecode);

    /**
     * Looks up the media stored under this locator in the session's media loader and asks the
     * decoder for the size of its file; an unknown locator yields 0.
     */
    @Override
    public long getTrackDuration(int dataLocator) {
        MediaInfo media = MixSession.getDjMixInstance().mediaLoader().getMedia(dataLocator);
        if (media != null) {
            return DjMixDroidDecoder.getTrackSize(media.filePath);
        }

        return 0;
    }

    /**
     * Loads an empty path and name with buffer id 0 and sample count 0, so unloading uses the same
     * native path as loading.
     */
    @Override
    public void unloadTrack(int trackIndex) {
        setPlayerTrack(trackIndex, "", "", 0, 0);
    }

    @Override
    public native void setPlayerParameter(int trackId, Parameters param, double value);

    @Override
    public native double setPlayerMixInPos(int trackId, double rawValue, boolean isValue);

    @Override
    public native double setPlayerMixInLength(int trackId, double rawValue, boolean isValue);

    @Override
    public native double setPlayerMixOutPos(int trackId, double rawValue, boolean isValue);

    @Override
    public native double setPlayerMixOutLength(int trackId, double rawValue, boolean isValue);

    @Override
    public native PlayerState getPlayerState(int trackId);

    @Override
    public native void setMasterDownBeat(int trackId);

    @Override
    public native boolean setCueState(int trackId, CueState cueState);

    @Override
    public native void setPlayerState(int trackId, PlayerState state);

    @Override
    public native void scratchEvent(int trackId, Parameters param, double x, double y);

    @Override
    public native int getLoadingErrorCode(int trackId);

    @Override
    public native void syncPlayer(int trackId);

    @Override
    public native void locatorAction(int trackId, int locatorIndex, LocatorAction action);

    @Override
    public native void setDbParams(int trackId, double[] params);

    @Override
    public native boolean isPlaying(int trackId);

    /**
     * Does nothing; this class keeps no Java-side state to release.
     */
    @Override
    public void exit() {

    }

    @Override
    public native byte[] getPlayerPeakArray(int trackId, int nbWaveformByTrack);

    @Override
    public native float getPlayerBpm(int trackId);

    @Override
    public native double getPlayerDownBeat(int trackId);

}
