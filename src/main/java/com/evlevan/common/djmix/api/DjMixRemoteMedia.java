/*
 * Java side of a native remote-media layer: each service call (search, sign-in, upload, URL
 * lookup) is a native method keyed by a RemoteServices value, and results come back through native
 * callbacks. Listener registration maps each ListenableParam to a native parameter name and a JNI
 * callback signature, using two arrays indexed by the enum's ordinal, and hands both to the shared
 * DjMixListening registry under the REMOTE_MEDIA target. Query results arrive as bytes and are
 * decoded to text here.
 */
package com.evlevan.common.djmix.api;

import android.content.Context;

public class DjMixRemoteMedia extends DjMixListening {
    public static final int HANDLE_URL_FROM_COLLECTION = 0;
    public static final int HANDLE_URL_FROM_SHARE = 1;
    /**
     * These three values are the possible settings of handleUrlFromActivityId.
     */
    public static final int NO_URL_HANDLING = -1;

    public void init(Context activityContext) {

    }

    public enum RemoteServices {
        SOUNDCLOUD, MIXCLOUD, RDIO
    }

    public enum ListenableParam {
        REMOTE_ITEM, QUERY_PROGRESS, GLOBAL_UPLOAD_STARTED, GLOBAL_UPLOAD_CANCELLED, GLOBAL_UPLOAD_TERMINATED
    }

    /**
     * Parallel to ListenableParam: entry i is the native name for the constant whose ordinal is i,
     * so reordering the enum without this array sends callbacks to the wrong parameter, and a new
     * constant with no entry throws ArrayIndexOutOfBoundsException.
     */
    private String[] ListenableParamName = {
            "remote_item",
            "query_progress",
            "upload_started",
            "upload_cancelled",
            "upload_terminated"
    };

    public int handleUrlFromActivityId = NO_URL_HANDLING;

    /**
     * JNI method signatures of the callback the native side invokes, in the same ordinal order:
     * REMOTE_ITEM gets an int, QUERY_PROGRESS a double, and the three upload events a String, all
     * returning void.
     */
    private String[] callbackSignature = {
            "(I)V", "(D)V", "(Ljava/lang/String;)V", "(Ljava/lang/String;)V",
            "(Ljava/lang/String;)V"
    };

    public native boolean anotherInstanceStarted(String activityUUID);

    public native boolean query(RemoteServices sourceID,
                                String queryStr, String userID, int offset, int size, int type);

    public native boolean callCallbackProgressMethod(
            long obj, long queryKey, int total, int current);

    public native String getServiceName(RemoteServices sourceID);

    public native void createUploadDetails(RemoteServices sourceID,
                                           String title, String description, String tags, String sharing, String genre);

    public native void fillSoundCloudExtraUploadDetails(String sharingURL,
                                                        String podName, boolean isDownloadable);

    public native void uploadTrack(RemoteServices sourceID);

    public native String getUrl(RemoteServices sourceID, String trackKey);

    public native void queryCanceled(RemoteServices sourceID, boolean release);

    public native boolean ensureLogin(RemoteServices sourceID);

    public native String getAuthUserName(RemoteServices sourceID);

    public native String getAuthAppClientId(RemoteServices sourceID);

    public native String getAuthAppClientSecret(RemoteServices sourceID);

    public native String getAuthToken(RemoteServices sourceID);

    public native String getAuthSecret(RemoteServices sourceID);

    public native String setRemoteMediaAuthCodeAndGetAccessToken(
            RemoteServices sourceID, String code);

    public native void setRemoteMediaAccessToken(RemoteServices sourceID,
                                                 String accessToken);

    public native void setRemoteMediaLogout(RemoteServices sourceID);

    public native boolean hasAuthInfo(RemoteServices sourceID);

    public native String getAuthUserImageUrl(RemoteServices sourceID);

    public native String getRemoteMediaUserProperty(
            RemoteServices sourceID, String propertyName);

    public native String getUrlHttpHeaders(RemoteServices sourceID);

    public native boolean registerListenerToUploadTask(String dataId,
                                                       String dataType, String fileId,
                                                       String listenableParam, String callbackSignature, Object obj);

    public native void unRegisterListenerFromUploadTask(String fileId,
                                                        Object obj);

    public native void addTrackEntry(String objectId, String title,
                                     long duration);

    public native void cancelUpload(String fileId);

    public native byte[] getQueryResultPropertyB(String queryKey);

    /**
     * Returns an empty string when the native side has no bytes for the key, and null if UTF-8
     * decoding throws, so callers can tell "nothing stored" from "decode failed".
     */
    public String getQueryResultProperty(String queryKey) {
        byte[] propertyb = getQueryResultPropertyB(queryKey);
        if (propertyb == null)
            return "";
        try {
            String property = new String(propertyb, "UTF-8");
            return property;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For QUERY_PROGRESS (ordinal 1) this registers "query_progress" with signature "(D)V", so obj
     * must expose a matching void method taking a double.
     */
    public boolean registerListener(ListenableParam paramCallbackToRegister, String instanceUUID, Object obj) {
        String paramHash = getClassName(obj);

        return registerListener(
                CBTarget.REMOTE_MEDIA, ListenableParamName[paramCallbackToRegister.ordinal()],
                paramHash, instanceUUID, callbackSignature[paramCallbackToRegister.ordinal()], obj);
    }

    public boolean unRegisterListener(Object obj) {
        return unRegisterListener(CBTarget.REMOTE_MEDIA, obj);
    }
}
