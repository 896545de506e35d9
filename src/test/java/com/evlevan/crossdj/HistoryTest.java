/*
 * Drives the DJ session section of CollectionActivity. setUp writes one tagged WAV into the public
 * music folder and syncs it into the collection. openHistory clicks drawer position 3. typeName
 * fills whichever name dialog was shown last and presses OK, then returns that dialog so a test
 * can see whether the name was refused. rowMenu opens a session row's popup and picks an entry by
 * position: entry 1 renames and entry 2 deletes after confirmation. The second test inserts a
 * played-track row straight into HistoryTracks and then opens the session through the UI.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.fragments.concrete.HistorySongsFragment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** F2, F3: the DJ sessions in the library: list, create, rename, delete, and a session's tracks. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private Application app;
    private ServiceController<MusicService> service;
    /**
     * tearDown checks this for null, so a test that never opens the screen still tears down
     * cleanly.
     */
    private ActivityController<CollectionActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LibraryFiles.setUpMediaStore();
        service = Robolectric.buildService(MusicService.class).create();
        // musicFolder creates the public Music directory. The title Alpha is later used to look up
        // the track's collection id.
        LibraryFiles.writeWav(LibraryFiles.musicFolder(), "a.wav", "Alpha", "Ann", "First", "House", 3);
        // Blocks until the sync task finishes, so the Alpha row exists before any session is
        // built.
        LibraryFiles.fullSync(app);
    }

    @After
    public void tearDown() {
        // Picking a track finishes the activity, so an instance that is already destroyed is not
        // torn down again.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        service.destroy();
    }

    private CollectionActivity openHistory() {
        Intent intent = new Intent(app, CollectionActivity.class);
        intent.putExtra("PlayerIdx", 0);
        intent.putExtra("drawerItem", R.id.nav_localLibrary);
        controller = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        CollectionActivity activity = controller.get();
        // Position 3 of the drawer list is the session section; the second test confirms this by
        // reaching HistorySongsFragment from it.
        find(activity.findViewById(R.id.navigation_drawer), ListView.class).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> sessions(CollectionActivity activity) {
        // Sorted so the expected lists read alphabetically, whatever order the section uses.
        List<String> names = LibraryFiles.rowTexts(LibraryFiles.list(activity), R.id.title_text_view);
        Collections.sort(names);
        return names;
    }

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

    /** Types a name in the name dialog that is showing and presses its OK button. */
    private static Dialog typeName(String name) {
        // Relies on the name dialog being the most recently shown dialog, so each caller opens it
        // just before calling this.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.playlistNameField);
        field.setText(name);
        dialog.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        // Runs the OK handler's posted work before the caller checks isShowing.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Opens the menu of the session's row and picks the item at that place. */
    private void rowMenu(CollectionActivity activity, String session, int item) {
        // Only rows currently attached to the RecyclerView are searched.
        RecyclerView list = LibraryFiles.list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (session.equals(((android.widget.TextView) row.findViewById(R.id.title_text_view)).getText().toString())) {
                row.findViewById(R.id.item_menu_image_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The row's menu button opens a popup window, and the latest one recorded by the
                // application shadow is that menu.
                PopupWindow popup = shadowOf(app).getLatestPopupWindow();
                // The position picks the menu entry; the tests use 1 to get the rename dialog and
                // 2 to get the delete confirmation.
                find(popup.getContentView(), ListView.class).performItemClick(null, item, item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test at once when no shown row carries that name.
        throw new AssertionError("no session " + session);
    }

    private long sessionId(String name) {
        // Looks the session up by its exact name, which the first test shows is unique because
        // duplicates are refused.
        try (Cursor cursor = app.getContentResolver().query(CrossMediaStore.History.CONTENT_URI,
                new String[]{"_id"}, "name = ?", new String[]{name}, null)) {
            // Fails the test when no such session row exists.
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    @Test
    public void sessionsAreCreatedRenamedAndDeleted() throws Exception {
        CollectionActivity activity = openHistory();
        Toolbar actionBar = find(activity.getWindow().getDecorView(), Toolbar.class);

        // Opens the name dialog through the toolbar menu item, as a user would.
        actionBar.getMenu().performIdentifierAction(R.id.history_new_session, 0);
        // An empty name leaves the dialog open.
        assertTrue(typeName("").isShowing());
        // A non-empty, unused name is accepted and closes the dialog.
        assertFalse(typeName("Friday").isShowing());
        LibraryFiles.idleUntil(() -> sessions(activity).equals(Arrays.asList("Friday")));

        // A second session of the same name is refused.
        actionBar.getMenu().performIdentifierAction(R.id.history_new_session, 0);
        // The same name again is refused with the session_already_exist toast.
        typeName("Friday");
        assertEquals(activity.getString(R.string.session_already_exist), ShadowToast.getTextOfLatestToast());
        actionBar.getMenu().performIdentifierAction(R.id.history_new_session, 0);
        typeName("Saturday");
        LibraryFiles.idleUntil(() -> sessions(activity).equals(Arrays.asList("Friday", "Saturday")));

        // Entry 1 of Friday's menu opens the rename dialog.
        rowMenu(activity, "Friday", 1);
        // Renaming to the taken name Saturday is refused, so the dialog stays open.
        assertTrue(typeName("Saturday").isShowing());
        // Closes the refused dialog so that the next rename opens a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        rowMenu(activity, "Friday", 1);
        // Sunday is free, so the rename succeeds and the list reads Saturday, Sunday.
        assertFalse(typeName("Sunday").isShowing());
        LibraryFiles.idleUntil(() -> sessions(activity).equals(Arrays.asList("Saturday", "Sunday")));

        // Entry 2 asks for confirmation in an AlertDialog, and its positive button deletes the
        // session.
        rowMenu(activity, "Saturday", 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LibraryFiles.idleUntil(() -> sessions(activity).equals(Arrays.asList("Sunday")));
    }

    @Test
    public void aSessionListsItsTracksAndOneOfThemGoesBackToTheDeck() throws Exception {
        CollectionActivity activity = openHistory();
        Toolbar actionBar = find(activity.getWindow().getDecorView(), Toolbar.class);
        actionBar.getMenu().performIdentifierAction(R.id.history_new_session, 0);
        typeName("Friday");
        // Read back from the provider after the dialog has created the row.
        long friday = sessionId("Friday");
        // The track that the session manager logs when a deck plays it.
        long alpha;
        // Finds the collection id of the synced Alpha track by its title tag.
        try (Cursor cursor = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"_id"}, "title = ?", new String[]{"Alpha"}, null)) {
            assertTrue(cursor.moveToFirst());
            alpha = cursor.getLong(0);
        }
        // ref_id and ref_table point the entry at Alpha's collection row; start_time is 1000 and
        // end_time is -1.
        ContentValues played = new ContentValues();
        played.put("ref_id", alpha);
        played.put("ref_table", "collection");
        played.put("start_time", 1000L);
        played.put("end_time", -1L);
        // The insert URI is built from the session id and the collection's content URI string.
        app.getContentResolver().insert(CrossMediaStore.HistoryTracks.getContentUri(friday,
                CrossMediaStore.Collection.CONTENT_URI.toString()), played);

        LibraryFiles.idleUntil(() -> sessions(activity).equals(Arrays.asList("Friday")));
        LibraryFiles.clickRow(LibraryFiles.list(activity), R.id.title_text_view, "Friday");
        shadowOf(Looper.getMainLooper()).idle();
        // Opening a session row replaces the list of sessions with HistorySongsFragment.
        assertTrue(LibraryFiles.section(activity) instanceof HistorySongsFragment);
        LibraryFiles.idleUntil(() -> LibraryFiles.rowTexts(LibraryFiles.list(activity), R.id.song_title_text_view)
                .equals(Arrays.asList("Alpha")));

        // Picking a logged track ends the screen with a result, as in the folder explorer.
        LibraryFiles.clickRow(LibraryFiles.list(activity), R.id.song_title_text_view, "Alpha");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MediaInfo picked = shadowOf(activity).getResultIntent().getParcelableExtra("mediaInfoKey");
        // The result carries the synced file's absolute path, taken from the collection row.
        assertEquals(new File(LibraryFiles.musicFolder(), "a.wav").getPath(), picked.filePath);
        // The returned MediaInfo has sourceType 0.
        assertEquals(0, picked.sourceType);
    }
}
