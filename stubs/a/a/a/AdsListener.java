package a.a.a;

/**
 * Stand-in for the ad SDK's full-screen ad listener (the ad SDK is not rebuilt): called members
 * only.
 */
public interface AdsListener {
    void onLoaded(String params);

    void onDismissed(String params);

    void onError(String params, String error);

    void onStartLoad(String params);

    void onAdOpened(String params);
}
