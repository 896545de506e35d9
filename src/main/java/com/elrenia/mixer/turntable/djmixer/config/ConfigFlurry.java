/*
 * Fetches Flurry remote config, parses it into the app's more-apps and update records, and keeps
 * ad ids and back-press counters in SharedPreferences. funcQueryFlurry builds the agent, registers
 * a listener and starts a fetch. A successful fetch activates the config, and activation runs
 * initData at most once per query. initData reads the "ma" and "updatev" strings and passes each
 * through SecurityUtils.decode. It parses the result as JSON and hands each app entry to
 * MoreAppDialog and the update record to NewUpdateDialog. Every preference accessor opens the
 * private preferences file named after the package and touches one key.
 */
package com.elrenia.mixer.turntable.djmixer.config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.elrenia.mixer.turntable.djmixer.ma.MoreAppDialog;
import com.elrenia.mixer.turntable.djmixer.ma.MoreAppObject;
import com.elrenia.mixer.turntable.djmixer.update.NewUpdateDialog;
import com.elrenia.mixer.turntable.djmixer.update.UpdatedModel;
import com.elrenia.mixer.turntable.djmixer.utils.SecurityUtils;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryConfig;
import com.flurry.android.FlurryConfigListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigFlurry {
    public static String TAG = ConfigFlurry.class.getName();
    public static ArrayList<MoreAppObject> listMoreAppObject = new ArrayList<>();
    public static ArrayList<UpdatedModel> mListUpdateVersion = new ArrayList<>();

    static void funcQueryFlurry(final Activity activity, final String flurryID) {
        try {

            // These static flags are shared by every call, so they are reset before each fetch.
            // Without this, a query that follows an earlier completed one would never reach
            // initData.
            isCheckQuery = false;
            isCheckChangeScreen = false;
            // The agent is built with the id before the config singleton is obtained and given its
            // listener.
            new FlurryAgent.Builder().build(activity, flurryID);
            final FlurryConfig mFlurryConfig = FlurryConfig.getInstance();
            mFlurryConfig.registerListener(new FlurryConfigListener() {
                @Override
                public void onFetchSuccess() {
                    // Activation applies the fetched values; its completion callback below is
                    // where parsing happens.
                    mFlurryConfig.activateConfig();
                    Log.e("TAGGGGG", "onFetchSuccess");
                }

                @Override
                public void onFetchNoChange() {

                }

                @Override
                public void onFetchError(boolean b) {
                    Log.e("TAGGGGG", "onFetchError");
                    // Marks the failed fetch; the flag is cleared again at the start of the next
                    // funcQueryFlurry call.
                    if (!isCheckChangeScreen)
                        isCheckChangeScreen = true;
                }

                @Override
                public void onActivateComplete(boolean b) {
                    Log.e("TAGGGGG", "onActivateComplete");

                    // Parse the remote config only once per query
                    if (!isCheckQuery) {
                        initData(mFlurryConfig, activity);
                        isCheckQuery = true;
                    }
                }
            });
            mFlurryConfig.fetchConfig();
        } catch (Exception e) {
            Log.e("TAGGGGG", "Exception__total: " + e.getMessage());
            e.printStackTrace();
        }

    }

    private static boolean isCheckQuery = false;
    private static boolean isCheckChangeScreen = false;

    /**
     * An error in the apps list ends that list only; the update info is still read. The
     * "-1" default used when a key is absent is still passed to decode.
     */
    private static void initData(FlurryConfig mFlurryConfig, Activity activity) {
        try {
            JSONArray jsArray = null;

            int size = 0;
            // Reused for both the apps and the update payloads, each decoded from its own config
            // key.
            String strDecodeFlurry = null;
            try {
                String strQueryFlurry = mFlurryConfig.getString("ma", "-1");

                strDecodeFlurry = SecurityUtils.decode(strQueryFlurry);

                JSONObject jsMain = new JSONObject(strDecodeFlurry);
                jsArray = jsMain.getJSONArray("apps");
                // All eight fields of each entry must be present. priority is read as a string and
                // parsed, so "5" becomes 5, while "high" throws NumberFormatException. That ends
                // the loop, but the earlier entries have already been given to MoreAppDialog.
                size = jsArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject mObject = jsArray.getJSONObject(i);
                    MoreAppObject moreAppObject = new MoreAppObject(mObject.getString("pkm"), mObject.getString("icon"), mObject.getString("des"),
                            mObject.getString("cover"), mObject.getString("title"), Integer.parseInt(mObject.getString("priority")),
                            mObject.getString("numberRate"), mObject.getString("totalDownload"));

                    MoreAppDialog.setMoreAppObject(moreAppObject);

                }
            } catch (Exception e) {
                Log.e("TAGGGGG", "Exception_onActivateComplete: " + e.getMessage());
                e.printStackTrace();
            }

            // Update info is read even if the apps section failed to parse.
            String strUpdateFlurry = mFlurryConfig.getString("updatev", "-1");
            strDecodeFlurry = SecurityUtils.decode(strUpdateFlurry);
            // Every update field is required. A missing key throws JSONException into the outer
            // catch, so setmUpdatedModel is not called for that activation.
            JSONObject jsonObject = new JSONObject(strDecodeFlurry);
            UpdatedModel updatedModel = new UpdatedModel();
            updatedModel.setTitle(jsonObject.getString("title"));
            updatedModel.setDes(jsonObject.getString("des"));
            updatedModel.setStatus(jsonObject.getInt("status"));
            updatedModel.setUrl(jsonObject.getString("url"));
            updatedModel.setUrl(jsonObject.getString("url"));
            updatedModel.setForce(jsonObject.getBoolean("force"));
            updatedModel.setVersionCode(jsonObject.getInt("version_code"));
            NewUpdateDialog.setmUpdatedModel(updatedModel);

        } catch (Exception e) {
            Log.e("TAGGGGG", "Exception_onActivateComplete: " + e.getMessage());
            e.printStackTrace();
        }


    }

    private static final String ID_BANNER_FB = "ID_BANNER_FB";
    private static final String ID_NATIVE_FB = "ID_NATIVE_FB";
    private static final String ID_NATIVE_BANNER_FB = "ID_NATIVE_BANNER_FB";
    private static final String ID_NATIVE_BANNER_ADMOB = "ID_NATIVE_BANNER_ADMOB";
    private static final String CHECK_FB = "CHECK_FB";
    /**
     * The stored key is "ID_NATIVE_ADS", not the constant's name; changing it would stop
     * getIdNativeAdMob finding values already saved.
     */
    private static final String ID_NATIVE_ADMOB = "ID_NATIVE_ADS";
    private static final String ID_BANNER_ADMOB = "ID_BANNER_ADMOB";

    /**
     * Each setter writes a single key with apply. apply updates the in-memory preferences at once
     * and writes to disk in the background, so a getter called right after sees the new value.
     */
    private static void setIdBannerFacebook(Activity activity, String idAds) {

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ID_BANNER_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeFacebook(Activity activity, String idAds) {

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ID_NATIVE_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeBannerFacebook(Activity activity, String idAds) {

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ID_NATIVE_BANNER_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeBannerAdMob(Activity activity, String idAds) {

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ID_NATIVE_BANNER_ADMOB, idAds);
        editor.apply();
    }

    private static void setEnableFB(Activity activity, String idAds) {

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CHECK_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeAdMob(Activity activity, String idAds) {

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ID_NATIVE_ADMOB, idAds);
        editor.apply();
    }

    private static void setIdBannerAdMob(Activity activity, String idAds) {

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ID_BANNER_ADMOB, idAds);
        editor.apply();
    }

    /**
     * Getters return an empty string when their key was never written, so callers must check for
     * that rather than null.
     */
    public static String getIdBannerFB(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        return prefs.getString(ID_BANNER_FB, "");
    }

    public static String getIdNativeFB(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        return prefs.getString(ID_NATIVE_FB, "");
    }

    public static String getIdNativeBannerFB(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        return prefs.getString(ID_NATIVE_BANNER_FB, "");
    }

    public static String getIdNativeBannerAdMob(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        return prefs.getString(ID_NATIVE_BANNER_ADMOB, "");
    }

    public static String getEnableFB(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        return prefs.getString(CHECK_FB, "");
    }

    public static String getIdBannerAdMob(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        return prefs.getString(ID_BANNER_ADMOB, "");
    }


    public static String getIdNativeAdMob(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        return prefs.getString(ID_NATIVE_ADMOB, "");
    }


    private static final String NUMBER_BACK_APP = "NUMBER_BACK_APP";

    public static void setNumberBackApp(Activity activity, int num) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NUMBER_BACK_APP, num);
        editor.apply();
    }

    /**
     * Defaults to 1, not 0, when no count has been saved yet.
     */
    public static int getNumberBackApp(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        return prefs.getInt(NUMBER_BACK_APP, 1);
    }


    private static final String NUMBER_BACK_FILE = "NUMBER_BACK_FILE";

    public static void setNumberBackFile(Activity activity, int num) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NUMBER_BACK_FILE, num);
        editor.apply();
    }

    /**
     * Like getNumberBackApp, defaults to 1 for its own separate key.
     */
    public static int getNumberBackFile(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        return prefs.getInt(NUMBER_BACK_FILE, 1);
    }


}
