package a.a.a;

/**
 * Stand-in for the ad SDK's start-up listener (the ad SDK is not rebuilt): called members only.
 */
public interface RequestListener {
    void onFinish(int status, String error);

    void onUpdate(boolean need_update);

    void onScreenStart(Object screen);

    void onScreenCreated(Object screen);
}
