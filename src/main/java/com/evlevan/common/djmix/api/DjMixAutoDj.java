package com.evlevan.common.djmix.api;

/**
 * Binds the native auto-DJ to Java. It picks callback names and JNI signatures by enum ordinal
 * from two parallel arrays and registers them under the AUTO_DJ target. Deck, transition and
 * load-state changes flow through the native methods below, and callbacks come back through the
 * listeners.
 */
public class DjMixAutoDj extends DjMixListening {

    public enum ListenableParam {
        STATE,
        REQUEST_NEXT_TRACK,
        REQUEST_PREV_TRACK,
        CURRENT_DECK,
        UNLOAD_TRACK,
        TRANSITION,
        TRANSITION_STATE,
        TRANSITION_PROGRESSION
    }

    /**
     * Must stay in the same order as ListenableParam; for example CURRENT_DECK has ordinal 3,
     * which selects "current_deck" and "(I)V".
     */
    private String[] ListenableParamName =
            {
                    "state",
                    "request_next_track",
                    "request_prev_track",
                    "current_deck",
                    "unload_track",
                    "transition",
                    "transition_state",
                    "transition_progression"
            };

    // JNI type signatures of the callbacks
    private String[] callbackSignature =
            {
                    "(I)V",
                    "(I)V",
                    "(I)V",
                    "(I)V",
                    "(I)V",
                    "(I)V",
                    "(I)V",
                    "(F)V"
            };


    public boolean registerListener(ListenableParam lParameter, String callbackMethodName, Object object) {
        String className = getClassName(object);

        return registerListener(CBTarget.AUTO_DJ,
                ListenableParamName[lParameter.ordinal()],
                className,
                callbackMethodName,
                callbackSignature[lParameter.ordinal()],
                object);
    }

    public boolean unRegisterListener(Object object) {
        return unRegisterListener(CBTarget.AUTO_DJ, object);
    }

    public native void start(boolean autoMix);

    public native void stop(boolean immediate);

    public native void nextTrack(boolean removeAfterCrossFade);

    public native void prevTrack();

    public native void changeTransition(int currentDeck);

    public native void trackIsLoaded(int trackLoaded, int deck, boolean failed);

    public native void trackIsNotLoaded(int deck);

    public native void setCurrentDeck(int deck);

    public native void setTransitionMode(TransitionMode mode);

    public native boolean isManualTransitionMode();

    public native String[] getTransitionList();

    public native int getManualTransition();

    public native void setManualTransitionMode(boolean isManualMode);

    public native void selectManualTransition(int transition);

    public native void reset();

    public native int getBestTransitionForLength(int currentDeck, double bpm, double transitionLength);

    /**
     * Passed unchanged to the native setTransitionMode.
     */
    public enum TransitionMode {
        AUTOMATIC,
        MANUAL,
        MIXIO
    }

}
