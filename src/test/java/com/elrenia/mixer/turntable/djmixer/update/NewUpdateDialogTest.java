/*
 * Checks when the update prompt appears and how it can be put away. Each case stores a remote
 * model in NewUpdateDialog's static slot, with a version code equal to the installed app's plus a
 * step, then calls checkVersionUpdate and inspects the latest dialog. A step of 1 with status 1
 * shows the prompt; a step of 0, a status of 0 or no model shows none. The static model is cleared
 * after each case so that one case's model cannot reach the next.
 */
package com.elrenia.mixer.turntable.djmixer.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;
import com.elrenia.mixer.turntable.djmixer.utils.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The update prompt: shown for a newer active version; a forced one can't be put away. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewUpdateDialogTest {
    private static final String URL = "market://details?id=com.example.newer";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        NewUpdateDialog.setmUpdatedModel(null);
    }

    /**
     * A versionStep of 1 puts the remote version one above the installed one; status and force go
     * into the model as given, and URL is what OK must open.
     */
    private void remote(int versionStep, int status, boolean force) {
        UpdatedModel model = new UpdatedModel();
        model.setTitle("Update");
        model.setDes("Version with new effects");
        model.setStatus(status);
        model.setUrl(URL);
        model.setForce(force);
        model.setVersionCode(SystemUtil.getVersionApp(activity) + versionStep);
        NewUpdateDialog.setmUpdatedModel(model);
    }

    private View view(Dialog dialog, String name) {
        return dialog.findViewById(ToolsAll.findViewId(activity, name));
    }

    @Test
    public void aNewerActiveVersionShowsThePromptAndOkOpensItsUrl() {
        remote(1, 1, false);
        NewUpdateDialog.checkVersionUpdate(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message view shows the model's description, not its title.
        assertEquals("Version with new effects",
                ((TextView) view(dialog, "imv_dialog_update_version_mes")).getText().toString());

        view(dialog, "btn_dialog_update_version_ok").performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(URL, intent.getDataString());
    }

    @Test
    public void theSameVersionAnInactiveStatusOrNoModelShowNothing() {
        // The first call runs with no model at all, because each case ends by clearing it;
        // getLatestDialog stays null only if none of the three calls shows a dialog.
        NewUpdateDialog.checkVersionUpdate(activity);
        remote(0, 1, false);
        NewUpdateDialog.checkVersionUpdate(activity);
        remote(1, 0, false);
        NewUpdateDialog.checkVersionUpdate(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aForcedUpdateStaysUpAfterBackAndOk() {
        remote(1, 1, true);
        NewUpdateDialog.checkVersionUpdate(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In a forced update the close icon is disabled, and neither back nor OK dismisses the
        // prompt, yet OK still starts the view of the URL.
        assertFalse(view(dialog, "imv_dialog_update_version_close").isEnabled());
        dialog.onBackPressed();
        view(dialog, "btn_dialog_update_version_ok").performClick();
        assertTrue(dialog.isShowing());
        assertEquals(URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theCloseIconNeedsTwoTaps() {
        remote(1, 1, false);
        NewUpdateDialog.checkVersionUpdate(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View close = view(dialog, "imv_dialog_update_version_close");
        // A first tap on the close icon leaves the prompt up; only the second tap dismisses it.
        close.performClick();
        assertTrue(dialog.isShowing());
        close.performClick();
        assertFalse(dialog.isShowing());
    }
}
