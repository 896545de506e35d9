/*
 * Puts the queue fragment into the activity's root content view and refreshes the app's
 * notification each time the screen returns to the foreground.
 */
package com.dj.mixer.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.fragments.concrete.AutomixQueueFragment;

/**
 * The automix queue screen, opened from the More panel: it hosts {@link AutomixQueueFragment}.
 */
public class AutomixQueueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AutomixQueueFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }
}
