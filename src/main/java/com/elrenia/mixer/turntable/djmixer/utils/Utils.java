package com.elrenia.mixer.turntable.djmixer.utils;

import a.a.a.AdCenter;
import a.a.a.NTBNListener;

import android.app.Activity;
import android.util.Log;
import android.view.View;

/**
 * Native ad placement helpers: each asks the ad network to fill the named container.
 */
public class Utils {
    private static final String TAG = "Utils";

    public static void initNativeAdMod(Activity activity, String container, String placement) {
        AdCenter.showNative(placement, activity, container, new NTBNListener() {
            @Override
            public void onFinish(boolean b, String s) {
                Log.e(TAG, "NativeonFinish: " + s + " --- " + b);
            }
        });
    }

    /**
     * Same as initNativeAdMod for a container that lies in a dialog rather than in the activity;
     * the container is hidden when no ad fills it.
     */
    public static void initNativeBannerAdMobDialog(Activity activity, String container, String placement, final View view) {
        AdCenter.showNative(placement, activity, container, new NTBNListener() {
            @Override
            public void onFinish(boolean b, String s) {
                Log.e(TAG, "NativeonFinish: " + s + " --- " + b);
                if (!b && view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        });
    }
}
