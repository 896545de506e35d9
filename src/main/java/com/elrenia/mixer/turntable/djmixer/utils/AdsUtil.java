/*
 * Tracks ad requests for each placement key in static state shared by the whole app, and shows a
 * loading dialog while an ad is fetched. start stores the current activity and listener, fills the
 * table that maps keys to activity class names, and initialises the ad network. When init reports
 * back, a listener is registered that reacts to ads being loaded, failing, opening and being
 * dismissed. changeScreen runs for each new screen, looks up that activity's class in the table,
 * and calls loadAds and then runAds for its key. The state of each key lives as text in six
 * StringBuilders (loading, loaded, error, showed, to-run, load-and-run), and clear removes a key
 * from all of them; every key shares one timeout Runnable and one dialog.
 */
package com.elrenia.mixer.turntable.djmixer.utils;

import a.a.a.AdCenter;
import a.a.a.AdsListener;
import a.a.a.RequestListener;
import adsdk.core.push.PushUtil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.elrenia.mixer.turntable.djmixer.dialog.LoadingStartDialog;
import com.elrenia.mixer.turntable.djmixer.update.NewUpdateDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AdsUtil {

    private static final String TAG = "AdsUtil";
    /**
     * The one pending timeout posted by checkTimeRunning; arming a new one removes the old, so
     * only the latest key can time out.
     */
    private static Runnable mRunnable;
    /**
     * Each state set holds the keys currently in that state, appended end to end; adding skips a
     * key already found by indexOf, a test is an indexOf lookup, and deleting removes the first
     * match.
     */
    private static StringBuilder adsLoaded = new StringBuilder();
    private static StringBuilder adsError = new StringBuilder();
    private static StringBuilder adsLoading = new StringBuilder();
    private static StringBuilder adsShowed = new StringBuilder();
    private static StringBuilder runAds = new StringBuilder();
    private static StringBuilder loadandrunads = new StringBuilder();
    /**
     * Maps an integer slot to {ad key, fully qualified activity class name}; start, changeScreen
     * and the init callback treat slot 0 as the startup placement.
     */
    private static HashMap<Integer, String[]> listParamAds;
    private static String hased_id = "YOUR_HASHED_ID";
    /**
     * False once the purchase flag is stored; every load, show and dialog path checks it.
     */
    private static boolean isShowads = true;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first uses
     * AdsUtil.
     */
    private static Handler handler = new Handler();
    private static LoadingStartDialog mDialog;
    private static DismissTask mDismissTask;

    /**
     * The last activity passed in or reported by the screen callbacks; it is the target for shows,
     * for listener calls and for the update check.
     */
    private static Activity mCurrentActivity;
    /**
     * Set once init succeeds with ads enabled; after that, changeScreen no longer starts the
     * slot-0 placement.
     */
    private static boolean isDataLoaded = false;

    /**
     * Key of the startup placement waiting for init to finish; onFinish sets it back to null once
     * it has been loaded and run.
     */
    private static String param_startapp = null;
    private static OnAdsUtilListener mOnAdsUtilListener;

    /**
     * Any exception from setup or init is printed and swallowed, which leaves no AdsListener
     * registered.
     */
    private static void initAdsNetwork(final Activity context, String hash_id) {
        try {
            setDefaultAds(context);
            AdCenter.init(context, hash_id, 5, new RequestListener() {
                @Override
                public void onFinish(int status, String error) {
                    Log.d(TAG, "status=" + status);
                    pushNotify(context);

                    AdCenter.setAdListener(new AdsListener() {
                        @Override
                        public void onLoaded(String params) {
                            Log.d(TAG, "onLoaded  " + params+" run ads="+isRunAds(params));
                            // Loaded is recorded and loading removed before the show decision, so
                            // a later runAds finds the key ready.
                            setAdsLoaded(params);
                            deleteAdsLoading(params);
                            // The ad is shown here only if a screen already asked for it through
                            // runAds; loadAndRunads keys are skipped because that method already
                            // called showAds itself.
                            if (isRunAds(params) && isShowads && !isAdsLoadAndRun(params)) {
                                showAds(mCurrentActivity, params);
                            }
                        }

                        @Override
                        public void onDismissed(String params) {
                            Log.d(TAG, "onDismissed  " + params + " ");
                            if(mOnAdsUtilListener!=null) {
                                if (isAdsLoaded(params)) {
                                    mOnAdsUtilListener.AdsFinished(mCurrentActivity, params);
                                }
                            }
                            dismissDialog();
                            clear(params);
                            if (mCurrentActivity != null) {
                                Log.e("AdsUtil", "onDismissed: "+mCurrentActivity+"" );
                                NewUpdateDialog.checkVersionUpdate(mCurrentActivity);
                            }
                        }

                        @Override
                        public void onError(String params, String error) {
                            Log.d(TAG, "onError " + params + ": " + error);
                            AdsUtil.setAdsError(params);
                            if(mOnAdsUtilListener!=null) {
                                if (isAdsLoading(params)) {
                                    mOnAdsUtilListener.OnAdsError(mCurrentActivity, params);
                                }
                            }
                            if (isAdsShowing(params)) {
                                clear(params);
                                dismissDialog();
                            } else if (isAdsLoading(params) && isRunAds(params)) {
                                clear(params);
                                dismissDialog();
                            } else {
                                if (isAdsLoading(params)) {
                                    deleteAdsLoading(params);
                                }
                                if (mCurrentActivity != null) {
                                    Log.e("AdsUtil", "onDismissed: "+mCurrentActivity+"" );
                                    NewUpdateDialog.checkVersionUpdate(mCurrentActivity);
                                }
                            }

                        }

                        @Override
                        public void onStartLoad(String params) {
                            Log.e("", "onStartLoad "+params );
                        }

                        @Override
                        public void onAdOpened(String params) {
                            Log.e("", "onAdOpened "+params );
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog();
                                }
                            }, 2000);
                        }
                    });

                    // Status 1 with ads enabled counts as a successful init. Example: slot 0 =
                    // {"k", "x.MainActivity"} and the current activity is x.MainActivity, so "k"
                    // gets a timeout, is loaded and run, and param_startapp returns to null; any
                    // other case only closes the dialog.
                    if (status == 1 && isShowads) {
                        isDataLoaded = true;
                        Log.d(TAG, "show ads= = = =" + param_startapp);
                        boolean isShowMain = false;
                        if(listParamAds!=null && listParamAds.get(0)!=null){
                            Log.d(TAG, "show ads= = = 11111=");
                            String myClassStr = mCurrentActivity.getClass().getName();
                            if(myClassStr.equalsIgnoreCase(listParamAds.get(0)[1])){
                                isShowMain = true;
                            }
                            Log.d(TAG, "show ads= = = 222222=");
                        }
                        if (param_startapp != null && isShowMain) {
                            Log.d(TAG, "show ads= = = 333333333=");
                            checkTimeRunning(param_startapp);
                            loadAds(mCurrentActivity, param_startapp);
                            runAds(mCurrentActivity, param_startapp);
                            param_startapp = null;
                        } else {
                            AdsUtil.dismissDialog();
                        }

                    } else {
                        AdsUtil.dismissDialog();
                    }
                }

                @Override
                public void onUpdate(boolean need_update) {
                }

                @Override
                public void onScreenStart(Object arg0) {
                    if (arg0 instanceof Activity) {
                        mCurrentActivity = ((Activity) arg0);
                    }
                }

                @Override
                public void onScreenCreated(Object arg0) {
                    if (arg0 instanceof Activity) {
                        mCurrentActivity = ((Activity) arg0);
                        Log.d(TAG, mCurrentActivity.toString());
                    }

                    changeScreen(arg0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen transitions are switched off for every activity before any other check. Matching is
     * by class name, ignoring case, and stops at the first matching entry. Example:
     * com.evlevan.crossdj.CollectionActivity matches slot 2, so "edit_screen" is loaded and then
     * run.
     */
    public static void changeScreen(Object arg0) {
        try {

            Log.d(TAG, "alllllllllooooo2 "+isDataLoaded+" "+param_startapp);
            if(arg0 instanceof Activity){
                ((Activity)arg0).overridePendingTransition(0,0);
            }
            String myClassStr = arg0.getClass().getName();
            // Nothing happens before start has built the table, or while offline.
            if(listParamAds==null)return;
            if(isNetworkAvailable(mCurrentActivity) == false)return;
            Set<Map.Entry<Integer, String[]>> list = listParamAds.entrySet();
            Iterator<Map.Entry<Integer, String[]>> i = null;
            try {
                i = list.iterator();
            }catch (Exception e){e.printStackTrace();return;}
            while (i.hasNext()) {
                Map.Entry<Integer, String[]> map = i.next();
                try {
                    if (myClassStr.equalsIgnoreCase(map.getValue()[1])) {
                        // Slot 0 is started only once: it is skipped if init has already finished
                        // or a startup key is already pending; otherwise its key is recorded and
                        // loaded and run here.
                        if(map.getKey()==0){
                            if(isDataLoaded){
                                return;
                            } else if(param_startapp!=null) return;
                        }
                        if(map.getKey()==0){
                            if(param_startapp==null) {
                                param_startapp = listParamAds.get(0)[0];
                            }
                        }

                        loadAds(mCurrentActivity, map.getValue()[0]);
                        runAds(mCurrentActivity, map.getValue()[0]);
                        return;
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Must run before changeScreen can do anything, because it builds the table; it also resets
     * isDataLoaded. The dialog is shown only when ads are enabled and slot 0 exists or a startup
     * key is left over. Init runs only while online, so an offline start registers no callbacks.
     */
    public static void start(Activity activity,String appid,OnAdsUtilListener listener) {
        mCurrentActivity = activity;
        mOnAdsUtilListener = listener;
        listParamAds = new HashMap<>();
        listParamAds.put(1, new String[]{"run_app", "com.evlevan.crossdj.CrossDJActivity"});
        listParamAds.put(2, new String[]{"edit_screen", "com.evlevan.crossdj.CollectionActivity"});
        listParamAds.put(3, new String[]{"edit_screen", "com.elrenia.mixer.turntable.djmixer.ui.save.SaveVideoActivity"});

        isShowads = !isBuy(activity);
        isDataLoaded = false;

        if (isNetworkAvailable(mCurrentActivity)) {
            if (isShowads) {
                if (listParamAds.get(0) != null && param_startapp == null) {
                    param_startapp = listParamAds.get(0)[0];
                }
                if (param_startapp != null || listParamAds.get(0) != null) showDialog(mCurrentActivity);

            }
            initAdsNetwork(activity, appid);
        }
    }

    /**
     * doInBackground does nothing; the task exists so that onPostExecute, which runs on the main
     * thread, performs the dismissal whatever thread called dismissDialog.
     */
    private static class DismissTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                Log.d(TAG, "DissmissDialog 3 " + mCurrentActivity.toString());
                if (mDialog != null && mDialog.isShowing()) {
                    Log.d(TAG, "DissmissDialog 4 ");
                    mDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Runs on every init callback, passing fixed arguments to PushUtil.startSpecial.
     */
    private static void pushNotify(Activity activity) {
        String packageNameSave = "com.pdf.editor.activities.FirstActivity";
        PushUtil.startSpecial(activity, 100, "title", "content", -1, 10, "#000000", "#000000", "callback", packageNameSave);
    }

    /**
     * Marks the key as to-run and load-and-run before loading, so onLoaded does not show it a
     * second time. It then shows at once and arms the 10 s timeout. Nothing happens if the key is
     * already loading; if ads are off or the device is offline, the key is cleared and the dialog
     * closed.
     */
    public static void loadAndRunads(Activity activity, String param) {
        mCurrentActivity = activity;
        if (isShowads && isNetworkAvailable(activity)) {
            if (!isAdsLoading(param)) {
                showDialog(activity);
                setRunAds(param);
                setAdsLoadAndRun(param);
                loadAds(activity, param);
                showAds(activity, param);
                checkTimeRunning(param);
            }
        } else {
            clear(param);
            dismissDialog();
        }
    }

    /**
     * Acts only when the key is neither loaded nor loading; the loading mark is set before the
     * call so that a repeated call skips it.
     */
    private static void loadAndShowAds(Activity activity, String param) {
        try {
            if (!isAdsLoaded(param) && !isAdsLoading(param) && isShowads) {
                setAdsLoading(param);
                AdCenter.loadAndShow(activity, param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a key as requested through loadAndRunads, which stops onLoaded from calling showAds
     * for it again.
     */
    private static void setAdsLoadAndRun(String param) {
        try {
            if (loadandrunads.indexOf(param) == -1) {
                loadandrunads.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isAdsLoadAndRun(String param) {
        if (loadandrunads.indexOf(param) != -1) {
            return true;
        }
        return false;
    }

    private static void deleteLoadAndRunAds(String param) {
        try {
            int index = loadandrunads.indexOf(param);
            if (index < 0) {
                return;
            }
            loadandrunads.delete(index, index + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The to-run mark is set first so that an ad still loading is shown by onLoaded when it
     * arrives. The cases are checked in order: loaded → show; error → clear; loading → arm the
     * timeout and show the dialog; never requested → clear, which also drops the mark just set.
     */
    public static void runAds(Activity activity, final String param) {
        mCurrentActivity = activity;
        setRunAds(param);
        Log.d(TAG, "start runAds " + isAdsLoaded(param)+ " "+isAdsLoading(param)+" "+activity.toString());
        if (isAdsLoaded(param) && isShowads && isNetworkAvailable(activity)) {
            showAds(activity, param);
            Log.d(TAG, "runAds ok");
        } else if (isAdsError(param)) {
            clear(param);
            dismissDialog();
        } else if (isAdsLoading(param) && isNetworkAvailable(activity)) {
            checkTimeRunning(param);
            if (isNetworkAvailable(activity) && isShowads) {
                Log.d(TAG, "loading now");
                showDialog(activity);
            }

        } else {
            clear(param);
            dismissDialog();
        }
    }

    /**
     * Reads boolean "a" from preferences "pref_a" opened in mode 0 (private); it is false until
     * setBilling(true) has run.
     */
    public static boolean isBuy(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref_a", 0);
        return pref.getBoolean("a", false);
    }

    private static void setBuy(Context context, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("pref_a", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("a", value);
        editor.apply();
    }

    /**
     * Only true has an effect: state is cleared, the network is told to disable ads, and the flag
     * is saved. Passing false never resets a saved flag.
     */
    public static void setBilling(Context context, boolean isBuy) {
        if (isBuy == true) {
            clearAll();
            AdCenter.setEnableAds(false);
            setBuy(context, isBuy);
        }
    }

    /**
     * Returns without a dialog for a finishing activity or after a purchase. Any existing dialog
     * is cancelled and dropped first, so at most one exists. Size example: a 1080×2400 display
     * gives (int) 1047.6 = 1047 wide and 2232 high.
     */
    private static void showDialog(Activity activity) {
        Log.d(TAG, "showDialog 1" + activity.isFinishing());
        try {
            if (activity != null && !activity.isFinishing()) {
                try {
                    if (isBuy(activity)) return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mDialog != null) {
                    mDialog.cancel();
                    mDialog.dismiss();
                    mDialog = null;
                }
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                mDialog = new LoadingStartDialog(activity);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(mDialog.getWindow().getAttributes());
                params.width = (int) ((metrics.widthPixels) * 0.97);
                params.height = (int) ((metrics.heightPixels) * 0.93);
                mDialog.getWindow().setAttributes(params);
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mDialog.getWindow().setLayout((int) ((metrics.widthPixels) * 0.97), (int) ((metrics.heightPixels) * 0.93));
                mDialog.setCancelable(true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "showDialog 3");
                        // Shown through runOnUiThread because showDialog can be reached from
                        // callback threads.
                        mDialog.show();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while a dialog is showing; a pending DismissTask is cancelled and replaced, so
     * only the newest task dismisses it.
     */
    public static void dismissDialog() {
        Log.d(TAG, "DissmissDialog 1");
        if (mDialog != null && mDialog.isShowing()) {
            if (mDismissTask != null) {
                if (!mDismissTask.isCancelled()) mDismissTask.cancel(true);
                mDismissTask = null;
            }
            Log.d(TAG, "DissmissDialog 2");
            mDismissTask = new DismissTask();
            mDismissTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The showing mark stops a second show of the same key. When a show is refused (already
     * showing, activity gone, or ads off), the key is cleared and the dialog closed so the screen
     * is not left waiting.
     */
    private static void showAds(Activity activity, String param) {
        Log.d(TAG, "show ads 1 "+isAdsShowing(param));
        if (!isAdsShowing(param) && activity!=null && !activity.isFinishing() &&  isShowads) {
            Log.d(TAG, "show ads 2");
            AdCenter.showAds(activity, param);
            setAdsShowing(param);
        } else {
            clear(param);
            dismissDialog();
        }

    }

    public static void setDefaultAds(Activity activity) {
    }

    /**
     * Loads only when the key is neither loaded nor loading, ads are on and the device is online;
     * the loading mark is set before the call so repeated screen changes do not request it twice.
     */
    public static void loadAds(Activity activity, String param) {
        try {
            Log.d(TAG, "start loadAds " + isAdsLoaded(param) + isAdsLoading(param));
            if (!isAdsLoaded(param) && !isAdsLoading(param) && isShowads && isNetworkAvailable(activity)) {
                setAdsLoading(param);
                Log.d(TAG, "show ads= = = 333333333=");
                AdCenter.loadAds(activity, param);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AdsFinished fires when a loaded ad is dismissed and when a requested ad times out;
     * OnAdsError fires when a load that was in flight fails.
     */
    public interface OnAdsUtilListener {
        void AdsFinished(Activity activity,String param);
        void OnAdsError(Activity activity,String param);
    }

    private static void setRunAds(String param) {
        try {
            if (runAds.indexOf(param) == -1) {
                runAds.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsLoaded(String param) {
        try {
            if (adsLoaded.indexOf(param) == -1) {
                adsLoaded.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsError(String param) {
        try {
            if (adsError.indexOf(param) == -1) {
                adsError.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsShowing(String param) {
        try {
            if (adsShowed.indexOf(param) == -1) {
                adsShowed.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setAdsLoading(String param) {
        if (adsLoading.indexOf(param) == -1) {
            adsLoading.append(param);
        }
    }

    private static boolean isAdsLoaded(String param) {
        if (adsLoaded.indexOf(param) != -1) {
            return true;
        }
        return false;
    }

    private static boolean isAdsError(String param) {
        boolean is = false;
        try {
            if (adsError.indexOf(param) != -1) {
                is = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    private static boolean isAdsLoading(String param) {
        if (adsLoading.indexOf(param) != -1) {
            return true;
        }
        return false;
    }

    private static boolean isRunAds(String param) {
        if (runAds.indexOf(param) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Removes the span of the first match; a key that is not present leaves the set unchanged.
     */
    private static void deleteAdsLoaded(String param) {

        try {
            int index = adsLoaded.indexOf(param);
            if (index < 0) {
                return;
            }
            adsLoaded.delete(index, index + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void deleteRunAds(String param) {

        try {
            int index = runAds.indexOf(param);
            if (index < 0) {
                return;
            }
            runAds.delete(index, index + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms one 10000 ms timeout and replaces any earlier one. At expiry, a key that was requested
     * but never loaded is cleared, the dialog is closed, and AdsFinished is sent so the caller can
     * go on; otherwise only the dialog is closed. Nothing runs if mCurrentActivity is null by
     * then.
     */
    private static void checkTimeRunning(final String param) {
        try {
            if (handler != null && mRunnable != null) {
                handler.removeCallbacks(mRunnable);
                mRunnable = null;
            }
            int milisecond = 10000;
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mCurrentActivity != null) {
                        if (isRunAds(param) && !isAdsLoaded(param)) {
                            Log.d(TAG, "Timeout: " + param);
                            clear(param);
                            dismissDialog();
                            if (mOnAdsUtilListener != null)
                                mOnAdsUtilListener.AdsFinished(mCurrentActivity,param);
                        } else {
                            dismissDialog();
                        }
                    }
                }
            };
            if (handler != null) {
                handler.postDelayed(mRunnable, milisecond);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }
    }

    /**
     * Drops the listener and empties the loaded, error, loading and to-run sets.
     */
    public static void clearAll() {
        try {
            mOnAdsUtilListener = null;
            if (adsLoaded != null) adsLoaded.setLength(0);
            if (adsError != null) adsError.setLength(0);
            if (adsLoading != null) adsLoading.setLength(0);
            if (runAds != null) runAds.setLength(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the key from all six state sets, so the next loadAds starts it from scratch.
     */
    private static void clear(String param) {
        deleteAdsLoaded(param);
        deleteAdsError(param);
        deleteAdsLoading(param);
        deleteAdsShowing(param);
        deleteRunAds(param);
        deleteLoadAndRunAds(param);
    }

    private static void deleteAdsShowing(String param) {
        try {
            int index = adsShowed.indexOf(param);
            if (index < 0) {
                return;
            }
            adsShowed.delete(index, index + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void deleteAdsError(String param) {
        try {
            int index = adsError.indexOf(param);
            if (index < 0) {
                return;
            }
            adsError.delete(index, index + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void deleteAdsLoading(String param) {
        try {
            int index = adsLoading.indexOf(param);
            if (index < 0) {
                return;
            }
            adsLoading.delete(index, index + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static boolean isAdsShowing(String param) {
        if (adsShowed.indexOf(param) != -1) {
            return true;
        }
        return false;
    }

    /**
     * True only when an active network exists and reports connected; a missing ConnectivityManager
     * counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
