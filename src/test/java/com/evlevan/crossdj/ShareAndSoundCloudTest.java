package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.fragments.concrete.MixCloudLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudLibraryFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudUploadLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudWelcomeFragment;
import com.evlevan.crossdj.services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * C5, C6, D14: the remote services, which no account is signed in to: sharing a mix shows the
 * picked service's sign-in screen, and the library's SoundCloud section asks for the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndSoundCloudTest {

    private Application app;
    private ServiceController<MusicService> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LibraryFiles.setUpMediaStore();
        service = Robolectric.buildService(MusicService.class).create();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        service.destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // C5, C6: Share on a mix opens the share screen; each service picked shows its sign-in screen.
    @Test
    public void sharingAMixAsksToSignInToThePickedService() throws Exception {
        // the mix's file exists: the music sync drops mixes whose file is gone
        java.io.File file = new java.io.File(app.getExternalFilesDir(null), "Friday mix.ogg");
        new java.io.FileOutputStream(file).close();
        ContentValues mix = new ContentValues();
        mix.put("title", "Friday mix");
        mix.put("_data", file.getPath());
        mix.put("duration", 60000);
        app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix);
        final MyMixesActivity myMixes = open(MyMixesActivity.class, new Intent(app, MyMixesActivity.class));
        LibraryFiles.idleUntil(() -> LibraryFiles.rowTexts((android.support.v7.widget.RecyclerView)
                myMixes.findViewById(R.id.recycler_view), R.id.song_title_text_view).contains("Friday mix"));
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) myMixes.findViewById(R.id.recycler_view);
        list.getChildAt(0).findViewById(R.id.shareMixButton).performClick();
        Intent shareIntent = shadowOf(myMixes).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), shareIntent.getComponent().getClassName());

        ShareActivity share = open(ShareActivity.class, shareIntent);
        ListView services = (ListView) share.findViewById(R.id.listUploadServices);

        pick(services, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment shown = share.getSupportFragmentManager().findFragmentById(R.id.share_frame_layout);
        assertTrue(shown instanceof SoundCloudUploadLoginFragment);
        View login = shown.getView().findViewById(R.id.loginBtn);
        assertEquals(View.VISIBLE, login.getVisibility());
        // The engine answers that the sign-in did not happen: the sign-in screen stays.
        login.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(share.getSupportFragmentManager().findFragmentById(R.id.share_frame_layout) instanceof SoundCloudUploadLoginFragment);

        pick(services, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shown = share.getSupportFragmentManager().findFragmentById(R.id.share_frame_layout);
        assertTrue(shown instanceof MixCloudLoginFragment);
        assertTrue(shown.isVisible());
    }

    // D14: the library's SoundCloud section, explored while signed out, finds nothing and asks for
    // the sign-in.
    @Test
    public void theSoundCloudSectionAsksForTheSignIn() throws Exception {
        final CollectionActivity library = open(CollectionActivity.class, new Intent(app, CollectionActivity.class));
        ListView sections = firstListView(library.findViewById(R.id.navigation_drawer));
        pick(sections, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment welcome = library.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(welcome instanceof SoundCloudWelcomeFragment);

        welcome.getView().findViewById(R.id.soundcloudWelcomeExploreBtn).performClick();
        LibraryFiles.idleUntil(() -> {
            Fragment shown = library.getSupportFragmentManager().findFragmentById(R.id.container);
            if (!(shown instanceof SoundCloudLibraryFragment) || shown.getView() == null) return false;
            View empty = shown.getView().findViewById(android.R.id.empty);
            return empty.getVisibility() == View.VISIBLE;
        });
        Fragment soundCloud = library.getSupportFragmentManager().findFragmentById(R.id.container);
        TextView empty = (TextView) soundCloud.getView().findViewById(android.R.id.empty);
        assertEquals(app.getString(R.string.log_in), empty.getText().toString());
        assertTrue(empty.hasOnClickListeners());
    }

    private static ListView firstListView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = firstListView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
