/*
 * Drives the local library screen against the media store. Setup writes three WAV songs: Alpha and
 * Beta on album First, Gamma on album Second. A full sync follows. Pager page 0 lists playlists
 * and page 1 lists songs. Helpers find rows among the list's attached children, pick popup and
 * dialog items by position, and read a playlist's members in play order. Every activity the tests
 * start goes into screens, and tearDown destroys those not already destroyed before it destroys
 * the service.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * D4, D9-D12: playlists (the device's media store) made in the library, filled from the songs and
 * from their own "add" screen, reordered and trimmed in their editor.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private Application app;
    private ServiceController<MusicService> service;
    /**
     * Every controller built through start, so tearDown can close the screens in the order they
     * were opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * The order matters: permissions are granted before the service is created, the media store is
     * prepared before the files are written, and the full sync runs last so the library holds all
     * three songs. writeWav takes the file name, title, artist, album, genre and a length.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LibraryFiles.setUpMediaStore();
        service = Robolectric.buildService(MusicService.class).create();
        LibraryFiles.writeWav(LibraryFiles.musicFolder(), "a.wav", "Alpha", "Ann", "First", "House", 3);
        LibraryFiles.writeWav(LibraryFiles.musicFolder(), "b.wav", "Beta", "Bob", "First", "House", 2);
        LibraryFiles.writeWav(LibraryFiles.musicFolder(), "c.wav", "Gamma", "Gil", "Second", "Disco", 1);
        LibraryFiles.fullSync(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Only screens not yet destroyed are torn down; the add and edit screens finish
            // themselves during the tests.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        service.destroy();
    }

    /**
     * Records the controller in screens so tearDown can destroy the activity.
     */
    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * The extras select player index 0 and the local library drawer item for the collection
     * screen.
     */
    private CollectionActivity openLibrary() {
        Intent intent = new Intent(app, CollectionActivity.class);
        intent.putExtra("PlayerIdx", 0);
        intent.putExtra("drawerItem", R.id.nav_localLibrary);
        return start(CollectionActivity.class, intent);
    }

    /**
     * Returns the fragment the pager adapter gives for the pager's current item, so it follows
     * showPage.
     */
    private static Fragment page(CollectionActivity activity) {
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return pager.getPagerAdapter().getItem(pager.getViewPager().getCurrentItem());
    }

    /**
     * Returns null rather than throwing while the fragment has no view yet, which the polling
     * lambdas below can hit.
     */
    private static RecyclerView list(Fragment fragment) {
        View view = fragment.getView();
        return view == null ? null : (RecyclerView) view.findViewById(R.id.recycler_view);
    }

    private static List<String> texts(Fragment fragment, int id) {
        return LibraryFiles.rowTexts(list(fragment), id);
    }

    /**
     * Idling after the switch lets the newly selected page create and show its fragment.
     */
    private static void showPage(CollectionActivity activity, int index) {
        ((LocalLibraryPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container))
                .getViewPager().setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search: root itself if it matches, else the first match in child order, or
     * null when none is found.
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

    /**
     * Only the RecyclerView's attached children are searched, so the row must be laid out. No
     * match throws an AssertionError naming the text.
     */
    private static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Opens the menu of a song's row and picks the item at that place. */
    private void rowMenu(Fragment fragment, String title, int item) {
        // The row's menu button opens a popup window. Idling lets it show before the latest popup
        // is fetched and its ListView is clicked at position item.
        row(list(fragment), R.id.song_title_text_view, title).findViewById(R.id.item_menu_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        find(popup.getContentView(), ListView.class).performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void createPlaylistWithTheButton(CollectionActivity activity, String name) {
        // Works only while the playlists page is current, since the create button is looked up in
        // the current page's view.
        page(activity).getView().findViewById(R.id.create_playlist_btn).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The name goes into the first EditText found in the dialog's window, and the positive
        // button then confirms it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no playlist has that name, and an empty list when it exists without
     * members. Members are ordered by play_order, so the list shows the stored sequence.
     */
    private List<String> playlist(String name) {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "name = ?", new String[]{name}, null)) {
            if (!cursor.moveToFirst()) return null;
            try (Cursor members = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                    cursor.getLong(0)), new String[]{"title"}, null, null, "play_order")) {
                while (members.moveToNext()) titles.add(members.getString(0));
            }
        }
        return titles;
    }

    /**
     * Sorts in place and returns the same list. It is used where the test does not rely on the
     * display or store order.
     */
    private static List<String> sorted(List<String> texts) {
        Collections.sort(texts);
        return texts;
    }

    @Test
    public void playlistsAreCreatedFilledFromTheSongsAndListTheirSongs() throws Exception {
        CollectionActivity activity = openLibrary();
        showPage(activity, 0);
        createPlaylistWithTheButton(activity, "Warmup");
        // Polls until page 0 shows Warmup as its only playlist.
        LibraryFiles.idleUntil(() -> texts(page(activity), R.id.title_text_view).equals(Arrays.asList("Warmup")));
        // A name that is taken is refused.
        createPlaylistWithTheButton(activity, "Warmup");
        // The duplicate name must produce the "already exists" toast.
        assertEquals(activity.getString(R.string.this_playlist_already_exists), ShadowToast.getTextOfLatestToast());

        showPage(activity, 1);
        // Waits until all three synced songs are listed.
        LibraryFiles.idleUntil(() -> texts(page(activity), R.id.song_title_text_view).size() == 3);
        // "Add to playlist": an existing playlist, then a new one made from the same menu.
        rowMenu(page(activity), "Beta", 0);
        // Position 0 of this dialog opens the new-playlist dialog, as the next step shows.
        // Position 1 is therefore the existing Warmup, which the assertion on Warmup confirms.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        rowMenu(page(activity), "Alpha", 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // The dialog opened by position 0 takes the name of the playlist to create.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.playlistNameField)).setText("Night");
        name.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        assertEquals(Arrays.asList("Beta"), playlist("Warmup"));
        assertEquals(Arrays.asList("Alpha"), playlist("Night"));

        showPage(activity, 0);
        // Sorted, because the order of the two playlists on the page is not relied on.
        LibraryFiles.idleUntil(() -> sorted(texts(page(activity), R.id.title_text_view)).equals(Arrays.asList("Night", "Warmup")));
        // Clicking a playlist makes the same page show its songs.
        LibraryFiles.clickRow(list(page(activity)), R.id.title_text_view, "Warmup");
        LibraryFiles.idleUntil(() -> texts(page(activity), R.id.song_title_text_view).equals(Arrays.asList("Beta")));
        // Removing the entry from the playlist.
        rowMenu(page(activity), "Beta", 0);
        LibraryFiles.idleUntil(() -> texts(page(activity), R.id.song_title_text_view).isEmpty());
        // An empty list rather than null: the entry is gone but the playlist remains.
        assertEquals(Collections.emptyList(), playlist("Warmup"));
    }

    @Test
    public void songsAreAddedThenReorderedAndRemovedInTheEditor() throws Exception {
        CollectionActivity activity = openLibrary();
        showPage(activity, 0);
        createPlaylistWithTheButton(activity, "Warmup");
        LibraryFiles.idleUntil(() -> texts(page(activity), R.id.title_text_view).equals(Arrays.asList("Warmup")));
        LibraryFiles.clickRow(list(page(activity)), R.id.title_text_view, "Warmup");
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar is found in the window, and its menu is driven directly instead of through
        // menu views.
        Toolbar actionBar = find(activity.getWindow().getDecorView(), Toolbar.class);

        // The add screen: tick Gamma, Alpha and Beta.
        actionBar.getMenu().performIdentifierAction(R.id.action_add_to_playlist, 0);
        // Robolectric only records the started intent, so the test starts the add screen from it
        // itself.
        Intent addIntent = shadowOf(activity).getNextStartedActivity();
        AddPlaylistSongsActivity add = start(AddPlaylistSongsActivity.class, addIntent);
        Fragment addFragment = add.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        LibraryFiles.idleUntil(() -> texts(addFragment, R.id.song_title_text_view).size() == 3);
        // Each click on a row ticks that song.
        for (String title : new String[]{"Alpha", "Beta", "Gamma"}) {
            LibraryFiles.clickRow(list(addFragment), R.id.song_title_text_view, title);
        }
        add.findViewById(R.id.ok_btn).performClick();
        // OK finishes the add screen once the songs are written, so the playlist is read only
        // after that.
        LibraryFiles.idleUntil(add::isFinishing);
        // The store order of added songs is not asserted, only their set. added records that
        // actual order as the reference for the editor steps.
        assertEquals(3, playlist("Warmup").size());
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), sorted(playlist("Warmup")));
        List<String> added = playlist("Warmup");

        // The editor works on a copy: drag the last song to the top, swipe the middle one away.
        actionBar.getMenu().performIdentifierAction(R.id.action_edit_playlist, 0);
        // The editor is started through posted work, so the test waits until its intent is
        // recorded.
        LibraryFiles.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        EditPlaylistSongsActivity edit = start(EditPlaylistSongsActivity.class, shadowOf(activity).getNextStartedActivity());
        Fragment editFragment = edit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The editor must first list the songs in the same order as the store.
        LibraryFiles.idleUntil(() -> texts(editFragment, R.id.song_title_text_view).equals(added));
        RecyclerView editList = list(editFragment);

        // Drag: pressing the last row's handle at local (5, 5) starts a move. The list then gets
        // MOVE and UP events at x 100, 5 pixels below the first row's top, so the row lands first.
        View last = row(editList, R.id.song_title_text_view, added.get(2));
        View handle = last.findViewById(R.id.move_item_image_button);
        long now = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        float top = editList.getChildAt(0).getTop() + 5;
        editList.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, top, 0));
        editList.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, top, 0));
        // Gives the drag's animations a second of looper time to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LibraryFiles.idleUntil(() -> texts(editFragment, R.id.song_title_text_view)
                .equals(Arrays.asList(added.get(2), added.get(0), added.get(1))));

        // Swipe: the middle row is now added.get(0). The press is at its vertical centre, and x
        // goes 100, 300, 460, 470 within 30 ms, a fast horizontal fling that removes it.
        View middle = row(editList, R.id.song_title_text_view, added.get(0));
        float y = middle.getTop() + middle.getHeight() / 2f;
        editList.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_DOWN, 100, y, 0));
        editList.dispatchTouchEvent(MotionEvent.obtain(now, now + 210, MotionEvent.ACTION_MOVE, 300, y, 0));
        editList.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_MOVE, 460, y, 0));
        editList.dispatchTouchEvent(MotionEvent.obtain(now, now + 230, MotionEvent.ACTION_UP, 470, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LibraryFiles.idleUntil(() -> texts(editFragment, R.id.song_title_text_view)
                .equals(Arrays.asList(added.get(2), added.get(1))));
        // Nothing reaches the playlist before OK.
        assertEquals(added, playlist("Warmup"));

        // OK writes the editor's list back, and the editor finishes once that is done.
        edit.findViewById(R.id.ok_btn).performClick();
        LibraryFiles.idleUntil(edit::isFinishing);
        assertEquals(Arrays.asList(added.get(2), added.get(1)), playlist("Warmup"));
        // null means no playlist of that name remains, so the editor's temporary copy is gone
        // after saving.
        assertEquals(null, playlist(EditPlaylistSongsActivity.temporaryPlaylistName));
        // The library page, still showing Warmup, must refresh to the saved order.
        LibraryFiles.idleUntil(() -> texts(page(activity), R.id.song_title_text_view)
                .equals(Arrays.asList(added.get(2), added.get(1))));
    }

    @Test
    public void backWhileTheEditIsSavedKeepsThePlaylistsSongs() throws Exception {
        CollectionActivity activity = openLibrary();
        showPage(activity, 0);
        createPlaylistWithTheButton(activity, "Warmup");
        showPage(activity, 1);
        LibraryFiles.idleUntil(() -> texts(page(activity), R.id.song_title_text_view).size() == 3);
        // Position 1 is Warmup, the only existing playlist, so Alpha becomes its sole song.
        rowMenu(page(activity), "Alpha", 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        showPage(activity, 0);
        LibraryFiles.idleUntil(() -> texts(page(activity), R.id.title_text_view).equals(Arrays.asList("Warmup")));
        LibraryFiles.clickRow(list(page(activity)), R.id.title_text_view, "Warmup");
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar actionBar = find(activity.getWindow().getDecorView(), Toolbar.class);
        actionBar.getMenu().performIdentifierAction(R.id.action_edit_playlist, 0);
        LibraryFiles.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        EditPlaylistSongsActivity edit = start(EditPlaylistSongsActivity.class, shadowOf(activity).getNextStartedActivity());
        Fragment editFragment = edit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Waits until the editor lists Alpha before saving.
        LibraryFiles.idleUntil(() -> texts(editFragment, R.id.song_title_text_view).equals(Arrays.asList("Alpha")));

        // Back while the songs are written back goes to the saving dialog, which stays.
        edit.findViewById(R.id.ok_btn).performClick();
        // The latest dialog is the saving dialog that OK opened.
        Dialog saving = ShadowDialog.getLatestDialog();
        // Back is delivered to the dialog itself.
        saving.onBackPressed();
        // The dialog must stay open through Back while the save runs.
        assertTrue(saving.isShowing());
        LibraryFiles.idleUntil(edit::isFinishing);
        // After the save the playlist must still hold Alpha, not a partial or empty list.
        assertEquals(Arrays.asList("Alpha"), playlist("Warmup"));
    }
}
