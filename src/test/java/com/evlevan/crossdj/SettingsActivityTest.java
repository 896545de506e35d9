package com.evlevan.crossdj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dj.mixer.app.AboutActivity;
import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.DjMixDroidRecorder;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.utils.ThemeUtils;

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

import billing.PaidAccount;

/**
 * The settings screen as the More panel opens it, with the engine service running as the app
 * starts it: each entry a user touches and what it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<MusicService> service;
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        service = Robolectric.buildService(MusicService.class).create();
    }

    @After
    public void tearDown() {
        if (settings != null)
            settings.pause().stop().destroy();
        if (service != null)
            service.destroy();
        PaidAccount.clear();
        new InAppBillingManager(app);
    }

    private SettingsFragment openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) settings.get().getFragmentManager().findFragmentById(R.id.root_view);
    }

    /** The row of the preference with this key, as the settings list shows it. */
    private static View rowOf(SettingsFragment fragment, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                return adapter.getView(i, null, list);
        }
        return null;
    }

    /** Touches the entry with this key in the settings list. */
    private static void click(SettingsFragment fragment, String key) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(key + " is not in the settings list");
    }

    /** Picks the entry at this index in the list dialog that a list preference opened. */
    private static void pickInListDialog(int index) {
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        dialog.clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // G1: the choices of the settings reach the engine.
    @Test
    public void aChangedSettingReachesTheEngine() {
        SettingsFragment fragment = openSettings();

        rowOf(fragment, "eq_preset").findViewWithTag(1).performClick();
        rowOf(fragment, "decoder_choice").findViewWithTag(2).performClick();

        assertEquals(1, prefs.getInt("eq_preset", -1));
        assertEquals(1.0, MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.EQ_PRESET), 0.0);
        assertTrue(DjMixDroidDecoder.shouldUseGoogleDecoder);
    }

    // B17 / G1: a deck colour picked in the settings is the decks' new theme, and the result
    // tells the deck screen to rebuild itself.
    @Test
    public void aDeckColourChangeReachesTheDecksTheme() {
        SettingsFragment fragment = openSettings();

        click(fragment, "player_a_color");
        pickInListDialog(2);
        assertEquals("2", prefs.getString("player_a_color", null));
        assertEquals(R.style.CrossDJTheme_Yellow, ThemeUtils.sPlayerAThemeStyle);

        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        assertTrue(shadowOf(settings.get()).getResultIntent().getBooleanExtra("themesHaveChanged", false));
    }

    // G1: a new recording format asks to restart the app; the result asks the decks to quit, and
    // the restarted engine records with the chosen recorder.
    @Test
    public void aNewRecordingFormatAsksToRestart() {
        SettingsFragment fragment = openSettings();

        click(fragment, "rec_type");
        pickInListDialog(1);
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.info_restart_app), shadowOf(restart).getMessage().toString());
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.get().isFinishing());
        assertTrue(shadowOf(settings.get()).getResultIntent().getBooleanExtra("needToQuit", false));

        service.destroy();
        service = null;
        service = Robolectric.buildService(MusicService.class).create();
        assertTrue(MixSession.getInstance().recorder() instanceof DjMixDroidRecorder);
    }

    // G2: contact support opens the mail dialog; Send hands an e-mail to support to a mail app.
    @Test
    public void contactSupportSendsAMail() {
        SettingsFragment fragment = openSettings();

        click(fragment, "contact_support");
        Dialog mail = ShadowDialog.getLatestDialog();
        assertTrue(mail.isShowing());
        ((EditText) mail.findViewById(R.id.mailtext)).setText("The crossfader sticks");
        mail.findViewById(R.id.buttonSendMail).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(mail.isShowing());
        Intent chooser = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("The crossfader sticks"));
    }

    // G3: in landscape the tutorial entry closes the settings and asks the decks for the tutorial.
    @Test
    public void theTutorialEntryAsksTheDecksForTheTutorial() {
        RuntimeEnvironment.setQualifiers("+land");
        SettingsFragment fragment = openSettings();

        click(fragment, "tutorial");

        assertTrue(settings.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        assertTrue(shadowOf(settings.get()).getResultIntent().getBooleanExtra("displayTutorial", false));
    }

    // G4: the About entry opens the About screen, which names the app and its version.
    @Test
    public void theAboutEntryOpensAbout() {
        SettingsFragment fragment = openSettings();

        click(fragment, "about");

        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        ViewGroup content = about.findViewById(android.R.id.content);
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        assertTrue(shown.contains(app.getString(R.string.app_name)));
        assertTrue(shown.contains(BuildConfig.VERSION_NAME));
    }

    // Gate: while Advanced audio is unpaid, the audio mode offers only the purchase, buying stays
    // unpaid, the engine keeps the normal mode, and the invert split and full-app entries are gone.
    @Test
    public void advancedAudioStaysGatedWhileUnpaid() {
        SettingsFragment fragment = openSettings();

        View audioMode = rowOf(fragment, "audio_mix_mode");
        assertNull(audioMode.findViewWithTag(1));
        assertNull(audioMode.findViewWithTag(2));
        audioMode.findViewWithTag("AudioInApp").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(InAppBillingManager.isInAppPurchased("advanced_audio"));
        assertEquals(0.0, MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.MIX_MODE), 0.0);
        assertEquals(app.getString(R.string.advanced_audio_in_app_summary), fragment.findPreference("audio_mix_mode").getSummary().toString());
        assertNull(rowOf(fragment, "invert_split"));
        assertNull(fragment.findPreference("waveform"));
        assertNull(fragment.findPreference("ableton_link"));
    }

    // Once paid, the audio mode opens with a headset; Split reaches the engine and brings the
    // invert split entry back, and the normal mode takes it away again.
    @Test
    public void withAdvancedAudioAHeadsetOpensTheModesAndSplitOffersInvertSplit() {
        PaidAccount.own("advanced_audio");
        new InAppBillingManager(app);
        SettingsFragment fragment = openSettings();
        assertFalse(fragment.findPreference("audio_mix_mode").isEnabled());
        assertNull(rowOf(fragment, "invert_split"));

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.findPreference("audio_mix_mode").isEnabled());
        assertEquals(app.getString(R.string.advanced_audio_cable_summary), fragment.findPreference("audio_mix_mode").getSummary().toString());

        rowOf(fragment, "audio_mix_mode").findViewWithTag(1).performClick();
        assertEquals(1.0, MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.MIX_MODE), 0.0);
        assertNotNull(rowOf(fragment, "invert_split"));

        rowOf(fragment, "audio_mix_mode").findViewWithTag(0).performClick();
        assertEquals(0.0, MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.MIX_MODE), 0.0);
        assertNull(rowOf(fragment, "invert_split"));
    }
}
