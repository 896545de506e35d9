/*
 * Builds its whole screen in code from one centred text view with no layout resource, so that
 * label is the only content.
 */
package com.dj.mixer.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.evlevan.crossdj.BuildConfig;
import com.evlevan.crossdj.R;

/**
 * The settings' "About" entry: the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setGravity(Gravity.CENTER);
        // The name from resources sits on the first line and the build's version name on the
        // second.
        about.setText(getString(R.string.app_name) + "\n" + BuildConfig.VERSION_NAME);
        setContentView(about);
    }
}
