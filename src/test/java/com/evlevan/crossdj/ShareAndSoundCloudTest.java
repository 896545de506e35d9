/*
 * Drives sharing a recorded mix under Robolectric, from the My mixes list through sign-in to
 * upload. addMix stores a recording file, its mix row, a DJ session and one played library track;
 * share follows the mix's Share button into a share screen, and signIn and redirect imitate the
 * browser round trip that ends in the publish form. Every activity opened through open or share is
 * collected in screens, so tearDown can take it down before it clears both remote sign-ins and
 * destroys the music service. Upload tests create their own UploadService and follow its
 * notifications, tagged by service name and mix path, and its toasts.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.fragments.concrete.MixCloudLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudLibraryFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudUploadLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudWelcomeFragment;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.services.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * C5-C8, D14: sharing a mix: the picked service's sign-in in the browser and back, publishing and
 * the upload's progress, its cancel, logging out; the library's SoundCloud section, signed out,
 * asks for the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndSoundCloudTest {

    private Application app;
    private ServiceController<MusicService> service;
    /**
     * Activities opened through open or share, kept so tearDown can run each one through pause,
     * stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before addMix writes the recording file and before the media store is read.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LibraryFiles.setUpMediaStore();
        // Created only, not started; tearDown destroys it after the screens are gone.
        service = Robolectric.buildService(MusicService.class).create();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // the sign-ins end with the test
        MixSession.getDjMixInstance().remoteMedia().setRemoteMediaLogout(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
        MixSession.getDjMixInstance().remoteMedia().setRemoteMediaLogout(DjMixRemoteMedia.RemoteServices.MIXCLOUD);
        service.destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // already laid out when it is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static void pick(ListView list, int position) {
        // The row view comes from the adapter rather than from the list's children, so a row that
        // is not laid out can still be clicked; the position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** A mix as a recording leaves it, file and row, with the DJ session that played Alpha. */
    private File addMix(String title) throws Exception {
        // The file goes in the recorder's own record directory, named after the title, for example
        // "Friday mix.ogg".
        File file = new File(MixSession.getDjMixInstance().recorder().getRecordDirectory(), title + ".ogg");
        byte[] bytes = new byte[40000];
        // The cast wraps, so the 40000 bytes count 0 to 255 over and over; the upload test
        // compares this content byte for byte with the uploaded copy.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        java.nio.file.Files.write(file.toPath(), bytes);
        ContentValues mix = new ContentValues();
        mix.put("title", title);
        mix.put("_data", file.getPath());
        mix.put("duration", 60000);
        // parseId reads the new row's id from the Uri that insert returns; the session below
        // points to the mix through it as record_id.
        long mixId = ContentUris.parseId(app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix));
        // One library track, Alpha by Ann, synced into the collection so that the session can
        // reference its row.
        LibraryFiles.writeWav(LibraryFiles.musicFolder(), "a.wav", "Alpha", "Ann", "First", "House", 1);
        LibraryFiles.fullSync(app);
        ContentValues session = new ContentValues();
        session.put("name", title);
        session.put("record_id", mixId);
        session.put("creation_time", System.currentTimeMillis());
        // The session id is needed to build the Uri of the session's track list below.
        long sessionId = ContentUris.parseId(app.getContentResolver().insert(CrossMediaStore.History.CONTENT_URI, session));
        ContentValues played = new ContentValues();
        // Finds Alpha's collection id; the assertion fails if the full sync did not insert it.
        try (Cursor alpha = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"_id"}, "title = ?", new String[]{"Alpha"}, null)) {
            assertTrue(alpha.moveToFirst());
            played.put("ref_id", alpha.getLong(0));
        }
        played.put("ref_table", "collection");
        // The start time of 1000 is what the uploaded details report as "@ 1000 ms".
        played.put("start_time", 1000L);
        played.put("end_time", -1L);
        // The entry is written under the session and tied to the collection table, which together
        // with ref_table and ref_id identifies the played track.
        app.getContentResolver().insert(CrossMediaStore.HistoryTracks.getContentUri(sessionId,
                CrossMediaStore.Collection.CONTENT_URI.toString()), played);
        return file;
    }

    /** My mixes' Share button on the mix, and the share screen that it opens. */
    private ActivityController<ShareActivity> share(String title) throws Exception {
        final MyMixesActivity myMixes = open(MyMixesActivity.class, new Intent(app, MyMixesActivity.class));
        final RecyclerView list = (RecyclerView) myMixes.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so the loop waits until the mix's title appears.
        LibraryFiles.idleUntil(() -> LibraryFiles.rowTexts(list, R.id.song_title_text_view).contains(title));
        // Clicks the Share button in the first row; each test adds only one mix, so that row is
        // the mix under test.
        list.getChildAt(0).findViewById(R.id.shareMixButton).performClick();
        // The click only records the started intent, so the share screen is built from it by hand
        // below.
        Intent shareIntent = shadowOf(myMixes).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), shareIntent.getComponent().getClassName());
        ActivityController<ShareActivity> screen = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup();
        screens.add(screen);
        return screen;
    }

    private static Fragment shown(ShareActivity share) {
        // The tests check the class of this fragment to tell which step of the share screen is
        // showing.
        return share.getSupportFragmentManager().findFragmentById(R.id.share_frame_layout);
    }

    /** Picks the service, presses its SIGN IN, and returns the browser's intent. */
    private Intent signIn(ShareActivity share, int service) {
        // a browser is installed
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Without a registered activity that has a VIEW filter for http, the login intent would
        // not resolve to the browser component that the final assertion expects.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        // Index 0 is the SoundCloud entry and index 1 the Mixcloud entry, as the publish calls
        // pair them.
        pick((ListView) share.findViewById(R.id.listUploadServices), service);
        // Lets the fragment transaction triggered by the pick commit before shown() reads the
        // frame.
        shadowOf(Looper.getMainLooper()).idle();
        shown(share).getView().findViewById(R.id.loginBtn).performClick();
        // Robolectric records the started intent instead of launching anything.
        Intent opened = shadowOf(share).getNextStartedActivity();
        assertEquals(browser, opened.getComponent());
        return opened;
    }

    /** The browser's redirect back to the app, which the manifest gives to the share screen. */
    private static void redirect(ActivityController<ShareActivity> screen, String uri) throws Exception {
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Confirms that the manifest routes the redirect Uri to ShareActivity before newIntent
        // hands it to the screen that is already running.
        assertEquals(ShareActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(back, 0).activityInfo.name);
        screen.newIntent(back);
        // The screen shows a dialog while it handles the redirect; waiting until it closes lets
        // the caller see the settled fragment.
        LibraryFiles.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // C5, C6, C7: Share on a mix shows the picked service's sign-in; SIGN IN opens the browser on the
    // login URL; its redirect without a code changes nothing, with one it signs in and shows the
    // user's name; logging out gives the sign-in back.
    @Test
    public void signingInFromTheShareScreenAndOut() throws Exception {
        addMix("Friday mix");
        ActivityController<ShareActivity> screen = share("Friday mix");
        ShareActivity share = screen.get();
        // Before any sign-in, picking SoundCloud shows its sign-in fragment.
        pick((ListView) share.findViewById(R.id.listUploadServices), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(share) instanceof SoundCloudUploadLoginFragment);

        // Signs in through the Mixcloud entry; the browser receives the login URL as the intent's
        // data.
        Uri login = signIn(share, 1).getData();
        // The base comes from the crossdj.remote.url system property, with a local fallback, so
        // the check follows whichever server the build configures.
        assertTrue(login.toString().startsWith(System.getProperty("crossdj.remote.url", "http://localhost") + "/Mixcloud/"));
        assertEquals("code", login.getQueryParameter("response_type"));
        // An authorization code request whose redirect comes back to the app's own oauth Uri.
        assertEquals("crossdj://oauth", login.getQueryParameter("redirect_uri"));
        assertTrue(shown(share) instanceof MixCloudLoginFragment);

        // A redirect that carries an error and no code must leave the sign-in fragment in place.
        redirect(screen, "crossdj://oauth?error=access_denied");
        assertTrue(shown(share) instanceof MixCloudLoginFragment);

        // UserName is percent-encoded, so the name shown must be the decoded value with a space in
        // it.
        redirect(screen, "crossdj://oauth?code=4f2a&UserName=Ann%20Lee");
        LibraryFiles.idleUntil(() -> shown(share) instanceof ShareFragment && shown(share).getView() != null
                && "Ann Lee".equals(((TextView) shown(share).getView().findViewById(R.id.loggedName)).getText().toString()));

        // Logging out asks for confirmation; the positive button of that dialog confirms it.
        shown(share).getView().findViewById(R.id.logoutBtn).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the same service again after logout must bring its sign-in fragment back,
        // visible.
        pick((ListView) share.findViewById(R.id.listUploadServices), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(share) instanceof MixCloudLoginFragment);
        assertTrue(shown(share).isVisible());
    }

    /** Signed in to the service, publishes the mix with a title and tags; returns the upload's key. */
    private String publish(String title, File mix, int service, String serviceName) throws Exception {
        ActivityController<ShareActivity> screen = share(title);
        signIn(screen.get(), service);
        // Any code signs in here; the user name given is what the form then shows.
        redirect(screen, "crossdj://oauth?code=77&UserName=Ann");
        LibraryFiles.idleUntil(() -> shown(screen.get()) instanceof ShareFragment && shown(screen.get()).getView() != null);
        View form = shown(screen.get()).getView();
        ((TextView) form.findViewById(R.id.mixTitle)).setText("Friday mix, live");
        ((TextView) form.findViewById(R.id.mixTags)).setText("house,live");
        // The screen finishes at once, so the upload continues outside it and is followed through
        // its notification.
        form.findViewById(R.id.confirmPublishButton).performClick();
        assertTrue(screen.get().isFinishing());
        // Notifications are tagged with the service name, a colon and the mix path, for example
        // "SoundCloud:" followed by the recording's path, with id 0.
        String key = serviceName + ":" + mix.getPath();
        LibraryFiles.idleUntil(() -> notification(key) != null);
        Notification progress = notification(key);
        // An ongoing notification with a progress extra means the upload is still running.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(progress.extras.containsKey(Notification.EXTRA_PROGRESS));
        return key;
    }

    private Notification notification(String key) {
        // Looks up the notification by tag and id 0, which is how publish's key is matched.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(key, 0);
    }

    private static File uploaded(String service, String name) {
        // Uploads land under the crossdj.uploads.dir property (default target/uploads), in one
        // folder per service name.
        return new File(new File(System.getProperty("crossdj.uploads.dir", "target/uploads"), service), name);
    }

    // C7, C8: publishing uploads the mix file with its details and track list; the upload service
    // shows the progress, then that it finished.
    @Test
    public void aPublishedMixIsUploadedWithItsDetails() throws Exception {
        // Created for this test alone and destroyed at its end.
        ServiceController<UploadService> uploads = Robolectric.buildService(UploadService.class).create();
        File mix = addMix("Saturday mix");
        // A copy left by an earlier run would let the byte comparison pass without any upload.
        uploaded("SoundCloud", mix.getName()).delete();

        String key = publish("Saturday mix", mix, 0, "SoundCloud");

        // The end toast is formatted with the mix path and the service name.
        LibraryFiles.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.upload_file_to_service_terminated,
                mix.getPath(), "SoundCloud")));
        assertEquals(app.getString(R.string.upload_finished),
                notification(key).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The uploaded copy must match the recording byte for byte.
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(mix.toPath()),
                java.nio.file.Files.readAllBytes(uploaded("SoundCloud", mix.getName()).toPath())));
        // The details go to a side file with ".txt" appended; the track line combines Alpha, Ann
        // and the 1000 ms start time that addMix recorded.
        String details = new String(java.nio.file.Files.readAllBytes(uploaded("SoundCloud", mix.getName() + ".txt").toPath()));
        assertTrue(details, details.contains("title: Friday mix, live\n") && details.contains("tags: house,live\n")
                && details.contains("privacy: public\n") && details.contains("track: Alpha - Ann @ 1000 ms\n"));
        uploads.destroy();
    }

    // C8: the Cancel action of the upload's notification stops the upload, which ends as cancelled.
    @Test
    public void anUploadCancelledFromItsNotificationEndsCancelled() throws Exception {
        ServiceController<UploadService> uploads = Robolectric.buildService(UploadService.class).create();
        File mix = addMix("Sunday mix");
        uploaded("Mixcloud", mix.getName()).delete();
        String key = publish("Sunday mix", mix, 1, "Mixcloud");

        // The notification's first action is Cancel.
        Notification.Action cancel = notification(key).actions[0];
        assertEquals(app.getString(R.string.cancel_upload), cancel.title.toString());
        // Delivers the intent saved in the action's PendingIntent straight to the service as a
        // start command, the way a tap on the action would.
        uploads.withIntent(shadowOf(cancel.actionIntent).getSavedIntent()).startCommand(0, 2);

        LibraryFiles.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.upload_file_to_service_cancelled,
                mix.getPath(), "Mixcloud")));
        assertEquals(app.getString(R.string.upload_canceled),
                notification(key).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A cancelled upload must leave no copy behind.
        assertFalse(uploaded("Mixcloud", mix.getName()).exists());
        uploads.destroy();
    }

    // C8: with two uploads running, the Cancel action of the first one's notification stops that
    // one, and the other one finishes.
    @Test
    public void cancellingOneOfTwoUploadsStopsThatOne() throws Exception {
        ServiceController<UploadService> uploads = Robolectric.buildService(UploadService.class).create();
        File mix = addMix("Monday mix");
        String first = publish("Monday mix", mix, 0, "SoundCloud");
        // The same mix goes to both services, so the two keys differ only in the service prefix.
        String second = publish("Monday mix", mix, 1, "Mixcloud");

        // Cancels only the SoundCloud upload, through its own notification's action.
        uploads.withIntent(shadowOf(notification(first).actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);

        // A notification that is no longer ongoing means its upload has ended, whether cancelled
        // or finished.
        LibraryFiles.idleUntil(() -> (notification(first).flags & Notification.FLAG_ONGOING_EVENT) == 0
                && (notification(second).flags & Notification.FLAG_ONGOING_EVENT) == 0);
        assertEquals(app.getString(R.string.upload_canceled),
                notification(first).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.upload_finished),
                notification(second).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        uploads.destroy();
    }

    // D14: the library's SoundCloud section, explored while signed out, finds nothing and asks for
    // the sign-in.
    @Test
    public void theSoundCloudSectionAsksForTheSignIn() throws Exception {
        final CollectionActivity library = open(CollectionActivity.class, new Intent(app, CollectionActivity.class));
        // The drawer's section list is found by searching the view tree rather than by id.
        ListView sections = firstListView(library.findViewById(R.id.navigation_drawer));
        // Position 2 is the SoundCloud section, which opens on its welcome fragment.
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
        // While signed out, the empty view shows the log-in text and is clickable.
        assertEquals(app.getString(R.string.log_in), empty.getText().toString());
        assertTrue(empty.hasOnClickListeners());
    }

    // The camera's empty result on the share screen, after it was recreated (no output Uri
    // prepared then), says the picture cannot be loaded and the screen stays.
    @Test
    public void anEmptyCameraResultOnTheShareScreen() throws Exception {
        addMix("Friday mix");
        ActivityController<ShareActivity> screen = share("Friday mix");
        signIn(screen.get(), 0);
        redirect(screen, "crossdj://oauth?code=77&UserName=Ann");
        LibraryFiles.idleUntil(() -> shown(screen.get()) instanceof ShareFragment && shown(screen.get()).getView() != null);

        // Calls the fragment's result handler directly with an intent that carries no data, as a
        // camera result would arrive after the screen was recreated.
        shown(screen.get()).onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.cannot_load_picture), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.get().isFinishing());
    }

    /**
     * Depth-first search that returns the first ListView in tree order, or null if the tree has
     * none.
     */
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
