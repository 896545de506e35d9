/*
 * Shows a SoundCloud welcome screen with a login menu action and two buttons, both of which open a
 * SoundCloudLibraryFragment through the host CollectionActivity. Before replacing itself, the
 * fragment stores its own saved instance state and class name in the new fragment's arguments. The
 * search button plays an animation first, then navigates with a search content URI. The explore
 * button navigates at once and passes no URI.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.R;

public class SoundCloudWelcomeFragment extends Fragment {

    public SoundCloudWelcomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateOptionsMenu inflates nothing, so this fragment only reacts to items already in
        // the activity's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a session there is no remote media to log into, so the item goes to the default
        // handling.
        if (MixSession.getInstance() == null) return super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.cloud_login) {
            // Returning true marks the login item as handled, so no other handler acts on it.
            MixSession.getInstance().remoteMedia().ensureLogin(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The casts require the host to be an AppCompatActivity with a support action bar. The
        // empty subtitle clears any subtitle already shown.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("SoundCloud");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.soundcloud_welcome_layout, container, false);

        final View searchWelcomeBtn = view.findViewById(R.id.soundcloudWelcomeSearchBtn);
        searchWelcomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The starting Y is kept so the end action can put the button back after it slides
                // to y 0 and stretches to three times its width.
                final float oYPos = v.getY();

                v.animate()
                        .y(0.f)
                        .scaleX(3.f)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // Position and scale are reset before navigating, so the button is
                                // back in place if this view is shown again.
                                searchWelcomeBtn.setY(oYPos);
                                searchWelcomeBtn.setScaleX(1.f);

                                Fragment fgmt = new SoundCloudLibraryFragment();
                                Bundle args = new Bundle();
                                // This URI is the only argument that differs from the explore
                                // path, which sends none.
                                args.putParcelable("content_uri", Uri.parse("remote-track://SoundCloud/search"));
                                args.putParcelable("parent_saved_state",
                                        getFragmentManager().saveFragmentInstanceState(SoundCloudWelcomeFragment.this));
                                args.putString("parent_class_name", SoundCloudWelcomeFragment.this.getClass().getName());
                                fgmt.setArguments(args);
                                ((CollectionActivity) getActivity()).replaceFragment(fgmt);
                            }
                        });
            }
        });

        view.findViewById(R.id.soundcloudWelcomeExploreBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same hand-off as the search button, but with no animation and no content
                // URI.
                Fragment fgmt = new SoundCloudLibraryFragment();
                Bundle args = new Bundle();
                args.putParcelable("parent_saved_state",
                        getFragmentManager().saveFragmentInstanceState(SoundCloudWelcomeFragment.this));
                args.putString("parent_class_name", SoundCloudWelcomeFragment.this.getClass().getName());
                fgmt.setArguments(args);
                ((CollectionActivity) getActivity()).replaceFragment(fgmt);
            }
        });

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

}
