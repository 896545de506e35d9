/*
 * Checks the launcher screen: building it starts the music service, which the test then creates
 * itself, and the screen asks for storage. The answer to that request decides the outcome. A
 * denial keeps the screen open with a message naming the app and a visible unlock button. A grant
 * hides the button, starts the deck screen and finishes the launcher. Both tests go through
 * startSplash, so the service exists before the permission answer is delivered.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The launcher: it starts the engine's service, asks for storage, then opens the deck screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The screen is set up first; the service it asked for is then read from the shadow's queue of
     * started services, and it must be the music service or the test fails here.
     */
    private SplashScreenActivity startSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent service = shadowOf(splash).getNextStartedService();
        assertEquals(MusicService.class.getName(), service.getComponent().getClassName());
        // The host creates the service that the screen started; its session's mode reaches the screen.
        Robolectric.buildService(MusicService.class, service).create();
        return splash;
    }

    @Test
    public void deniedStorageShowsTheMessageAndTheUnlockButton() {
        SplashScreenActivity splash = startSplash();
        // The request code of the screen's own request is echoed back below, so the screen treats
        // the answer as the reply to that request.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull(request);
        splash.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});

        TextView message = splash.findViewById(R.id.message_tv);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().contains(splash.getString(R.string.app_name)));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.unlock_permission_btn).getVisibility());
        assertTrue(!splash.isFinishing());
    }

    @Test
    public void grantedStorageOpensTheDeckScreen() throws Exception {
        SplashScreenActivity splash = startSplash();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The grant is also recorded in the shadow application, so any permission check the screen
        // makes after the callback sees storage granted, not only the result array.
        shadowOf(splash.getApplication()).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent next = null;
        // Polls up to 50 times with 100 ms pauses, about five seconds in all, idling the main
        // looper each time, since the deck screen may be started only by work queued after the
        // first idle.
        for (int tick = 0; tick < 50 && next == null; tick++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(100);
        }
        assertNotNull(next);
        assertEquals(CrossDJActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, splash.findViewById(R.id.unlock_permission_btn).getVisibility());
        assertTrue(splash.isFinishing());
    }
}
