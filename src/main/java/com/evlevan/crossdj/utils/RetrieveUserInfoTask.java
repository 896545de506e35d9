/*
 * Background task that fetches a list of user properties from a remote service through the mix
 * session and hands them to a listener as a key-to-value map. The progress view, if any, is shown
 * before the work starts and hidden in onPostExecute, just before the listener is called on the UI
 * thread.
 */
package com.evlevan.crossdj.utils;

import android.os.AsyncTask;
import android.view.View;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import java.util.HashMap;

public class RetrieveUserInfoTask extends AsyncTask<String, Void, HashMap<String, String >> {
    private View mProgressView;
    private DjMixRemoteMedia.RemoteServices mService;
    private String[] mUserKeys;
    private UserInfoRetrievalListener mUserInfoListener;

    public RetrieveUserInfoTask(View progressView,
                                DjMixRemoteMedia.RemoteServices service,
                                String[] userKeys,
                                UserInfoRetrievalListener userInfoListener){
        mProgressView = progressView;
        mService = service;
        mUserKeys = userKeys;
        mUserInfoListener = userInfoListener;
    }
    @Override
    protected void onPreExecute() {
        if(mProgressView != null) mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected HashMap<String, String> doInBackground(String... params) {
        // The first parameter only acts as a gate: if it is missing or null the result is null,
        // and its value is otherwise unused.
        if(params.length < 1) return null;
        HashMap<String, String> userInfo = null;
        if(params[0] != null) {
            userInfo = new HashMap<String, String>();

            // Each key is queried in turn on the background thread; a repeated key keeps the last
            // value fetched.
            for(int i = 0; i < mUserKeys.length; i++) {
                userInfo.put(mUserKeys[i], MixSession.getInstance().remoteMedia().getRemoteMediaUserProperty(mService, mUserKeys[i]));
            }
        }

        return userInfo;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        if(mProgressView != null) mProgressView.setVisibility(View.GONE);
        // The listener is called even when the result is null, so it must handle a null map.
        if(mUserInfoListener != null) mUserInfoListener.userInfoRetrieved(result);
    }

    public interface UserInfoRetrievalListener {
        void userInfoRetrieved(HashMap<String, String> userInfo);
    }
}
