/*
 * Tests MoreAppDialog for the app set through setMoreAppObject: it shows the app's title, and its
 * install button opens a store page for the package and finishes the activity. A package that is
 * already installed gets RateAppDialog instead. Dismissing finishes the activity only for type 0.
 */
package com.elrenia.mixer.turntable.djmixer.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.elrenia.mixer.turntable.djmixer.R;
import com.elrenia.mixer.turntable.djmixer.rate.RateAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The "more apps" promo for the app named by the remote config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoreAppDialogTest {

    private static MoreAppObject app(String pkm) {
        // Only the package name varies; the title "Beat Pads" is what the first test expects on
        // screen.
        return new MoreAppObject(pkm, "", "A drum machine", "", "Beat Pads", 1, "4.5", "1M");
    }

    @Test
    public void showsThePromotedAppAndInstallOpensItsStorePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The promoted app is held in static state set before showDialog, which reads it.
        MoreAppDialog.setMoreAppObject(app("com.example.beatpads"));
        MoreAppDialog.showDialog(activity, 1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MoreAppDialog);
        assertEquals("Beat Pads", ((TextView) dialog.findViewById(R.id.tv_full_title_ads)).getText().toString());
        dialog.findViewById(R.id.btn_full_call_to_action).performClick();

        // The click must start an ACTION_VIEW intent whose data ends with id= and the package
        // name, and must finish the activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("id=com.example.beatpads"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAlreadyInstalledAppGivesTheRateDialogInstead() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test app's own package is installed, so showDialog opens RateAppDialog instead of
        // the promo.
        MoreAppDialog.setMoreAppObject(app(activity.getPackageName()));
        MoreAppDialog.showDialog(activity, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateAppDialog);
    }

    @Test
    public void closingFinishesTheScreenOnlyWhenOpenedOnExit() {
        // Set once for both rounds, since the promoted app is held in static state.
        MoreAppDialog.setMoreAppObject(app("com.example.beatpads"));
        for (int type = 0; type <= 1; type++) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MoreAppDialog.showDialog(activity, type);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.imv_dismiss_ads).performClick();
            assertFalse(dialog.isShowing());
            // Type 0 finishes the activity on dismiss; type 1 leaves it running.
            assertEquals(type == 0, activity.isFinishing());
        }
    }
}
