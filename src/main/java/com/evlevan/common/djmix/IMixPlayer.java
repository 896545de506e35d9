/*
 * Declares the control surface for a two-deck player addressed by integer player IDs: loading and
 * unloading tracks, play, cue and pitch state, scratching, locators, beat-grid editing, mix-in and
 * mix-out placement, and peak data. Most calls pair a player ID with a value from one of the
 * nested enums. Changes are followed by registering a listener against a ListenableParam for one
 * player, and the same listener object is later removed by passing it to unRegisterListener.
 */
package com.evlevan.common.djmix;

public interface IMixPlayer {
    /**
     * Keys passed to registerListener to choose which player property a listener is attached to.
     */
    public enum ListenableParam {
        POSITION,
        PLAYSTATE,
        CUESTATE,
        CUEPOS,
        NORMALIZED_PITCH,
        PITCH,
        PITCHRANGE,
        PITCHMODE,
        PITCHMODE_REQUEST,
        PITCHBEND,
        PEAK_HAS_CHANGED,
        MASTERDOWNBEAT,
        BEATGRID_BPM,
        BEATGRID_END,
        LOCATORSTATE,
        LOOPINFO,
        LOOPMODE,
        CACHING_PROGRESS,
        MIX_IN_POSITION,
        MIX_OUT_POSITION,
        ABLLINK_DELAY_PLAYBACK
    }

    /**
     * Selectors for setPlayerParameter and scratchEvent; the accompanying double value is read
     * according to the chosen constant.
     */
    public enum Parameters {
        PITCH_VALUE,
        PITCH_RANGE,
        PITCH_MODE,
        SCRATCH_START,
        SCRATCH_MOVE,
        SCRATCH_END,
        SEEK_TO,
        LOOP,
        LOOP_LENGTH,
        LOOP_MODE,
        BEND,
        BEND_VALUE,
        AUTOCUE_POS_MS,
        BEATGRID_STRETCH,
        BEATGRID_STRETCH_BY_FACTOR,
        BEATGRID_MOVE,
        BEATGRID_SET_BPM,
        BEATGRID_SET_MASTERDOWNBEAT,
        BEATGRID_RESTORE,
        BEATGRID_END_EDITING,
    }

    public enum LocatorAction {
        TOUCHED_DOWN,
        TOUCHED_UP,
        REMOVE
    }

    public enum CueState {OFF, ON}

    public enum PlayerState {PLAY, PAUSE, STOP}

    /**
     * The playerID values defined here, one per deck; every method taking a playerID expects one
     * of these indices.
     */
    public static final int PLAYER_A = 0, PLAYER_B = 1;

    public void scratchEvent(int playerID, Parameters parameter, double value, double deltaTimeMicros);

    public void locatorAction(int playerID, int locatorIndex, LocatorAction locatorAction);

    public boolean setPlayerTrack(int playerID, String trackLocation, String format, int bitrate, long trackDuration);

    public boolean setCueState(int playerID, CueState cueState);

    public void unloadTrack(int playerID);

    public void exit();

    public void syncPlayer(int playerID);

    public long getTrackDuration(int playerID);

    public float getPlayerBpm(int playerID);

    public double getPlayerDownBeat(int playerID);

    public void setMasterDownBeat(int newMasterDownBeat);

    public double setPlayerMixInLength(int playerID, double lengthInMs, boolean sync);

    public double setPlayerMixInPos(int playerID, double posInMs, boolean sync);

    public double setPlayerMixOutLength(int playerID,  double lengthInMs, boolean sync);

    public double setPlayerMixOutPos(int playerID, double posInMs, boolean sync);

    public void setDbParams(int playerID, double[] dbParams);

    public PlayerState getPlayerState(int playerID);

    public void setPlayerState(int playerID, PlayerState playerState);

    public boolean isPlaying(int playerID);

    public void setPlayerParameter(int playerID, Parameters parameter, double value);

    /**
     * The listener is typed Object, so this interface fixes no callback signature. Removal through
     * unRegisterListener takes only the player and the listener, not the ListenableParam or name.
     */
    public boolean registerListener(int playerID, ListenableParam listenableParam, String paramName, Object listener);

    public boolean unRegisterListener(int playerID, Object listener);

    public byte[] getPlayerPeakArray(int playerID, int index);

    public int getLoadingErrorCode(int playerID);
}
