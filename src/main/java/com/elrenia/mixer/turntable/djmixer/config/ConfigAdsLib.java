/*
 * Helpers that hand AdCenter a banner or native ad request, each with a listener that only logs
 * the finish result. The two banner methods both use the ln_banner placement and differ only in
 * the container view they look up by name.
 */
package com.elrenia.mixer.turntable.djmixer.config;

import a.a.a.AdCenter;
import a.a.a.NTBNListener;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public class ConfigAdsLib {
    public static void showBannerLib(Activity mActivity) {
        LinearLayout lnBanner = (LinearLayout) mActivity.findViewById(ToolsAll.findViewId(mActivity,"ln_banner"));
        AdCenter.showBanner("ln_banner", mActivity,lnBanner , new NTBNListener() {
                    @Override
                    public void onFinish(boolean type, String s) {
                        Log.e("activity", "BanneronFinish: " + s + " --- " + type);
                    }
                });
            }

    public static void showBannerLib2(Activity mActivity){
        // Same placement key as showBannerLib, but the ad goes into projects_ad_container, so the
        // layout must hold that view.
        LinearLayout lnBanner = (LinearLayout) mActivity.findViewById(ToolsAll.findViewId(mActivity,"projects_ad_container"));
        AdCenter.showBanner("ln_banner", mActivity, lnBanner, new NTBNListener() {
            @Override
            public void onFinish(boolean b, String s) {
                Log.e("activity", "BanneronFinish: " + s + " --- " + b);
            }
        });
    }

    public static void showNativeLib(final Activity mActivity) {
        // The container is passed as the name "ln_native" rather than as a looked-up view.
        AdCenter.showNative("ln_native", mActivity, "ln_native", new NTBNListener() {
            @Override
            public void onFinish(boolean b, String s) {
                Log.e("xdasd", "NativeonFinish: " + s + " --- " + b);
            }
        });
    }


}
