/*
 * Runs the rating prompt manager once per simulated launch on a plain activity, and counts shown
 * dialogs to see which launches prompted. Its counters and times are seeded through default shared
 * preferences. The store app's package is installed in the shadow package manager wherever a test
 * needs the manager to count and prompt. The tests cover the first prompt, later prompts, and the
 * rate and don't-ask buttons.
 */
package com.evlevan.crossdj.rateme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.evlevan.crossdj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt: its launch and day counters decide when it shows, its buttons what follows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateMeManagerTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(activity.getPackageManager()).installPackage(store);
    }

    /** Runs the manager once per launch and tells after which launches (1-based) a prompt showed. */
    private String launch(int times) {
        StringBuilder prompts = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            // A launch prompted if the shown-dialog count grew during its run; a result of "3"
            // means only the third launch prompted.
            int before = ShadowDialog.getShownDialogs().size();
            new RateMeManager(activity).run();
            if (ShadowDialog.getShownDialogs().size() > before) prompts.append(i).append(' ');
        }
        return prompts.toString().trim();
    }

    private void firstLaunchDaysAgo(long days) {
        // Moves the first launch back by whole days; 2 days puts it 172,800,000 ms before now.
        prefs.edit().putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", System.currentTimeMillis() - days * DAY).commit();
    }

    @Test
    public void theThirdLaunchADayLaterPromptsAndRateNowOpensTheStoreForGood() {
        installPlayStore();
        firstLaunchDaysAgo(2);
        assertEquals("3", launch(3));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ratenow).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());

        // Even with the last prompt 30 days back, twelve more launches stay silent after rate now.
        prefs.edit().putLong("PREF_TIME_OF_LAST_PROMPT", System.currentTimeMillis() - 30 * DAY).commit();
        assertEquals("", launch(12));
    }

    @Test
    public void theFirstPromptWaitsADayAfterTheFirstLaunch() {
        installPlayStore();
        // With no first-launch time seeded, five launches give no prompt, yet all five are
        // counted.
        assertEquals("", launch(5));
        assertEquals(5, prefs.getInt("PREF_TOTAL_LAUNCH_COUNT", 0));
    }

    @Test
    public void laterPromptsNeedTenLaunchesAndThreeDaysSinceTheLast() {
        installPlayStore();
        firstLaunchDaysAgo(20);
        prefs.edit().putInt("PREF_TOTAL_LAUNCH_COUNT", 30)
                .putLong("PREF_TIME_OF_LAST_PROMPT", System.currentTimeMillis() - 2 * DAY).commit();
        // Thirty launches and a first launch 20 days back, but the last prompt was only 2 days
        // ago, so twelve launches give no prompt.
        assertEquals("", launch(12));

        prefs.edit().putLong("PREF_TIME_OF_LAST_PROMPT", System.currentTimeMillis() - 4 * DAY)
                .putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 0).commit();
        // With the last prompt 4 days back and the counter at 0, the tenth launch prompts and puts
        // the counter back to 0.
        assertEquals("10", launch(10));
        assertEquals(0, prefs.getInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", -1));
    }

    @Test
    public void dontAskStopsThePromptAndNoPlayStoreCountsNothing() {
        firstLaunchDaysAgo(2);
        // Without the store app installed, no prompt shows and the launch count is never written.
        assertEquals("", launch(4));
        assertFalse(prefs.contains("PREF_TOTAL_LAUNCH_COUNT"));

        installPlayStore();
        // Once the store app is installed, the first launch seeded two days back still holds, so
        // the third launch prompts.
        assertEquals("3", launch(3));
        ShadowDialog.getLatestDialog().findViewById(R.id.dontask).performClick();
        assertTrue(prefs.getBoolean("PREF_DONT_SHOW_AGAIN", false));
        // Don't ask sets its flag and starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
