/*
 * Drives the rate dialog on a plain activity: each case shows it, clicks one of its views by name
 * and checks which activity that click starts. A three-star click must start a mailto send and a
 * four-star click a view intent whose data ends with id= and the app's own package, leaving the
 * activity running. The dismiss view must finish the activity instead.
 */
package com.elrenia.mixer.turntable.djmixer.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The five-star rate dialog: low marks go to mail, high marks to the store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateAppDialogTest {

    /**
     * Shows a fresh dialog, clicks the view whose id ToolsAll.findViewId gives for the name, and
     * requires the click to close the dialog. The intent is taken off the activity's queue of
     * started activities, so two calls in one case each get the intent of their own click, or null
     * if the click started nothing.
     */
    private static Intent rate(Activity activity, String star) {
        RateAppDialog.showDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ToolsAll.findViewId(activity, star)).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void threeStarsOpenMailAndFourOpenTheStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent mail = rate(activity, "img_three");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        Intent store = rate(activity, "img_four");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + activity.getPackageName()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingWithoutRatingFinishesTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        rate(activity, "img_dismiss_dialog_rate_app");
        assertTrue(activity.isFinishing());
    }
}
