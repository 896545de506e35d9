/*
 * Drives the library screen through Robolectric over three generated WAV tracks: Alpha by Zed and
 * Beta by Bob on album First in genre House, and Gamma by Gil on album Second in genre Disco. The
 * music service is created before any screen opens. Helpers open the screen with the extras a deck
 * passes, read row texts from the RecyclerView of the pager's current page, and search view trees
 * for widgets. Tests click rows, row menus, drawer items and sort choices, then poll with
 * LibraryFiles.idleUntil until the list, the deck or the mix session shows the expected state.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Looper;
import android.widget.ListView;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.fragments.concrete.HistoryFragment;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import billing.PaidAccount;

/**
 * D1-D3: the library as a deck opens it, its sections, the songs with search and sort, and a
 * picked song (or the closed library) going back to the deck with the place it was left at, and an
 * album queued for automix from its row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    private Application app;
    private ServiceController<MusicService> service;
    private ActivityController<CollectionActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The media store is prepared and the service created before the tracks are written and
        // synced, in this order.
        LibraryFiles.setUpMediaStore();
        service = Robolectric.buildService(MusicService.class).create();
        File music = LibraryFiles.musicFolder();
        // The last argument orders the songs Gamma, Beta, Alpha when the sort test picks duration,
        // so it is their length.
        LibraryFiles.writeWav(music, "a.wav", "Alpha", "Zed", "First", "House", 3);
        LibraryFiles.writeWav(music, "b.wav", "Beta", "Bob", "First", "House", 2);
        LibraryFiles.writeWav(music, "c.wav", "Gamma", "Gil", "Second", "Disco", 1);
        LibraryFiles.fullSync(app);
    }

    @After
    public void tearDown() {
        // An automix started by a test lives on the application object, so it is stopped before
        // the service is destroyed.
        if (((CrossDJApplication) app).automixEngine.isAutomixStarted())
            ((CrossDJApplication) app).automixEngine.stopAutoMix();
        // The check skips a screen that the test already destroyed itself.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        service.destroy();
        // Clears what the automix tests owned and builds a billing manager again, the same step
        // those tests take after owning automix.
        PaidAccount.clear();
        new InAppBillingManager(app);
    }

    /** Opens the library as PlayerFragment.displayCollection does for the deck of that index. */
    private CollectionActivity open(int deck, Intent lastResult) {
        Intent intent = new Intent(app, CollectionActivity.class);
        intent.putExtra("PlayerIdx", deck);
        // With no earlier result the screen opens on the local library with no saved state.
        // Otherwise the saved state, the drawer item and the section class come from the intent
        // that the last visit returned, as in the reopen test.
        intent.putExtra("fragmentState", lastResult == null ? null : (Parcelable) lastResult.getParcelableExtra("fragmentState"));
        intent.putExtra("drawerItem", lastResult == null ? R.id.nav_localLibrary : lastResult.getIntExtra("drawerItem", 0));
        intent.putExtra("fragmentClassName", lastResult == null ? null : lastResult.getStringExtra("fragmentClassName"));
        controller = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        return controller.get();
    }

    private static RecyclerView songsList(CollectionActivity activity) {
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) LibraryFiles.section(activity);
        // The current page's fragment has no view until the pager has created it, and then the
        // helper returns null instead of a list.
        View page = pager.getPagerAdapter().getItem(pager.getViewPager().getCurrentItem()).getView();
        return page == null ? null : (RecyclerView) page.findViewById(R.id.recycler_view);
    }

    private static List<String> songs(CollectionActivity activity) {
        return LibraryFiles.rowTexts(songsList(activity), R.id.song_title_text_view);
    }

    /** The names that the current page lists (albums, artists, genres), sorted. */
    private static List<String> items(CollectionActivity activity) {
        List<String> items = LibraryFiles.rowTexts(songsList(activity), R.id.title_text_view);
        // Sorting makes the comparison independent of the order in which the page shows its rows.
        java.util.Collections.sort(items);
        return items;
    }

    private static void showPage(CollectionActivity activity, int page) {
        ((LocalLibraryPagerFragment) LibraryFiles.section(activity)).getViewPager().setCurrentItem(page);
        // Idling the main looper lets the pager switch pages and lets the page's fragment build
        // its view before the caller reads rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view of the given type, the root itself included,
     * or null when none matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aDeckOpensTheSongsAndGetsThePickedOneBack() throws Exception {
        CollectionActivity activity = open(1, null);
        // Rows appear only once the page has loaded, hence the polling, and they are listed by
        // title.
        LibraryFiles.idleUntil(() -> songs(activity).size() == 3);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), songs(activity));

        LibraryFiles.clickRow(songsList(activity), R.id.song_title_text_view, "Beta");

        // Picking a row closes the screen with RESULT_OK and puts b.wav's media info under
        // mediaInfoKey. It also returns the section class and drawer item that the deck passes
        // back on its next visit.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        MediaInfo picked = result.getParcelableExtra("mediaInfoKey");
        assertEquals("Beta", picked.title);
        assertEquals(new File(LibraryFiles.musicFolder(), "b.wav").getPath(), picked.filePath);
        assertEquals(LocalLibraryPagerFragment.class.getName(), result.getStringExtra("fragmentClassName"));
        assertEquals(R.id.nav_localLibrary, result.getIntExtra("drawerItem", 0));
    }

    @Test
    public void theDeckThatOpensTheLibraryLoadsThePickedSongAndShowsItsTitle() throws Exception {
        // With storage permissions granted and in landscape, the deck screen holds its player
        // fragments, and the one for deck 1 is found by tag player1.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<CrossDJActivity> deckScreen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CrossDJActivity deck = deckScreen.get();
        PlayerFragment player = (PlayerFragment) deck.getSupportFragmentManager().findFragmentByTag("player1");

        player.getView().findViewById(R.id.collectionBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(deck).getNextStartedActivityForResult();
        // Only the low 16 bits are compared because support fragments encode their own index in
        // the upper bits of the request code.
        assertEquals(1, request.requestCode & 0xffff);
        controller = Robolectric.buildActivity(CollectionActivity.class, request.intent).setup();
        CollectionActivity library = controller.get();
        LibraryFiles.idleUntil(() -> songs(library).size() == 3);
        LibraryFiles.clickRow(songsList(library), R.id.song_title_text_view, "Gamma");
        // The library's result goes back to the deck through receiveResult, which runs the deck's
        // result handling for that request.
        shadowOf(deck).receiveResult(request.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());

        TextView title = player.getView().findViewById(R.id.songTitle);
        // The deck's title follows the loaded track, so the wait ends once Gamma is shown.
        LibraryFiles.idleUntil(() -> "Gamma".contentEquals(title.getText()));
        // The next visit starts where this one ended.
        player.getView().findViewById(R.id.collectionBtn).performClick();
        Intent again = shadowOf(deck).getNextStartedActivityForResult().intent;
        assertEquals(LocalLibraryPagerFragment.class.getName(), again.getStringExtra("fragmentClassName"));
        assertNotNull(again.getParcelableExtra("fragmentState"));
        // The first library screen is destroyed before the second is built, so only one is live,
        // and tearDown cleans up the second.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(CollectionActivity.class, again).setup();
        CollectionActivity second = controller.get();
        LibraryFiles.idleUntil(() -> songs(second).size() == 3);
        LibraryFiles.clickRow(songsList(second), R.id.song_title_text_view, "Alpha");
        shadowOf(deck).receiveResult(again, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        LibraryFiles.idleUntil(() -> "Alpha".contentEquals(title.getText()));
        // F1: the DJ session logs the deck's tracks, the one that replaced the first too
        LibraryFiles.idleUntil(() -> loggedTitles().equals(Arrays.asList("Gamma", "Alpha")));
        // the engine's load callbacks, which come from the loading thread, land while the deck's
        // views still stand
        LibraryFiles.idleUntil(() -> MixSession.getInstance().player().getPlayerState(1) == IMixPlayer.PlayerState.PAUSE);
        // The sleep and idle give the callbacks still left on the loading thread time to post and
        // run before the deck screen is destroyed.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        deckScreen.pause().stop().destroy();
    }

    // D5: "Start automixing" on a genre plays its first song on a free deck, loads the next one on
    // the other deck and fades the crossfader over to it.
    @Test
    public void startAutomixingAGenreMixesItsSongs() throws Exception {
        // Owning automix and building a billing manager again makes the automix items of the row
        // menu usable in this test.
        PaidAccount.own("automix");
        new InAppBillingManager(app);
        CollectionActivity activity = open(0, null);
        // Page 4 of the pager lists genres, as its rows Disco and House show.
        showPage(activity, 4);
        LibraryFiles.idleUntil(() -> items(activity).equals(Arrays.asList("Disco", "House")));
        // "Add to automix queue", "Start automixing"
        pickFromRowMenu(songsList(activity), "House", 1);

        // House holds Alpha and Beta, so Alpha plays on deck 0 and Beta loads on deck 1. The
        // second wait passes once deck 1 plays and the crossfader has reached 1.0, its end toward
        // deck 1.
        LibraryFiles.idleUntil(() -> "Alpha".equals(title(0)) && player().isPlaying(0) && "Beta".equals(title(1)));
        LibraryFiles.idleUntil(() -> player().isPlaying(1)
                && MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER) == 1.0);
    }

    /** Opens the menu of the row titled title and picks its item at position. */
    private void pickFromRowMenu(RecyclerView list, String title, int position) {
        // The row's menu button opens a popup window, and the idle lets it show before its
        // ListView is found.
        LibraryFiles.row(list, R.id.title_text_view, title).findViewById(R.id.item_menu_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // performItemClick takes the position as both position and id and passes no clicked view.
        find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class).performItemClick(null, position, position);
    }

    private static IMixPlayer player() {
        return MixSession.getInstance().player();
    }

    private static String title(int deck) {
        MediaInfo media = MixSession.getInstance().mediaLoader().getMedia(deck);
        // Null when no media is loaded on that deck.
        return media == null ? null : media.title;
    }

    /** The titles that the latest DJ session holds, in their order. */
    private List<String> loggedTitles() {
        List<String> titles = new java.util.ArrayList<>();
        // Sessions are read newest first by _id, so the first row is the latest one, and no
        // session gives an empty list.
        try (android.database.Cursor sessions = app.getContentResolver().query(CrossMediaStore.History.CONTENT_URI,
                new String[]{"_id"}, null, null, "_id DESC")) {
            if (!sessions.moveToFirst()) return titles;
            try (android.database.Cursor tracks = app.getContentResolver().query(
                    CrossMediaStore.HistoryTracks.getContentUri(sessions.getLong(0)), new String[]{"title"}, null, null, "track_number")) {
                while (tracks.moveToNext()) titles.add(tracks.getString(tracks.getColumnIndex("title")));
            }
        }
        return titles;
    }

    @Test
    public void searchNarrowsAndSortOrdersTheSongs() throws Exception {
        CollectionActivity activity = open(0, null);
        LibraryFiles.idleUntil(() -> songs(activity).size() == 3);

        // The sort button of the action bar, then "duration" in its popup.
        activity.findViewById(R.id.sort_item).performClick();
        ListView sortChoice = ShadowDialog.getLatestDialog().findViewById(R.id.sortChoice);
        // Item 4 of the sort choice is duration. The lengths 1, 2 and 3 of Gamma, Beta and Alpha
        // give the first order, and a second click on the same item reverses it.
        sortChoice.performItemClick(null, 4, 4);
        LibraryFiles.idleUntil(() -> songs(activity).equals(Arrays.asList("Gamma", "Beta", "Alpha")));
        // The same column again turns the order round.
        sortChoice.performItemClick(null, 4, 4);
        LibraryFiles.idleUntil(() -> songs(activity).equals(Arrays.asList("Alpha", "Beta", "Gamma")));
        // The latest dialog is still the sort popup, and dismissing it frees the action bar for
        // the search.
        Dialog sortPopup = ShadowDialog.getLatestDialog();
        sortPopup.dismiss();

        // The search field matches titles, artists and albums.
        Toolbar actionBar = find(activity.getWindow().getDecorView(), Toolbar.class);
        // Expanding the search item creates its SearchView, so it is looked for only afterwards.
        actionBar.getMenu().findItem(R.id.action_search).expandActionView();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        assertNotNull(search);
        // amm matches only the title Gamma, zed only Alpha's artist, and an empty query brings
        // back all three songs.
        search.setQuery("amm", true);
        LibraryFiles.idleUntil(() -> songs(activity).equals(Arrays.asList("Gamma")));
        search.setQuery("zed", true);
        LibraryFiles.idleUntil(() -> songs(activity).equals(Arrays.asList("Alpha")));
        search.setQuery("", true);
        LibraryFiles.idleUntil(() -> songs(activity).size() == 3);
    }

    @Test
    public void albumsArtistsAndGenresOpenTheirOwnSongs() throws Exception {
        CollectionActivity activity = open(0, null);
        // Page 2 lists albums, page 3 artists and page 4 genres.
        showPage(activity, 2);
        LibraryFiles.idleUntil(() -> items(activity).equals(Arrays.asList("First", "Second")));
        // Album First holds Alpha and Beta, so opening it swaps the album rows for those two
        // songs.
        LibraryFiles.clickRow(songsList(activity), R.id.title_text_view, "First");
        LibraryFiles.idleUntil(() -> songs(activity).equals(Arrays.asList("Alpha", "Beta")));
        // Back goes up to the albums, not out of the library.
        activity.onBackPressed();
        LibraryFiles.idleUntil(() -> items(activity).equals(Arrays.asList("First", "Second")));
        assertTrue(!activity.isFinishing());

        showPage(activity, 3);
        LibraryFiles.idleUntil(() -> items(activity).equals(Arrays.asList("Bob", "Gil", "Zed")));
        // An artist opens a list of albums rather than songs, and Gil has only album Second.
        LibraryFiles.clickRow(songsList(activity), R.id.title_text_view, "Gil");
        LibraryFiles.idleUntil(() -> items(activity).equals(Arrays.asList("Second")));

        showPage(activity, 4);
        LibraryFiles.idleUntil(() -> items(activity).equals(Arrays.asList("Disco", "House")));
        // Genre House opens its songs, Alpha and Beta.
        LibraryFiles.clickRow(songsList(activity), R.id.title_text_view, "House");
        LibraryFiles.idleUntil(() -> songs(activity).equals(Arrays.asList("Alpha", "Beta")));
    }

    @Test
    public void theDrawerSwitchesSectionsAndTheLibraryReopensWhereItWasClosed() throws Exception {
        CollectionActivity first = open(0, null);
        ListView drawer = find(first.findViewById(R.id.navigation_drawer), ListView.class);
        // Local library, Folder explorer, SoundCloud, History, My mixes, Close library.
        assertEquals(6, drawer.getCount());
        drawer.performItemClick(null, 3, 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(LibraryFiles.section(first) instanceof HistoryFragment);
        // A turned screen keeps the section.
        CollectionActivity activity = controller.recreate().get();
        assertTrue(LibraryFiles.section(activity) instanceof HistoryFragment);

        // Back from a top section closes the screen with RESULT_CANCELED but still returns the
        // drawer item, which open then hands to the next visit.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent closed = shadowOf(activity).getResultIntent();
        assertEquals(R.id.nav_history, closed.getIntExtra("drawerItem", 0));
        controller.pause().stop().destroy();

        CollectionActivity reopened = open(0, closed);
        assertTrue(LibraryFiles.section(reopened) instanceof HistoryFragment);

        // "Close library" closes it without a track.
        ListView reopenedDrawer = find(reopened.findViewById(R.id.navigation_drawer), ListView.class);
        // Close library ends the screen with RESULT_CANCELED and no media info, so the deck loads
        // nothing.
        reopenedDrawer.performItemClick(null, 5, 5);
        assertTrue(reopened.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reopened).getResultCode());
        assertEquals(null, shadowOf(reopened).getResultIntent().getParcelableExtra("mediaInfoKey"));
    }

    @Test
    public void anAlbumsRowMenuAddsItsTracksToTheAutomixQueue() throws Exception {
        PaidAccount.own("automix");
        new InAppBillingManager(app);
        CollectionActivity activity = open(0, null);
        showPage(activity, 2);
        // The albums page must show its rows before the row menu can be opened.
        LibraryFiles.idleUntil(() -> items(activity).equals(Arrays.asList("First", "Second")));
        // "Add to automix queue"
        pickFromRowMenu(songsList(activity), "First", 0);
        List<String> queue = new java.util.ArrayList<>();
        // With no sort order the rows come back as the provider returns them, here album First's
        // Alpha then Beta.
        try (Cursor c = app.getContentResolver().query(CrossMediaStore.AutomixQueue.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) queue.add(c.getString(c.getColumnIndex("title")));
        }
        assertEquals(Arrays.asList("Alpha", "Beta"), queue);
    }
}
