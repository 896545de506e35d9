/*
 * Drives CollectionActivity under Robolectric through its folder section. setUp lays out a Sets
 * folder on external storage holding a tagged WAV, an Old subfolder with a second WAV, and a
 * non-audio text file, then runs the full sync so the collection already holds both tracks. Each
 * test calls openFolders, which clicks the second drawer entry, and then polls with
 * LibraryFiles.idleUntil, because lists fill from background threads. The helpers read rows back
 * from the shown RecyclerView: folder titles sorted, file titles in shown order. tearDown
 * dereferences controller, so every test must call openFolders first.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.fragments.concrete.FileExplorerFragment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** D13: the folder explorer: browse the device's storage, pick a file for the deck, scan a folder. */
@RunWith(RobolectricTestRunner.class)
public class FolderExplorerTest {

    private Application app;
    /**
     * Created before any activity and destroyed in tearDown after the activity is gone.
     */
    private ServiceController<MusicService> service;
    /**
     * Stays null until openFolders assigns it, and the third test reads the recreated activity
     * through it.
     */
    private ActivityController<CollectionActivity> controller;
    /**
     * Used both to write the fixtures and to build the absolute paths that the assertions expect.
     */
    private File sets;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers the providers first, so they exist before the sync at the end of setUp runs.
        LibraryFiles.setUpMediaStore();
        service = Robolectric.buildService(MusicService.class).create();
        sets = new File(Environment.getExternalStorageDirectory(), "Sets");
        // Three seconds at 8000 one-byte samples per second gives a 24000-byte data chunk, and the
        // title tag Alpha is what the file row later shows.
        LibraryFiles.writeWav(sets, "a.wav", "Alpha", "Ann", "First", "House", 3);
        // writeWav calls mkdirs, so this also creates the Old subfolder.
        LibraryFiles.writeWav(new File(sets, "Old"), "b.wav", "Beta", "Bob", "First", "House", 2);
        // A one-byte non-audio file; the listings and the scan must both leave it out.
        try (FileOutputStream notes = new FileOutputStream(new File(sets, "notes.txt"))) {
            notes.write(1);
        }
        // Blocks until the synchronizer's AsyncTask reports FINISHED, so the collection is
        // populated before any test opens a screen.
        LibraryFiles.fullSync(app);
    }

    @After
    public void tearDown() {
        // A test that picks a file, or that recreates the screen, may leave an already destroyed
        // instance; tearing it down again is skipped.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        service.destroy();
    }

    private CollectionActivity openFolders() {
        Intent intent = new Intent(app, CollectionActivity.class);
        intent.putExtra("PlayerIdx", 1);
        // The screen starts on the local library entry, and the folder section is reached by the
        // drawer click below.
        intent.putExtra("drawerItem", R.id.nav_localLibrary);
        // setup() runs the activity through create, start, resume and visible, so its views and
        // the drawer exist at once.
        controller = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        CollectionActivity activity = controller.get();
        // Clicks position 1 of the first ListView found inside the drawer; the first test asserts
        // that this shows FileExplorerFragment.
        find(activity.findViewById(R.id.navigation_drawer), ListView.class).performItemClick(null, 1, 1);
        // Runs the pending fragment transaction on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sorted so the comparisons do not depend on the order the explorer lists folders; rowTexts
     * returns empty while the list view does not exist yet.
     */
    private static List<String> folders(CollectionActivity activity) {
        List<String> names = LibraryFiles.rowTexts(LibraryFiles.list(activity), R.id.title_text_view);
        Collections.sort(names);
        return names;
    }

    private static String shownPath(CollectionActivity activity) {
        return ((TextView) activity.findViewById(R.id.current_path_text_view)).getText().toString();
    }

    /**
     * Not sorted; each test compares at most a one-element list.
     */
    private static List<String> files(CollectionActivity activity) {
        return LibraryFiles.rowTexts(LibraryFiles.list(activity), R.id.song_title_text_view);
    }

    /**
     * Depth-first search that tests the root itself before its children; it returns the first
     * match in child order, or null when nothing matches.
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
    public void aFileFoundInTheFoldersGoesToTheDeck() throws Exception {
        CollectionActivity activity = openFolders();
        assertTrue(LibraryFiles.section(activity) instanceof FileExplorerFragment);
        // Polls until the starting listing shows Sets, which only appears once the background load
        // has finished.
        LibraryFiles.idleUntil(() -> folders(activity).contains("Sets"));
        LibraryFiles.clickRow(LibraryFiles.list(activity), R.id.title_text_view, "Sets");
        shadowOf(Looper.getMainLooper()).idle();
        // Its subfolder and its audio file; other files are not listed.
        LibraryFiles.idleUntil(() -> folders(activity).equals(Arrays.asList("Old")) && files(activity).equals(Arrays.asList("Alpha")));

        // The back button goes up one folder, then leaves the library.
        activity.findViewById(R.id.FAB_back_btn).performClick();
        // Lets the back press take effect before polling.
        shadowOf(Looper.getMainLooper()).idle();
        LibraryFiles.idleUntil(() -> folders(activity).contains("Sets"));
        // A single back press only leaves the subfolder; the activity must still be running.
        assertFalse(activity.isFinishing());
        LibraryFiles.clickRow(LibraryFiles.list(activity), R.id.title_text_view, "Sets");
        shadowOf(Looper.getMainLooper()).idle();
        LibraryFiles.idleUntil(() -> files(activity).equals(Arrays.asList("Alpha")));

        // Picking an audio file ends the screen with a result instead of opening anything.
        LibraryFiles.clickRow(LibraryFiles.list(activity), R.id.song_title_text_view, "Alpha");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        MediaInfo picked = result.getParcelableExtra("mediaInfoKey");
        assertEquals(new File(sets, "a.wav").getPath(), picked.filePath);
        // The result names nav_folderExplorer as the drawer item, not the nav_localLibrary that
        // the intent started with.
        assertEquals(R.id.nav_folderExplorer, result.getIntExtra("drawerItem", 0));
    }

    @Test
    public void scanningAFolderBringsItsAudioFilesIntoTheCollection() throws Exception {
        CollectionActivity activity = openFolders();
        LibraryFiles.idleUntil(() -> folders(activity).contains("Sets"));
        LibraryFiles.clickRow(LibraryFiles.list(activity), R.id.title_text_view, "Sets");
        shadowOf(Looper.getMainLooper()).idle();
        LibraryFiles.idleUntil(() -> files(activity).equals(Arrays.asList("Alpha")));

        // the folder's tracks are out of the collection until the scan and its sync bring them back
        app.getContentResolver().delete(CrossMediaStore.Collection.CONTENT_URI, null, null);
        // The toolbar is found by type anywhere under the decor view, since no id is used.
        Toolbar actionBar = find(activity.getWindow().getDecorView(), Toolbar.class);
        actionBar.getMenu().performIdentifierAction(R.id.action_scan_folder, 0);
        // Waits for exactly two rows: Alpha and Beta, with notes.txt not added.
        LibraryFiles.idleUntil(() -> collectionPaths().size() == 2);
        // The sorted order puts Old/b.wav first, because 'O' (0x4F) sorts before 'a' (0x61) in the
        // shared Sets/ prefix.
        assertEquals(Arrays.asList(new File(sets, "Old/b.wav").getPath(), new File(sets, "a.wav").getPath()), collectionPaths());
    }

    @Test
    public void theStoragePickedFromTheMenuStaysWhenTheScreenIsRecreated() throws Exception {
        CollectionActivity activity = openFolders();
        LibraryFiles.idleUntil(() -> folders(activity).contains("Sets"));
        LibraryFiles.clickRow(LibraryFiles.list(activity), R.id.title_text_view, "Sets");
        shadowOf(Looper.getMainLooper()).idle();
        LibraryFiles.idleUntil(() -> folders(activity).equals(Arrays.asList("Old")));

        // The app's storage is mounted; picking it in the storage dialog leaves the subfolder for its root.
        ShadowEnvironment.setExternalStorageState(activity.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // clickMenuItem returns true only when the menu item was handled; handling it shows the
        // storage dialog picked below.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_open_storage));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // A listing that is non-empty and has no Old shows that the explorer left Sets for the
        // storage root.
        LibraryFiles.idleUntil(() -> !folders(activity).isEmpty() && !folders(activity).contains("Old"));
        List<String> storageFolders = folders(activity);
        String storagePath = shownPath(activity);

        // A configuration change recreates the screen: it stays on the storage, not the subfolder.
        controller.recreate();
        // recreate builds a new instance, so the views are read from controller.get() again rather
        // than from the old activity.
        CollectionActivity recreated = controller.get();
        LibraryFiles.idleUntil(() -> !folders(recreated).isEmpty());
        // Both the path label and the listing must match the values captured before recreation.
        assertEquals(storagePath, shownPath(recreated));
        assertEquals(storageFolders, folders(recreated));
    }

    private List<String> collectionPaths() {
        List<String> paths = new java.util.ArrayList<>();
        // Only the _data column is projected, so getString(0) reads the file path.
        Cursor cursor = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"_data"}, null, null, null);
        while (cursor.moveToNext()) paths.add(cursor.getString(0));
        cursor.close();
        // Sorting makes the comparison independent of the provider's row order.
        Collections.sort(paths);
        return paths;
    }
}
