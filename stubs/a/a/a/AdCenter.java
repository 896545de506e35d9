package a.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad SDK (the ad network is not rebuilt). It shows no ad: start-up ends
 * without success, every load or show reports that no ad is loaded, and banners and natives
 * report that they stay empty. Each answer comes on the main thread, after the call returns, as
 * the network's would.
 */
public class AdCenter {
    static final String NO_AD = "no ad available";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static AdsListener sAdsListener;
    private static boolean sEnableAds = true;

    public static void init(Context context, String hashId, int version, final RequestListener listener) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(0, NO_AD);
            }
        });
    }

    public static void setAdListener(AdsListener listener) {
        sAdsListener = listener;
    }

    public static void setEnableAds(boolean enable) {
        sEnableAds = enable;
    }

    public static void loadAds(Activity activity, String param) {
        reportNoAd(param);
    }

    public static void showAds(Activity activity, String param) {
        reportNoAd(param);
    }

    public static void loadAndShow(Activity activity, String param) {
        reportNoAd(param);
    }

    public static void showBanner(String param, Activity activity, LinearLayout container, NTBNListener listener) {
        reportEmpty(listener);
    }

    public static void showNative(String param, Activity activity, String containerName, NTBNListener listener) {
        reportEmpty(listener);
    }

    private static void reportNoAd(final String param) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sAdsListener != null) {
                    sAdsListener.onError(param, sEnableAds ? NO_AD : "ads disabled");
                }
            }
        });
    }

    private static void reportEmpty(final NTBNListener listener) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(false, sEnableAds ? NO_AD : "ads disabled");
            }
        });
    }
}
