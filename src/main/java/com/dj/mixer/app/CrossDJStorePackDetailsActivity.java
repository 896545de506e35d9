/*
 * Hosts the pack details fragment in a container made in code, handing the launching intent's
 * extras to the fragment as its arguments.
 */
package com.dj.mixer.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackDetailsFragment;

/**
 * Shows one sample pack of the store; the pack comes in the extra pack_desc_key.
 */
public class CrossDJStorePackDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction needs the container to carry an id inside the content view.
        container.setId(R.id.fragment_container);
        setContentView(container);
        // A restored activity already has its fragment back, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            Fragment fragment = new CrossDJStorePackDetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
        }
    }
}
