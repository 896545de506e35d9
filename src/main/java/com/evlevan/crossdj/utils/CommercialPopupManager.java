/*
 * Decides on each launch whether to show a full-screen promotional interstitial, using launch
 * counts and timestamps kept in the default shared preferences. run bumps the total and
 * since-last-prompt counters and records the first launch time. Once every threshold is met, it
 * stamps the prompt time, resets the since-prompt counter and calls showDialog. showDialog flips a
 * stored 0/1 value so that consecutive showings alternate between two layouts, and forceShow skips
 * the thresholds entirely. handleNow opens this app's Play Store page.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.dj.mixer.app.CrossInterstitialAdsActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommercialPopupManager {

    private static final String TAG = "CrossCommercialPopup";
    private static final String INTERSTITIAL_ID_KEY = "interstitial_id";
    /**
     * Thresholds checked by run: the first prompt needs at least 3 launches and 1 day since the
     * first launch. Later prompts need 1 launch and 0 days since the previous one, so with these
     * values the interstitial shows on every launch after the first prompt.
     */
    private int mMinLaunchesUntilInitialPrompt = 3;
    private int mMinDaysUntilInitialPrompt = 1;
    private int mMinLaunchesUntilNextPrompt = 1;
    private int mMinDaysUntilNextPrompt = 0;
    /**
     * When false, run does nothing on devices where the Play Store package is absent.
     */
    private boolean mRunWithoutPlayStore = false;

    private Activity mActivity;
    private SharedPreferences mPreferences;

    public CommercialPopupManager(Activity activity) {
        mActivity = activity;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

    }

    /**
     * Preference keys for the counters and timestamps used by run; they are read from and written
     * to the default shared preferences.
     */
    static class PREF {
        public static final String NAME = "cross_commercial_popup";
        public static final String LAUNCHES_SINCE_LAST_PROMPT = "INTER_LAUNCHES_SINCE_LAST_PROMPT";
        public static final String TOTAL_LAUNCH_COUNT = "INTER_TOTAL_LAUNCH_COUNT";
        public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "INTER_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
        public static final String TIME_OF_LAST_PROMPT = "INTER_TIME_OF_LAST_PROMPT";
    }

    /**
     * Picks an in-app product not yet owned by the user, or null if all are owned.
     */
    private InAppDesc chooseInAppPopup() {
        List<InAppDesc> notOwnedInApps = new ArrayList<>();
        for (InAppDesc inAppDesc : InAppBillingManager.inAppInformation.values()) {
            if (!inAppDesc.isOwnedByUser()) {
                notOwnedInApps.add(inAppDesc);
            }
        }
        // Returns null when the billing map is empty or every product in it is owned.
        if (notOwnedInApps.isEmpty()) return null;

        Random random = new Random();
        // The size check keeps a single candidate at index 0, because nextInt rejects a bound of
        // zero.
        int index = notOwnedInApps.size() - 1 > 0 ? random.nextInt(notOwnedInApps.size() - 1) : 0;
        return notOwnedInApps.get(index >= notOwnedInApps.size() ? 0 : index);
    }

    /**
     * Shows the interstitial ad, alternating between the two available layouts. Can be called any time.
     */
    private void showDialog() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Holds 0 or 1 and picks the layout. Each case writes the other value so the next call
        // uses the other layout; any other stored value starts nothing and is left unchanged.
        int showCount = prefs.getInt(INTERSTITIAL_ID_KEY, 0);
        Intent adsIntent = new Intent(mActivity, CrossInterstitialAdsActivity.class);
        // Set before the switch, so the session flag is raised even when the stored value matches
        // no case.
        CrossDJApplication.sSessionAlreadyPresentedMVAds = true;

        switch (showCount) {
            case 0:
                prefs.edit().putInt(INTERSTITIAL_ID_KEY, 1).apply();
                adsIntent.putExtra("ads_layout", R.layout.activity_rl_interstitial);
                mActivity.startActivity(adsIntent);
                break;

            case 1:
                prefs.edit().putInt(INTERSTITIAL_ID_KEY, 0).apply();
                adsIntent.putExtra("ads_layout", R.layout.activity_valuepack_interstitial);
                // Only this layout is started for a result, with request code 20, so the host
                // activity's onActivityResult must handle that code.
                mActivity.startActivityForResult(adsIntent, 20);
                break;

            default:
                break;
        }
    }


    /**
     * Force the interstitial to be shown.
     */
    public void forceShow() {
        showDialog();
    }

    /**
     * Run the test to see if the interstitial should be shown.
     */
    public void run() {
        // Without the Play Store the check stops here unless mRunWithoutPlayStore is set, and no
        // counters are updated.
        if (!isPlayStoreInstalled()) {
            Log.d(TAG, "No Play Store installed on device.");
            if (!mRunWithoutPlayStore) {
                return;
            }
        }

        // Nothing is counted until the billing manager exists, so launches made before it is set
        // are not recorded.
        if (CrossDJApplication.iabManager == null) return;

        // All writes go through this one editor and are committed together at the end, so the
        // counters are saved whether or not the dialog is shown.
        SharedPreferences.Editor editor = mPreferences.edit();

        // Increment launch counter on every launch.
        int launch_count = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0);
        editor.putInt(PREF.TOTAL_LAUNCH_COUNT, ++launch_count);

        // Get current time.
        long now = System.currentTimeMillis();

        // If it's the first launch, then set the first of launch to now.
        long timeOfFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
        // A stored 0 means no first launch was ever recorded, so this launch becomes the reference
        // for the day threshold.
        if (timeOfFirstLaunch == 0) {
            timeOfFirstLaunch = now;
            editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfFirstLaunch);
        }

        // Time of the last prompt, 0 if never prompted.
        long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);

        // Increment the launch counter since the last prompt.
        int launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
        editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, ++launchesSinceLastPrompt);

        // See if any of the conditions are met to show the dialog again.
        if (launch_count < mMinLaunchesUntilInitialPrompt ||
                now - timeOfFirstLaunch < mMinDaysUntilInitialPrompt * DateUtils.DAY_IN_MILLIS ||
                (timeOfLastPrompt != 0 &&
                        (launchesSinceLastPrompt < mMinLaunchesUntilNextPrompt ||
                                now - timeOfLastPrompt < mMinDaysUntilNextPrompt * DateUtils.DAY_IN_MILLIS))) {
            // Don't show the dialog yet.
        } else {
            // Resetting here overrides the increment put earlier in the same editor, so the
            // counter restarts from 0 after a prompt.
            editor.putLong(PREF.TIME_OF_LAST_PROMPT, now);
            editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
            showDialog();
        }

        // commit writes synchronously on the calling thread, unlike the apply calls used in
        // showDialog.
        editor.commit();
    }

    public void handleNow() {
        try {
            // The market scheme is handled by the Play Store app and points at the details page
            // for this package.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + mActivity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can handle the market scheme.
            Toast.makeText(
                    mActivity, R.string.could_not_launch_play_store,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true if there is a Play Store app installed on the device.
     */
    private Boolean isPlayStoreInstalled() {
        PackageManager manager = mActivity.getPackageManager();
        try {
            // Looks up the store app by package name; the lookup throws NameNotFoundException when
            // it is not installed.
            manager.getApplicationInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void handleLater() {
    }
}
