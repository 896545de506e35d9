/*
 * Home screen: onCreate loads its layout by resource name, schedules an update check, looks up and
 * wires buttons, and requests native and banner ads. Views are found by string id through
 * ToolsAll, so the layout must provide txt_las, more_app, rate_app and tv_remove_ads. A back press
 * outside a three-second window shows a more-apps dialog; only a press inside that window finishes
 * the activity.
 */
package com.elrenia.mixer.turntable.djmixer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;
import com.elrenia.mixer.turntable.djmixer.config.VictoryAction;
import com.elrenia.mixer.turntable.djmixer.ma.MoreAppDialog;
import com.elrenia.mixer.turntable.djmixer.update.NewUpdateDialog;
import com.elrenia.mixer.turntable.djmixer.utils.Utility;
import com.elrenia.mixer.turntable.djmixer.utils.Utils;

public class MainActivity extends Activity {
    /**
     * Assigned in transparentStatusAndNavigation and reset to null in onDestroy, so
     * getMainActivity may return null and callers must check.
     */
    public static MainActivity mainActivity;

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    private TextView txtLaS;
    private TextView moreApp;
    private TextView tvRemoveAds;

    private TextView tvRateApp;

    private boolean isFirst = true;
    private int numberBackApp = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved from its resource name rather than a generated constant, so
        // renaming activity_default breaks this lookup.
        setContentView(ToolsAll.getIdLayout(this, "activity_default"));

        checkUpdate();
        // initViews must run before initEvent, which sets listeners on txtLaS and tvRateApp;
        // initViews is what assigns those fields, so reversed they would still be null.
        initViews();
        initEvent();
        test();
        showAds();
        logCheck();
    }

    private void logCheck() {
        Log.e("aaa", "logCheck: aaaa Vô BackPress");
    }

    private void checkUpdate() {
        // The no-argument Handler uses the calling thread's looper, here the main thread, so the
        // update check runs on the UI thread 7000 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NewUpdateDialog.checkVersionUpdate(MainActivity.this);
            }
        }, 7000);

    }


    private void test() {
    }


    /**
     * Clears translucent status and lets the window draw the system bar backgrounds itself. It
     * also publishes this instance through the static field.
     */
    private void transparentStatusAndNavigation() {
        mainActivity = this;
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    private void initViews() {
        txtLaS = findViewById(ToolsAll.findViewId(this, "txt_las"));
        moreApp = findViewById(ToolsAll.findViewId(this, "more_app"));
        tvRateApp = findViewById(ToolsAll.findViewId(this, "rate_app"));
        tvRemoveAds = findViewById(ToolsAll.findViewId(this, "tv_remove_ads"));
        showAds2();
        tvRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewUpdateDialog dialog = new NewUpdateDialog(MainActivity.this);
                Utility.setUpDialog(dialog, MainActivity.this);
                dialog.show();
            }
        });
        moreApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMoreApp();
            }
        });
    }

    private void clickMoreApp() {
        MoreAppDialog dialog = new MoreAppDialog(this, 1);
        Utility.setUpDialog(dialog, this);
        dialog.show();
    }

    private void showAds2() {
        Utils.initNativeAdMod(this, "ln_native", "NativeAd@admob");
    }

    private void showRemoveAds() {
    }


    private void initEvent() {
        txtLaS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tvRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void showAds() {
        // ln_banner is the placement key and ln_banner3 the name of the container view, so the
        // layout needs a view with that id.
        VictoryAction.showBanner(this, "ln_banner", "ln_banner3");
    }


    /**
     * Both static helpers toggle the ln_banner view of whatever activity is passed, so that
     * activity's layout must contain it.
     */
    public static void goneView(Activity activity) {
        activity.findViewById(ToolsAll.findViewId(activity, "ln_banner")).setVisibility(View.GONE);

    }

    public static void visibleView(Activity activity) {
        activity.findViewById(ToolsAll.findViewId(activity, "ln_banner")).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Time of the last press that showed the dialog, starting at 0 so the first press shows it.
     * Example: a dialog at t sets this to t; a press at t+2500 is not above t+3000 and exits,
     * while one at t+3500 shows the dialog again.
     */
    private long back_pressed;

    private void onBack() {
        // First back press within the interval shows the more-apps dialog; a second one exits
        if (System.currentTimeMillis() > back_pressed + 3000) {
            MoreAppDialog dialog = new MoreAppDialog(this, 0);
            Utility.setUpDialog(dialog, this);
            dialog.show();
            back_pressed = System.currentTimeMillis();
        } else {
            logCheck();
            super.onBackPressed();

        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the static reference keeps a finished activity from being reachable through
        // getMainActivity.
        mainActivity = null;


        Toast.makeText(this, "Exit File!", Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    public void clickAdsEdit(View view) {
    }

    public void onCheck(View view) {
    }

}
