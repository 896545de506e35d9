package com.evlevan.crossdj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediastore.MediaStoreProvider;

/** What the library's tests share: audio files in the device's music folder, and waiting for lists. */
public final class LibraryFiles {

    private LibraryFiles() {
    }

    /**
     * Registers the media store of the device, and starts the app's own providers as a device does
     * when the app starts (Robolectric creates them only when first asked for; Picasso needs its own).
     */
    public static void setUpMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info;
        try {
            info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        for (ProviderInfo provider : info.providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).release();
        }
    }

    public static File musicFolder() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        return music;
    }

    /** Writes a WAV file (8 kHz, 8 bit, mono) of the given length with its RIFF INFO tags. */
    public static File writeWav(File folder, String fileName, String title, String artist, String album,
                         String genre, int seconds) throws IOException {
        folder.mkdirs();
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        tag(info, "INAM", title);
        tag(info, "IART", artist);
        tag(info, "IPRD", album);
        tag(info, "IGNR", genre);
        int dataSize = seconds * 8000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        int32(wav, 4 + 24 + 8 + info.size() + 8 + dataSize);
        wav.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.write("fmt ".getBytes(StandardCharsets.US_ASCII));
        int32(wav, 16);
        int16(wav, 1);
        int16(wav, 1);
        int32(wav, 8000);
        int32(wav, 8000);
        int16(wav, 1);
        int16(wav, 8);
        wav.write("LIST".getBytes(StandardCharsets.US_ASCII));
        int32(wav, info.size());
        info.writeTo(wav);
        wav.write("data".getBytes(StandardCharsets.US_ASCII));
        int32(wav, dataSize);
        wav.write(new byte[dataSize]);
        File file = new File(folder, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            wav.writeTo(out);
        }
        return file;
    }

    private static void tag(ByteArrayOutputStream out, String id, String value) throws IOException {
        if (value == null) return;
        byte[] text = (value + "\0").getBytes(StandardCharsets.UTF_8);
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        int32(out, text.length);
        out.write(text);
        if ((text.length & 1) == 1) out.write(0);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        int16(out, value & 0xffff);
        int16(out, value >>> 16);
    }

    private static void int16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /** The splash screen's full music sync, waited for. */
    public static void fullSync(Context context) throws InterruptedException {
        SongsSynchronizer synchronizer = new SongsSynchronizer(context);
        synchronizer.setFullSync(true);
        synchronizer.execute();
        idleUntil(() -> synchronizer.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** The library section that CollectionActivity shows. */
    static Fragment section(CollectionActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The list of the library section shown, or null before its view exists. */
    static RecyclerView list(CollectionActivity activity) {
        View view = section(activity).getView();
        return view == null ? null : (RecyclerView) view.findViewById(R.id.recycler_view);
    }

    /** Runs the main looper until the condition holds; lists load on background threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts that the shown rows of a list hold in the view of the given id. */
    static List<String> rowTexts(RecyclerView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        if (list == null) return texts;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(textViewId);
            if (text instanceof TextView) texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    /** Clicks the shown row whose view of the given id holds the text. */
    static void clickRow(RecyclerView list, int textViewId, String text) {
        row(list, textViewId, text).performClick();
    }

    /** The shown row whose text view reads text. */
    static View row(RecyclerView list, int textViewId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View view = row.findViewById(textViewId);
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + rowTexts(list, textViewId));
    }
}
