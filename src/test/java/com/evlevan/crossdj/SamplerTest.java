/*
 * Robolectric tests of the deck screen's samplers. setUp grants storage access, reports a
 * microphone, starts the MusicService engine and builds CrossDJActivity in landscape with the
 * sampler view switched on. Each test first calls sampler(idx), which waits until the pads are
 * filled from a bank. It then drives the bank list, the pads and the paid REC and EDIT controls
 * through clicks and touch events. Some tests destroy and rebuild the screen, or the service too,
 * and check what the new sampler shows.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.widgets.GridPadLayout;
import com.evlevan.crossdj.widgets.PadButton;
import com.evlevan.crossdj.widgets.SamplerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import billing.PaidAccount;

/** B12-B13: the decks' samplers, with the banks the app ships, as the deck screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class SamplerTest {
    private Application app;
    /**
     * Created in setUp before the screen is built; the user-bank test destroys it and creates a
     * new one, so tearDown always destroys the current instance.
     */
    private ServiceController<MusicService> service;
    /**
     * Replaced by the tests that reopen the deck screen; tearDown destroys whichever controller is
     * current.
     */
    private ActivityController<CrossDJActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Makes the package manager report FEATURE_MICROPHONE as present, so any check for that
        // feature finds a microphone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        LibraryFiles.setUpMediaStore();
        // Must run before buildActivity, because the qualifiers in force when the activity is
        // created decide which layout resources it inflates.
        RuntimeEnvironment.setQualifiers("+land");
        service = Robolectric.buildService(MusicService.class).create();
        screen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        // Every newly built screen needs this click before sampler() can find a SamplerView; the
        // reopened screens repeat it.
        screen.get().findViewById(R.id.switch_sampler_btn).performClick();
    }

    @After
    public void tearDown() {
        PaidAccount.clear();
        screen.pause().stop().destroy();
        service.destroy();
    }

    /** The deck's sampler once its first bank shows on the pads. */
    private SamplerView sampler(int idx) throws InterruptedException {
        // idx 0 picks deck A's animator; any other value picks deck B's.
        View animator = screen.get().findViewById(idx == 0 ? R.id.player_a_animator : R.id.player_b_animator);
        // The sampler's child position comes from a resource, so the lookup follows whatever
        // position the current resources give.
        int index = app.getResources().getInteger(R.integer.sampler_index);
        SamplerView sampler = (SamplerView) ((ViewGroup) animator).getChildAt(index);
        // Returns only once the loading layout is gone and pad 0 holds a sample, so callers can
        // read pad texts and tap pads right away.
        LibraryFiles.idleUntil(() -> sampler.findViewById(R.id.banks_loading_layout).getVisibility() == View.GONE
                && !pad(sampler, 0).isEmpty());
        return sampler;
    }

    private static PadButton pad(SamplerView sampler, int padIdx) {
        // padIdx is the pad's child position in the grid; 0 is the first child.
        return (PadButton) ((GridPadLayout) sampler.findViewById(R.id.samplerGridPad)).getChildAt(padIdx);
    }

    /**
     * Sends a down and an up at the same time and point, in the view's own coordinates, which
     * makes one tap.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the tap posted to the main looper, so the asserts that follow see its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheFreeBanksAndALoopedPadPlaysUntilTheNextTap() throws Exception {
        SamplerView sampler = sampler(0);
        sampler.findViewById(R.id.sampler_combo_box).performClick();
        RecyclerView banks = (RecyclerView) sampler.findViewById(R.id.sampleBankList);
        assertTrue(LibraryFiles.rowTexts(banks, R.id.bank_folder_name).contains(app.getString(R.string.free_banks)));
        LibraryFiles.clickRow(banks, R.id.bank_folder_name, app.getString(R.string.free_banks));
        List<String> names = LibraryFiles.rowTexts(banks, R.id.sound_bank_name);
        // The bank rows' order is not part of the check; sorting with null uses natural String
        // order before the list is compared.
        names.sort(null);
        assertEquals(Arrays.asList("Drum Loops", "Dubstep", "Vocals"), names);

        LibraryFiles.clickRow(banks, R.id.sound_bank_name, "Drum Loops");
        PadButton loop = pad(sampler, 0);
        assertEquals("Loop 1", loop.getText().toString());
        LibraryFiles.idleUntil(loop::isLooping); // the engine tells once the sample is loaded
        // The first tap starts the looped pad; the second tap stops it rather than restarting it.
        touch(loop, 0, 0);
        assertTrue(loop.isPlaying());
        touch(loop, 0, 0);
        assertFalse(loop.isPlaying());
    }

    @Test
    public void aFolderLeftOpenOpensAgainWhenTheDeckScreenComesBack() throws Exception {
        SamplerView sampler = sampler(0);
        sampler.findViewById(R.id.sampler_combo_box).performClick();
        RecyclerView banks = (RecyclerView) sampler.findViewById(R.id.sampleBankList);
        // Its returned list is ignored; the call only runs before the folder row is clicked, as at
        // 470 and 472.
        LibraryFiles.rowTexts(banks, R.id.bank_folder_name);
        LibraryFiles.clickRow(banks, R.id.bank_folder_name, app.getString(R.string.free_banks));
        // Only the screen is destroyed here; the engine service keeps running until tearDown.
        screen.pause().stop().destroy();

        screen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        screen.get().findViewById(R.id.switch_sampler_btn).performClick();
        sampler = sampler(0);
        sampler.findViewById(R.id.sampler_combo_box).performClick();
        banks = (RecyclerView) sampler.findViewById(R.id.sampleBankList);
        LibraryFiles.rowTexts(banks, R.id.bank_folder_name);
        LibraryFiles.clickRow(banks, R.id.bank_folder_name, app.getString(R.string.free_banks));
        List<String> names = LibraryFiles.rowTexts(banks, R.id.sound_bank_name);
        names.sort(null);
        assertEquals(Arrays.asList("Drum Loops", "Dubstep", "Vocals"), names);
    }

    @Test
    public void recAndEditAskToBuyThenSwitchThePadsMode() throws Exception {
        TextView rec = (TextView) sampler(0).findViewById(R.id.sampler_control_btn);
        SamplerView samplerB = sampler(1);
        TextView edit = (TextView) samplerB.findViewById(R.id.sampler_control_btn);
        assertEquals("REC", rec.getText().toString());
        assertEquals("EDIT", edit.getText().toString());
        // Both controls are clicked while unpaid, and the latest dialog is expected to be the
        // purchase offer, with neither control selected.
        edit.performClick();
        rec.performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sampler_edit_record_desc),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertFalse(rec.isSelected() || edit.isSelected());

        PaidAccount.own("sampler_edit_record");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the purchase flow finds it owned
        shadowOf(Looper.getMainLooper()).idle();
        // REC is on deck A and EDIT on deck B, yet selecting EDIT clears REC, so at most one of
        // the two is selected at a time.
        rec.performClick();
        assertTrue(rec.isSelected());
        edit.performClick();
        assertTrue(edit.isSelected());
        assertFalse(rec.isSelected());
        // Editing, the middle of a filled pad renames it rather than playing it.
        View grid = samplerB.findViewById(R.id.samplerGridPad);
        // Gives the grid an exact 400 by 200 size, so the pad has a width and height and its
        // centre can be computed for the touch below.
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 200);
        PadButton pad = pad(samplerB, 0);
        // A tap in the middle of a pad, while in EDIT mode, is expected to open the rename dialog
        // and leave the pad silent.
        touch(pad, pad.getWidth() / 2f, pad.getHeight() / 2f);
        assertEquals(app.getString(R.string.rename_pad), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(pad.isPlaying());
    }

    @Test
    public void aUserBankWithASampleNamedWithoutADotShowsTheWholeNameOnItsPad() throws Exception {
        // A bank folder the user put into the app's Samples folder, its one sample named "Kick".
        File bank = MixSession.getDjMixInstance().samplesManager(0).getSampleBankDir("My Kit");
        LibraryFiles.writeWav(bank, "Kick", null, null, null, null, 1);
        // The presets file names the sample "Kick" exactly as the file is named, with no
        // extension.
        Files.write(new File(bank, "presets.json").toPath(),
                "{\"samples\": [[\"Kick\", false]]}".getBytes(StandardCharsets.UTF_8));
        // The app starts again and finds it among the user's banks.
        screen.pause().stop().destroy();
        service.destroy();
        service = Robolectric.buildService(MusicService.class).create();
        screen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        screen.get().findViewById(R.id.switch_sampler_btn).performClick();

        SamplerView sampler = sampler(0);
        sampler.findViewById(R.id.sampler_combo_box).performClick();
        RecyclerView banks = (RecyclerView) sampler.findViewById(R.id.sampleBankList);
        LibraryFiles.rowTexts(banks, R.id.bank_folder_name);
        // A user-made bank is listed under the my_banks folder, not under the free banks.
        LibraryFiles.clickRow(banks, R.id.bank_folder_name, app.getString(R.string.my_banks));
        LibraryFiles.rowTexts(banks, R.id.sound_bank_name);
        LibraryFiles.clickRow(banks, R.id.sound_bank_name, "My Kit");
        // With no dot in the file name, the pad text is the whole name, "Kick".
        assertEquals("Kick", pad(sampler, 0).getText().toString());
    }
}
