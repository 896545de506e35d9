/*
 * Two theme checks run on a plain Application, set in Config. The first inflates every XML file in
 * the layout resource folder under CrossDJTheme and gathers each failure's deepest cause into one
 * report. The second stores deck style preferences and reads the resulting colours back from
 * ThemeUtils.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evlevan.crossdj.utils.ThemeUtils;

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

/** Every layout of the app inflates under the app theme, and the deck colours come from the themes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    /**
     * Layouts that inflate only inside their screen: more_view's MoreView takes the deck screen as
     * its context, and empty_activity holds a fragment tag (MyMixesFragment). Their screens' tests
     * open them.
     */
    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList(
            "more_view", "empty_activity"
    ));

    @Test
    public void everyLayoutInflates() throws Exception {
        // The theme wrapper lets theme attributes in the layouts resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.CrossDJTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The relative path needs the module folder as the working directory; listFiles returns
        // null when the folder is missing, hence the check.
        File[] files = new File("src/main/res/layout").listFiles();
        assertNotNull(files);
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (File file : files) {
            // The file name without .xml is the field name in R.layout.
            String name = file.getName().replace(".xml", "");
            if (SKIPPED.contains(name)) {
                continue;
            }
            // Outside the try, so a file with no matching R.layout field fails the test at once
            // instead of being collected.
            int id = R.layout.class.getField(name).getInt(null);
            try {
                // The FrameLayout parent lets the root's layout params resolve, and attachToRoot
                // false keeps the view out of it.
                View view = inflater.inflate(id, new FrameLayout(context), false);
                assertNotNull(name, view);
                inflated++;
            } catch (Exception | LinkageError e) {
                Throwable cause = e;
                // Walks to the innermost cause, since inflation wraps errors in exceptions such as
                // InflateException.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(name + ": " + cause);
            }
        }
        if (!failures.isEmpty()) {
            fail(failures.size() + " layouts fail to inflate:\n" + String.join("\n", failures));
        }
        // Guards against passing with an empty layout folder.
        assertTrue(inflated > 0);
    }

    @Test
    public void deckColoursComeFromTheChosenThemes() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ThemeUtils.PLAYER_A_STYLE_KEY, "5").putString(ThemeUtils.PLAYER_B_STYLE_KEY, "3").commit();
        ThemeUtils.initPlayerThemes(context);
        // Index 5 is CrossDJTheme.Green and 3 CrossDJTheme.Red (ThemeUtils.sColorThemes).
        assertEquals(0xFF4CAF50, ThemeUtils.getPlayerColor(0));
        assertEquals(0xFFF44336, ThemeUtils.getPlayerColor(1));
        // Bright pad gradient of deck 0, from the same theme as its player colour.
        assertEquals(0xFF81C784, ThemeUtils.getPadBrightGradientColor(0));
        // Dark pad gradient of deck 1, from the style stored under PLAYER_B_STYLE_KEY.
        assertEquals(0xFFB71C1C, ThemeUtils.getPadDarkGradientColor(1));
    }
}
