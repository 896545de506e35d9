package com.evlevan.crossdj.fragments.concrete;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;

/**
 * Shows a login screen branded for SoundCloud with one button; ShareActivity puts it in place of
 * the upload form while no SoundCloud account is signed in.
 */
public class SoundCloudUploadLoginFragment extends Fragment {

    public SoundCloudUploadLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.simple_login_layout, container, false);
        ((ImageView) rootView.findViewById(R.id.logoService)).setImageResource(R.drawable.soundcloud_logo);
        rootView.findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in runs in the session's remote media service, which opens the browser
                // through ShareActivity.handleURL; the result comes back in ShareActivity.onNewIntent.
                MixSession.getInstance().remoteMedia().ensureLogin(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
            }
        });
        return rootView;
    }
}
