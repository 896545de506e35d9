/*
 * Entry points for app startup and ad display. start decodes a stored Flurry id, hands it to
 * AdsUtil with callbacks that do nothing, then starts the remote-config query in ConfigFlurry with
 * the same id. The banner and native helpers pass a placement key to AdCenter with logging-only
 * listeners. checkUpdate posts the update check seven seconds later.
 */
package com.elrenia.mixer.turntable.djmixer.config;

import a.a.a.AdCenter;
import a.a.a.NTBNListener;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import com.elrenia.mixer.turntable.djmixer.dialog.LoadingStartDialog;
import com.elrenia.mixer.turntable.djmixer.update.NewUpdateDialog;
import com.elrenia.mixer.turntable.djmixer.utils.AdsUtil;
import com.elrenia.mixer.turntable.djmixer.utils.SecurityUtils;

public class VictoryAction {
    private static final String TAG = VictoryAction.class.getName();

    private static LoadingStartDialog mDialog;

    public static void start(final Activity activity) {
        // The id is kept encoded and decoded at run time; AdsUtil and ConfigFlurry receive the
        // same decoded value.
        final String flurryID = SecurityUtils.decode("Q1daNjRHWVJUREpYNkg1WkY3Qk4=");
        AdsUtil.start(activity, flurryID, new AdsUtil.OnAdsUtilListener() {
            @Override
            public void AdsFinished(Activity activity, String s) {

            }

            @Override
            public void OnAdsError(Activity activity, String str) {

            }
        });

        // Runs once AdsUtil.start returns; ConfigFlurry builds its own Flurry agent from this id.
        ConfigFlurry.funcQueryFlurry(activity, flurryID);
    }


    public static void showBanner(Activity activity, String param, String view) {
        // view names the container and param is the placement key; MainActivity passes ln_banner
        // and ln_banner3.
        LinearLayout lnBanner = (LinearLayout) activity.findViewById(ToolsAll.findViewId(activity, view));
        AdCenter.showBanner(param, activity, lnBanner, new NTBNListener() {
                    @Override
                    public void onFinish(boolean type, String s) {
                        Log.e("activity", "BanneronFinish: " + s + " --- " + type);
                    }
                });
    }

    public static void showNative(Activity activity, String param) {
        AdCenter.showNative(param, activity, "ln_native", new NTBNListener() {
            @Override
            public void onFinish(boolean b, String s) {
                Log.e("xdasd", "NativeonFinish: " + s + " --- " + b);
            }
        });
    }

    public static void loadAndShowAds(Activity activity) {
        AdsUtil.loadAndRunads(activity, "edit_screen");
    }

    public static void checkUpdate(Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NewUpdateDialog.checkVersionUpdate(activity);
            }
        }, 7000);
    }


}
