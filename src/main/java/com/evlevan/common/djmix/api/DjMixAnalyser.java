/*
 * Exposes the native track analyser through IMixAnalyser. The registration methods turn a
 * ListenableParam into a callback name and a JNI signature by using its ordinal as an index into
 * two parallel arrays, then pass both with a target to the inherited registerListener. The
 * analysis work itself is done by native methods.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixAnalyser;

public class DjMixAnalyser extends DjMixListening implements IMixAnalyser {

    /**
     * Indexed by ListenableParam ordinal, so the enum order must match: ordinal 0 maps to
     * "position" with a double callback, and ordinal 1 maps to "end" with an int callback.
     */
    private static final String[] ListenableParamName =
            {
                    "position",
                    "end"
            };

    // JNI type signatures of the callbacks
    private static final String[] callbackSignature =
            {
                    "(D)V",
                    "(I)V"
            };


    @Override
    public boolean registerListener(ListenableParam lParameter, String callbackMethodName, Object object) {
        String className = getClassName(object);

        return registerListener(CBTarget.ANALYSER,
                ListenableParamName[lParameter.ordinal()],
                className,
                callbackMethodName,
                callbackSignature[lParameter.ordinal()],
                object);
    }

    @Override
    public boolean registerListener(int trackId, ListenableParam lParameter, String callbackMethodName, Object object) {
        String className = getClassName(object);
        // Track 0 selects the player A analyser target; every other id, including negatives,
        // selects player B.
        return registerListener((trackId == 0) ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B,
                ListenableParamName[lParameter.ordinal()],
                className,
                callbackMethodName,
                callbackSignature[lParameter.ordinal()],
                object);
    }

    @Override
    public boolean unRegisterListener(Object object) {
        return unRegisterListener(CBTarget.ANALYSER, object);
    }

    @Override
    public boolean unRegisterListener(int trackId, Object object) {
        // Uses the same track-to-target rule as registration, so a listener must be removed with
        // the track id it was added under.
        return unRegisterListener((trackId == 0) ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B, object);
    }


    public native int autocutTrack(String inputFile, String cuesFile, int forcePlayer, String artist, String title, double interValModifier, double cutThreshold);
    public native void analyseTrack(String inputFile, String cuesFile);
	public native void removeAnalysis(String cuesFile);
    public native double[] getAnalysedTransitionAreas();
    public native byte[] getAnalysedPeakArray(int binsNumber);


    @Override
    public native void setAnalysisFlags(int flag, int exclusiveMode, boolean active);

    @Override
    public native void cancelAnalysis(int reason);

    @Override
    public native String getAnalysedKey();

    @Override
    public native float getAnalysedBpm();

    @Override
    public native double getAnalysedDownBeat();

}
