/*
 * Shows a login screen with the Mixcloud logo and a gray Mixcloud-styled button. Tapping the
 * button asks the shared MixSession's remote media to ensure a Mixcloud login.
 */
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

public class MixCloudLoginFragment extends Fragment {

    public MixCloudLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.simple_login_layout, container, false);
        ((ImageView)rootView.findViewById(R.id.logoService)).setImageResource(R.drawable.mixcloud_logo);
        View loginBtn = rootView.findViewById(R.id.loginBtn);
        loginBtn.setBackgroundResource(R.drawable.btn_mixcloud_gray);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login flow is left entirely to ensureLogin; this fragment keeps no state and
                // reads no result.
                MixSession.getInstance().remoteMedia().ensureLogin(DjMixRemoteMedia.RemoteServices.MIXCLOUD);
            }
        });
        return rootView;
    }
}
