/*
 * Decides on each app launch whether to show a rate-this-app dialog, keeping launch counts and
 * timestamps in the default shared preferences. run is meant to be called once per launch. It
 * raises the counters and shows the dialog once enough launches and days have passed: first
 * counted from the first launch, and later from the last prompt. The dialog's buttons lead to
 * handleNow, handleNever or handleLater, and the first two set a flag that makes run return at
 * once from then on. forceShow shows the dialog without touching any counter.
 */
package com.evlevan.crossdj.rateme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.evlevan.crossdj.R;

public class RateMeManager {

    static class PREF {
        public static final String NAME = "cross_rating";
        public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
        public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
        public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
        public static final String LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
        private static final String DONT_SHOW_AGAIN = "PREF_DONT_SHOW_AGAIN";

    }

    private static final String TAG = "CrossRating";
    private Activity mActivity;

    private SharedPreferences mPreferences;

    /**
     * The first prompt needs at least 3 launches and 1 day since the first launch. Each later
     * prompt needs 10 launches and 3 days since the previous prompt.
     */
    private int mMinLaunchesUntilInitialPrompt = 3;
    private int mMinDaysUntilInitialPrompt = 1;
    private int mMinLaunchesUntilNextPrompt = 10;
    private int mMinDaysUntilNextPrompt = 3;

    /**
     * While this is false, run neither counts launches nor prompts on devices without the Play
     * Store package.
     */
    private Boolean mRunWithoutPlayStore = false;

    public RateMeManager(Activity activity) {
        super();

        mActivity = activity;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    private void showDialog() {

        final Dialog dialog = new Dialog(mActivity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_me);
        // Touching outside cannot close the dialog, so it ends only through one of the three
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button button;

        button = (Button) dialog.findViewById(R.id.ratenow);
        // Each button runs its handler first and then dismisses the dialog.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleNow();
                dialog.dismiss();
            }
        });

        button = (Button) dialog.findViewById(R.id.dontask);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleNever();
                dialog.dismiss();
            }
        });

        button = (Button) dialog.findViewById(R.id.later);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleLater();
                dialog.dismiss();
            }
        });
    }

    public void forceShow() {
        showDialog();
    }

    public void run() {

        // Once the stored flag is set, nothing is counted or shown again.
        if (mPreferences.getBoolean(PREF.DONT_SHOW_AGAIN, false)) {
            return;
        }
        if (!isPlayStoreInstalled()) {
            Log.d(TAG, "No Play Store installed on device.");
            if (!mRunWithoutPlayStore) {
                return;
            }
        }
        // All changes are queued on this one editor and committed together at the end.
        SharedPreferences.Editor editor = mPreferences.edit();

        // Increment launch counter
        int totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
        editor.putInt(PREF.TOTAL_LAUNCH_COUNT, totalLaunchCount);

        long currentTime = System.currentTimeMillis();

        // Get date of absolute first launch (ever).
        long timeOfFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
        // A stored 0 means no first launch was ever recorded, so this launch becomes the first.
        if (timeOfFirstLaunch == 0) {
            timeOfFirstLaunch = currentTime;
            editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfFirstLaunch);
        }
        // A 0 here means no prompt has ever been shown.
        long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);

        // Increment launch counter for this period.
        int launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
        editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);

        // Example: the third launch, two days after the first, with no earlier prompt. Then 3 >= 3
        // and 2 days >= 1 day, timeOfLastPrompt is 0, and the dialog shows.
        if (totalLaunchCount >= mMinLaunchesUntilInitialPrompt) {
            // 86400000 is the number of milliseconds in a day; the long literal keeps the product
            // from overflowing int.
            if (currentTime - timeOfFirstLaunch >= mMinDaysUntilInitialPrompt * 86400000L) {

                // The first prompt needs only the initial thresholds. A later prompt needs both
                // the launch count and the day gap since the last prompt.
                if (timeOfLastPrompt == 0 ||
                        ((launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt) &&
                                (currentTime - timeOfLastPrompt >= mMinDaysUntilNextPrompt * 86400000L))) {

                    editor.putLong(PREF.TIME_OF_LAST_PROMPT, currentTime);
                    // This replaces the incremented value queued earlier on the same editor, so
                    // the period count restarts at 0.
                    editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
                    showDialog();
                }
            }
        }

        // commit writes synchronously, so the counters are saved even while the dialog stays open.
        editor.commit();

    }

    /**
     * Records nothing, so the next prompt waits for the usual launch and day gap counted from when
     * this prompt was shown.
     */
    public void handleLater() {
    }

    public void handleNever() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF.DONT_SHOW_AGAIN, true);
        editor.commit();
    }

    public void handleNow() {

        SharedPreferences.Editor editor = mPreferences.edit();

        // The flag is saved before the store is opened, so it holds even when the store cannot be
        // launched.
        editor.putBoolean(PREF.DONT_SHOW_AGAIN, true);
        editor.commit();

        try {
            // The market URI asks the Play Store to open this app's own page. If no activity
            // handles it, a toast shows instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(mActivity, R.string.could_not_launch_play_store, Toast.LENGTH_SHORT).show();
        }
    }

    // Check if Play Store is installed on device
    private Boolean isPlayStoreInstalled() {
        PackageManager pm = this.mActivity.getPackageManager();
        try {
            // The package name is the Play Store's. Flags 0 asks for no extra details; only
            // whether the lookup succeeds matters.
            pm.getApplicationInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

}
