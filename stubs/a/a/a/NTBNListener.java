package a.a.a;

/**
 * Stand-in for the ad SDK's banner and native ad listener (the ad SDK is not rebuilt).
 */
public interface NTBNListener {
    void onFinish(boolean success, String message);
}
