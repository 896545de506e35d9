package com.evlevan.common.djmix;

/**
 * Analyser contract of a mix session: track analysis with progress and end events, globally or
 * per deck, and the results of the last analysis.
 */
public interface IMixAnalyser {

    public enum ListenableParam {
        POSITION,
        END
    }

    public byte[] getAnalysedPeakArray(int binSize);

    public boolean registerListener(ListenableParam param, String callBackName, Object object);

    public boolean unRegisterListener(Object object);

    public boolean registerListener(int playerIndex, ListenableParam param, String callBackName, Object object);

    public boolean unRegisterListener(int playerIndex, Object object);

    public void analyseTrack(String absolutePath, String uuid);

    public void removeAnalysis(String uuid);

    public double[] getAnalysedTransitionAreas();

    public void setAnalysisFlags(int flags, int analysisIndex, boolean keepFlags);

    public void cancelAnalysis(int analysisIndex);

    public String getAnalysedKey();

    public float getAnalysedBpm();

    public double getAnalysedDownBeat();
}
