package com.evlevan.crossdj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Every layout of the app inflates under the app theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    /**
     * Layouts that hold a view whose class does not compile yet (its source is still excluded in
     * the pom), or whose view needs the deck screen as its context (MoreView casts its context to
     * CrossDJActivity). Remove a name once its classes build.
     */
    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList(
    ));

    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.CrossDJTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        File[] files = new File("src/main/res/layout").listFiles();
        assertNotNull(files);
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (File file : files) {
            String name = file.getName().replace(".xml", "");
            if (SKIPPED.contains(name)) {
                continue;
            }
            int id = R.layout.class.getField(name).getInt(null);
            try {
                View view = inflater.inflate(id, new FrameLayout(context), false);
                assertNotNull(name, view);
                inflated++;
            } catch (Exception | LinkageError e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(name + ": " + cause);
            }
        }
        if (!failures.isEmpty()) {
            fail(failures.size() + " layouts fail to inflate:\n" + String.join("\n", failures));
        }
        assertTrue(inflated > 0);
    }
}
