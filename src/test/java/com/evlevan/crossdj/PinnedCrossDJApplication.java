package com.evlevan.crossdj;

import android.app.Application;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as the tests run it (robolectric.properties). Android never finalizes the live
 * Application, but Robolectric makes one per test and lets the earlier ones go, and
 * CrossDJApplication.finalize would then destroy the mix session of the test that runs. Each one
 * is kept here. As in a new process, the history's session manager starts anew with each one
 * (the earlier one, still told of the engine's mode changes, would log each track a second time
 * through the earlier test's context). Everything else is
 * CrossDJApplication's own.
 */
public class PinnedCrossDJApplication extends CrossDJApplication {

    private static final List<Application> CREATED = new ArrayList<>();

    @Override
    public void onCreate() {
        CREATED.add(this);
        try {
            Field instance = SessionManager.class.getDeclaredField("sSessionManagerInstance");
            instance.setAccessible(true);
            if (instance.get(null) != null) MixSession.unRegisterModeListener((SessionManager) instance.get(null));
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
