package com.evlevan.crossdj;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LibScratchTest {
    @Test
    public void t() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LibraryFiles.setUpMediaStore();
        File music = LibraryFiles.musicFolder();
        File f = LibraryFiles.writeWav(music, "01.wav", "Alpha", "Ann", "First", "House", 3);
        System.out.println("FILE " + f + " ext=" + android.os.Environment.getExternalStorageDirectory());
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        System.out.println("MEDIA " + android.database.DatabaseUtils.dumpCursorToString(c));
        c = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, null, null, null, null);
        System.out.println("COLL " + c);
        SongsSynchronizer s = new SongsSynchronizer(app);
        s.setFullSync(true);
        s.doInBackground();
        c = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, null, null, null, null);
        System.out.println("COLL " + android.database.DatabaseUtils.dumpCursorToString(c));
    }
}
