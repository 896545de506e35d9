/*
 * Tests that BackAppDialog's OK and cancel buttons each dismiss the dialog without finishing the
 * activity that opened it.
 */
package com.elrenia.mixer.turntable.djmixer.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The exit-confirm dialog: both buttons only close it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackAppDialogTest {

    @Test
    public void okAndCancelOnlyCloseTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh dialog is opened for each button, since the previous one was dismissed by the
        // click.
        for (String button : new String[]{"tv_ok_dialog", "tv_cancel_dialog"}) {
            BackAppDialog.funcShowBackApp(activity, 1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(ToolsAll.findViewId(activity, button)).performClick();
            assertFalse(dialog.isShowing());
        }
        // Neither button may finish the activity.
        assertFalse(activity.isFinishing());
    }
}
