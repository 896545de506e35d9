/*
 * Drives MixSession's static lifecycle through TestInitializer, with MANUAL as the only allowed
 * mode, and reads back the mode it settles on and the ordinal it writes to the default shared
 * preferences under "mixsession_mode". Each test creates the session. tearDown destroys it unless
 * the mode is already NOTSET, so no session carries over into the next test. The native library is
 * loaded once for the class, before any session is created.
 */
package com.evlevan.common.djmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How MixSession picks, keeps and persists its mode, and tells its listeners. */
@RunWith(RobolectricTestRunner.class)
public class MixSessionTest {

    @BeforeClass
    public static void loadEngine() {
        // As MusicService does when its class loads.
        System.loadLibrary("engineInitializer");
    }

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @After
    public void tearDown() {
        // Once destroy has run, the mode reads NOTSET, as the listener test asserts, so this skips
        // a second destroy after that test.
        if (MixSession.getCurrentMode() != MixSession.Mode.NOTSET)
            MixSession.destroy();
    }

    private void create() {
        // MANUAL is the only mode allowed here, which is why the other modes below are refused or
        // replaced.
        TestInitializer.createSession(context, MixSession.Mode.MANUAL);
    }

    @Test
    public void aSavedModeThatIsNotAllowedFallsBackToTheFirstAllowedOneAndIsSaved() {
        // Saves NORMAL before create, so the session starts from a saved mode outside the allowed
        // set; commit writes at once, before create reads it.
        prefs.edit().putInt("mixsession_mode", MixSession.Mode.NORMAL.ordinal()).commit();
        create();
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
        assertSame(DjMixSession.instance, MixSession.getInstance());
        // The fallback is written back: the stored ordinal is now MANUAL's, not NORMAL's.
        assertEquals(MixSession.Mode.MANUAL.ordinal(), prefs.getInt("mixsession_mode", -1));
    }

    @Test
    public void aModeThatIsNotAllowedIsRefused() {
        create();
        assertFalse(MixSession.setCurrentMode(MixSession.Mode.AUTOMIX, context));
        // Asking for the mode that is already current also returns false, so false does not by
        // itself mean the mode is disallowed.
        assertFalse(MixSession.setCurrentMode(MixSession.Mode.MANUAL, context));
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
    }

    @Test
    public void listenersHearTheModeAndDestroyLeavesNoSessionButKeepsTheSavedMode() {
        create();
        final List<String> events = new ArrayList<>();
        MixSession.ModeListener listener = new MixSession.ModeListener() {
            @Override
            public void modeHasChanged() {
                events.add("has changed");
            }

            @Override
            public void modeWillChange() {
                events.add("will change");
            }
        };
        MixSession.registerModeListener(listener);
        MixSession.destroy();
        MixSession.unRegisterModeListener(listener);

        // During destroy each callback fires once, and modeHasChanged is recorded before
        // modeWillChange.
        assertEquals(2, events.size());
        assertEquals("has changed", events.get(0));
        assertEquals("will change", events.get(1));
        assertEquals(MixSession.Mode.NOTSET, MixSession.getCurrentMode());
        assertNull(MixSession.getInstance());
        assertNull(DjMixSession.instance);
        // The saved ordinal survives destroy, even though the current mode is NOTSET.
        assertEquals(MixSession.Mode.MANUAL.ordinal(), prefs.getInt("mixsession_mode", -1));
    }
}
