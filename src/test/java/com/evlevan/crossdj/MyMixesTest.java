package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.MixSession;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * C2, C3: the recorded mixes screen (list, a mix without length refused; RecordMixTest loads a
 * recorded one on a deck) and the edit screen that it opens
 * (rename with comments, refused empty title, delete), with the engine service running.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMixesTest {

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

    private static DjMixAbstractRecorder recorder() {
        return MixSession.getDjMixInstance().recorder();
    }

    /** A mix as a recording leaves it: its file in the record folder and its row in My mixes. */
    private File addMix(String title, String comments) throws IOException {
        File file = new File(recorder().getRecordDirectory(), title + recorder().getRecordedFileExtension());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_data", file.getPath());
        values.put("duration", 60000);
        values.put("comments", comments);
        app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);
        // As a recording does, the mix goes through the media scanner.
        MediaScannerConnection.scanFile(app, new String[]{file.getPath()}, null, null);
        return file;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private MyMixesActivity openMyMixes() {
        return open(MyMixesActivity.class, new Intent(app, MyMixesActivity.class));
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private static void waitForTitles(final Activity activity, final String... titles) throws InterruptedException {
        LibraryFiles.idleUntil(() -> LibraryFiles.rowTexts(list(activity), R.id.song_title_text_view)
                .equals(java.util.Arrays.asList(titles)));
    }

    /** Clicks a button of the row showing the title (Play, Edit, Share). */
    private static void clickInRow(Activity activity, String title, int buttonId) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((android.widget.TextView) row.findViewById(R.id.song_title_text_view)).getText().toString())) {
                row.findViewById(buttonId).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the edit screen of the mix from the My mixes list, as its Edit button does. */
    private EditMyMixActivity openEdit(MyMixesActivity myMixes, String title) {
        clickInRow(myMixes, title, R.id.editMixButton);
        Intent edit = shadowOf(myMixes).getNextStartedActivity();
        assertEquals(EditMyMixActivity.class.getName(), edit.getComponent().getClassName());
        return open(EditMyMixActivity.class, edit);
    }

    private Cursor mixRows() {
        return app.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI,
                new String[]{"title", "_data", "comments"}, null, null, "_id");
    }

    // C2: a mix whose duration is 0 is not handed to a deck; the screen says why and stays.
    @Test
    public void aMixWithoutDurationIsNotLoaded() throws Exception {
        ContentValues values = new ContentValues();
        values.put("title", "Broken mix");
        values.put("_data", addMix("Broken mix", null).getPath());
        values.put("duration", 0);
        app.getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI, values, null, null);
        MyMixesActivity myMixes = openMyMixes();
        waitForTitles(myMixes, "Broken mix");

        LibraryFiles.clickRow(list(myMixes), R.id.song_title_text_view, "Broken mix");
        LibraryFiles.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.invalid_track_the_duration_is_0).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(myMixes.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(myMixes).getResultCode());
    }

    // C3: renaming with comments renames the file and the row, and the list shows the new title.
    @Test
    public void renamingAMixWithCommentsChangesTheList() throws Exception {
        File mix = addMix("Friday mix", null);
        MyMixesActivity myMixes = openMyMixes();
        waitForTitles(myMixes, "Friday mix");

        EditMyMixActivity edit = openEdit(myMixes, "Friday mix");
        ((EditText) edit.findViewById(R.id.mixTitle)).setText("Saturday mix");
        ((EditText) edit.findViewById(R.id.mixComments)).setText("Warm-up set");
        edit.findViewById(R.id.confirmEditButton).performClick();
        assertTrue(edit.isFinishing());

        File renamed = new File(mix.getParent(), "Saturday mix" + recorder().getRecordedFileExtension());
        assertFalse(mix.exists());
        assertTrue(renamed.exists());
        try (Cursor rows = mixRows()) {
            assertTrue(rows.moveToFirst());
            assertEquals("Saturday mix", rows.getString(0));
            assertEquals(renamed.getPath(), rows.getString(1));
            assertEquals("Warm-up set", rows.getString(2));
        }
        waitForTitles(myMixes, "Saturday mix");
    }

    // C3: an empty title is refused; the file and the title stay, the comments are still saved.
    @Test
    public void anEmptyTitleIsRefused() throws Exception {
        File mix = addMix("Friday mix", "old");
        MyMixesActivity myMixes = openMyMixes();
        waitForTitles(myMixes, "Friday mix");

        EditMyMixActivity edit = openEdit(myMixes, "Friday mix");
        ((EditText) edit.findViewById(R.id.mixTitle)).setText("");
        ((EditText) edit.findViewById(R.id.mixComments)).setText("new");
        edit.findViewById(R.id.confirmEditButton).performClick();

        assertEquals(app.getString(R.string.the_mix_title_provided_was_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals("Friday mix", ((EditText) edit.findViewById(R.id.mixTitle)).getText().toString());
        assertTrue(mix.exists());
        try (Cursor rows = mixRows()) {
            assertTrue(rows.moveToFirst());
            assertEquals("Friday mix", rows.getString(0));
            assertEquals(mix.getPath(), rows.getString(1));
            assertEquals("new", rows.getString(2));
        }
    }

    // C3: deleting a mix, once confirmed, removes its row and its file, and the list loses it.
    @Test
    public void aDeletedMixLeavesTheList() throws Exception {
        File friday = addMix("Friday mix", null);
        addMix("Sunday mix", null);
        MyMixesActivity myMixes = openMyMixes();
        waitForTitles(myMixes, "Sunday mix", "Friday mix");

        EditMyMixActivity edit = openEdit(myMixes, "Friday mix");
        edit.findViewById(R.id.deleteMixButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.buttonConfirmOperation).performClick();

        assertTrue(edit.isFinishing());
        assertFalse(friday.exists());
        try (Cursor rows = mixRows()) {
            assertEquals(1, rows.getCount());
            assertTrue(rows.moveToFirst());
            assertEquals("Sunday mix", rows.getString(0));
        }
        waitForTitles(myMixes, "Sunday mix");
    }

    // The camera's result can reach the edit screen after it was recreated, with no output Uri
    // prepared then: an empty result says the picture cannot be loaded and the screen stays; a
    // result carrying a content Uri is saved as the mix cover with its scheme.
    @Test
    public void cameraResultsWithoutAPreparedUriOnTheEditScreen() throws Exception {
        addMix("Friday mix", null);
        MyMixesActivity myMixes = openMyMixes();
        waitForTitles(myMixes, "Friday mix");
        EditMyMixActivity edit = openEdit(myMixes, "Friday mix");

        edit.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.cannot_load_picture), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        edit.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        edit.findViewById(R.id.confirmEditButton).performClick();

        try (Cursor rows = app.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI,
                new String[]{"cover_art"}, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals("content://media/external/images/media/7", rows.getString(0));
        }
    }
}
