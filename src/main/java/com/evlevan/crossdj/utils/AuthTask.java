/*
 * Logs in to a remote service on a background thread and stores the resulting access token.
 * doInBackground picks a login path from the authentication mode: NORMAL passes an email and
 * password to ApiWrapper.login, FACEBOOK exchanges an authorization code. Around it, onPreExecute
 * shows a progress dialog and onPostExecute dismisses it. On success, onPostExecute hands the
 * token to saveTokenSetting, which stores it on the shared MixSession remote media for
 * mAuthToService. On failure it shows a toast with whichever message the login path left in
 * errorMsgId.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.CloudAPI;
import com.soundcloud.api.Token;

import java.io.IOException;

public class AuthTask extends AsyncTask<String, Void, String> {
	
	/**
	 * Chooses how doInBackground reads its params: NORMAL expects an email and a password,
	 * FACEBOOK a single authorization code.
	 */
	public enum AuthentificationMode {
		NORMAL, FACEBOOK
	}
	
	private AuthentificationMode mAuthMode;
	private DjMixRemoteMedia.RemoteServices mAuthToService;
	/**
	 * Held as Object; both login paths act only when it is an ApiWrapper and otherwise return
	 * null.
	 */
	private Object mAuthWrapper;
	private Context mActivityContext;
	
	public static String AUTH_MIXCLOUD_KEY = "mixcloud_access";
	public static String AUTH_SOUNDCLOUD_KEY = "soundcloud_access";
	
	/**
	 * Failure message for the toast. The NORMAL path overwrites it for each error it catches, so
	 * the default shows only when nothing set it, e.g. a FACEBOOK failure, fewer params than
	 * needed, or a wrapper that is not an ApiWrapper.
	 */
	int errorMsgId = R.string.log_in;
	
	/**
	 * Constructor for the task to log in
	 */
	public AuthTask(Context activityContext, AuthentificationMode authMode, DjMixRemoteMedia.RemoteServices serviceToAuth, Object authWrapper) {
		mAuthMode = authMode;
		mAuthToService = serviceToAuth;
		mAuthWrapper = authWrapper;
		// Non-Activity contexts are dropped and this stays null; then no dialog is shown, and
		// onPostExecute neither saves the token nor shows a toast.
		if (activityContext instanceof Activity) {
			mActivityContext = activityContext;
		}
	}

	public AuthTask(Context activityContext, AuthentificationMode authMode, DjMixRemoteMedia.RemoteServices serviceToAuth) {
		this(activityContext, authMode, serviceToAuth, null);
	}
	
	
	ProgressDialog mProgress;
	
	@Override
	protected void onPreExecute() {
		
		if (mActivityContext == null)
			return;
		
		mProgress = new ProgressDialog(mActivityContext);
		mProgress.setMessage(mActivityContext.getString(R.string.loading));
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.show();
		// Dismissing the dialog, e.g. with the back key, cancels the task with interruption.
		mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				cancel(true);
			}
		});
	}

	private String doFacebookLogin(String... logInParams) {
        String tokenStr = null;
        if (logInParams.length > 0 && mAuthWrapper instanceof ApiWrapper ) {
            final ApiWrapper wrapper = (ApiWrapper) mAuthWrapper;
            Token token = null;
            try {
            	// Any exception leaves token null, so the task returns null and the default
            	// errorMsgId is shown.
            	token = wrapper.authorizationCode(logInParams[0]);
            } catch (Exception e) {
				e.printStackTrace();
			}
            if (token != null) {
                tokenStr = token.access;
            }
        }
        return tokenStr;
    }
	
	private String doNormalLogin(String... logInParams) {
		String tokenStr = null;
		if (logInParams.length > 1 && mAuthWrapper instanceof ApiWrapper) {
			final ApiWrapper wrapper = (ApiWrapper) mAuthWrapper;
			Token token = null;
			// Null or empty credentials are rejected before any network call, with a message
			// asking for both fields.
			if (logInParams[0] == null || logInParams[0].isEmpty()
					|| logInParams[1] == null || logInParams[1].isEmpty()) {
				errorMsgId = R.string.need_to_fill_email_password_to_log_in_to_soundcloud;
				tokenStr = null;
				return tokenStr;
			}
			try {
				// Exceptions other than the three caught below propagate out of doInBackground.
				token = wrapper.login(logInParams[0], logInParams[1], "non-expiring");
			} catch (CloudAPI.InvalidTokenException e) {
				errorMsgId = R.string.wrong_username_or_password;
				token = null;
			} catch(IOException e) {
				errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
				e.printStackTrace();
				token = null;
			} catch (IllegalArgumentException e) {
				errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
				token = null;
			}
			
			if (token != null) {
				Log.i("SoundCloud Connect", "Successfully retrieve Token");
			}
			
			if (token != null) {
				tokenStr = token.access;
			}
		}
		return tokenStr;
	}
	
    @Override
    protected String doInBackground(String... logInParams) {
        String tokenStr = null;
        switch (mAuthMode) {
		case NORMAL:
			tokenStr = doNormalLogin(logInParams);
			break;
		case FACEBOOK:
			tokenStr = doFacebookLogin(logInParams);
			break;
		}
        return tokenStr;
    }
    
    public static void saveTokenSetting(DjMixRemoteMedia.RemoteServices remoteService, String token, SharedPreferences userPrefs) {
    	
    	// Without a MixSession instance the token is silently not stored.
    	if (MixSession.getDjMixInstance() == null) {
    		return;
    	}
    	MixSession.getDjMixInstance().remoteMedia().setRemoteMediaAccessToken(remoteService, token);
    }

    @Override
    protected void onPostExecute(String tokenStr) {

    	if (mProgress != null)
    		mProgress.dismiss();
    	
    	if (mActivityContext == null)
    		return;
    	
        if (tokenStr != null) {
            final SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
            saveTokenSetting(mAuthToService, tokenStr, userPrefs);
        } else {
            Toast.makeText(mActivityContext, errorMsgId, Toast.LENGTH_SHORT).show();
        }
    }

}
