/*
 * Tests VictoryAction's launch sequence and its ad slot with no ad to show: start must not finish
 * the activity or leave a loading dialog, and loadAndShowAds opens LoadingStartDialog and expects
 * it to close again. After AdsUtil.setBilling marks the purchase, the slot must not show the
 * dialog at all. Because the dialog is closed from a background task, the first test polls the
 * main looper instead of idling once.
 */
package com.elrenia.mixer.turntable.djmixer.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.elrenia.mixer.turntable.djmixer.dialog.LoadingStartDialog;
import com.elrenia.mixer.turntable.djmixer.utils.AdsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The ad shell's start at launch and an ad slot, with the ad network answering that it has no ad. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VictoryActionTest {

    /** Runs the main looper until the condition holds; dialogs are closed from a background task. */
    private static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of idling the main looper and sleeping 10 ms, so roughly two seconds
        // before giving up; the sleep gives the background task time to post its work.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    private static boolean loadingDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof LoadingStartDialog && dialog.isShowing();
    }

    @Test
    public void startRunsThroughAndAnAdSlotClosesItsLoadingScreenWhenNoAdComes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VictoryAction.start(activity);
        // Runs the main-thread work that start posted before checking its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(loadingDialogShowing());
        // With no ad network answer, no more-apps entries are loaded.
        assertTrue(ConfigFlurry.listMoreAppObject.isEmpty());

        VictoryAction.loadAndShowAds(activity);
        // The loading dialog is already showing when loadAndShowAds returns, before any looper
        // idle.
        assertTrue(loadingDialogShowing());
        assertTrue(idleUntil(() -> !loadingDialogShowing()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void afterTheAdRemovalPurchaseNoAdSlotShowsALoadingScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Marks the ad removal as bought; isBuy confirms that the flag is read back before start
        // runs.
        AdsUtil.setBilling(activity, true);
        assertTrue(AdsUtil.isBuy(activity));
        VictoryAction.start(activity);
        shadowOf(Looper.getMainLooper()).idle();

        VictoryAction.loadAndShowAds(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loadingDialogShowing());
    }
}
