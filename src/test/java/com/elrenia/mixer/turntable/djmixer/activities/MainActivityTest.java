/*
 * Tests the home screen built from MainActivity: its views are found by resource name, the
 * remove-ads entry opens NewUpdateDialog, and the back key first shows MoreAppDialog and finishes
 * the activity only on a second press.
 */
package com.elrenia.mixer.turntable.djmixer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;
import com.elrenia.mixer.turntable.djmixer.ma.MoreAppDialog;
import com.elrenia.mixer.turntable.djmixer.update.NewUpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The ad shell's home screen, opened from its manifest entry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest {

    /**
     * Resolves the id from the view's resource name through ToolsAll.findViewId, then finds the
     * view in the activity.
     */
    private static View view(MainActivity activity, String name) {
        return activity.findViewById(ToolsAll.findViewId(activity, name));
    }

    @Test
    public void opensWithItsViewsAndRemoveAdsOpensTheUpdateDialog() {
        // setup drives the activity through create, start and resume, so the layout is inflated
        // before views are looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : new String[]{"txt_las", "more_app", "rate_app", "tv_remove_ads", "ln_banner3"}) {
            assertEquals(name, View.VISIBLE, view(activity, name).getVisibility());
        }
        view(activity, "tv_remove_ads").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NewUpdateDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void backOnceOpensTheMoreAppsDialogAndTwiceLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press must show MoreAppDialog and leave the activity running.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MoreAppDialog);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The second press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
