/*
 * Builds the notification web page activity with a URL in the "additionalData" extra and checks
 * that its WebView loaded that URL. The test runs on a plain Application, so the app's own
 * application class is not created for it.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The push notification's web page: it opens the page the notification carries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationWebviewTest {

    @Test
    public void opensThePageOfTheNotification() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationWebview.class)
                .putExtra("additionalData", "https://news.example/mix-contest");
        NotificationWebview activity = Robolectric.buildActivity(NotificationWebview.class, intent).setup().get();
        // The WebView is expected to be the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://news.example/mix-contest", shadowOf(webView).getLastLoadedUrl());
    }
}
