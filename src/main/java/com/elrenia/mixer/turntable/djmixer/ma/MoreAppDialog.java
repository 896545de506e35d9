/*
 * Shows a nearly full-screen promotion for one other app, with its icon, banner, name,
 * description, rating and download count, taken from a MoreAppObject held in a static field.
 * setMoreAppObject must be called before showDialog. showDialog asks PackageManager whether the
 * promoted package is already installed and shows the rate dialog instead if it is. On first show,
 * onCreate inflates the layout, sets the window, finds the views, wires the close button and fills
 * the views, loading both images with Glide.
 */
package com.elrenia.mixer.turntable.djmixer.ma;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrenia.mixer.turntable.djmixer.R;
import com.elrenia.mixer.turntable.djmixer.config.ConfigFlurry;
import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;
import com.elrenia.mixer.turntable.djmixer.rate.RateAppDialog;

public class MoreAppDialog extends Dialog {
    private Activity mContext;
    private TextView tvTitleApp, tvShortDesApp, tvNumberRating, tvTotalDownload;
    private Button btn_ad_call_to_action;
    private ImageView icon_ads, imv_cover, btnCloseAds;
    /**
     * Only written to the log in initMoreApp, and it stays 0.
     */
    private int index = 0;
    /**
     * 0 means the close button also finishes the host Activity; any other value only dismisses the
     * dialog.
     */
    private int mType;
    /**
     * Shared by all instances: showDialog and initMoreApp both read whatever object was passed to
     * setMoreAppObject last.
     */
    private static MoreAppObject moreAppObject;
    private static moreAppListener mMoreAppListener;

    public MoreAppDialog(Activity mContext, int mType) {
        super(mContext);
        this.mContext = mContext;
        this.mType = mType;
    }

    /**
     * Sizes the window to 95% of the display width and 90% of its height; on a 1080 by 1920
     * display that gives 1026 by 1728 pixels.
     */
    public static void showDialog(Activity activity, final int mType) {
        MoreAppDialog moreAppDialog = new MoreAppDialog(activity, mType);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(moreAppDialog.getWindow().getAttributes());
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.95);
        layoutParams.height = (int) (displayMetrics.heightPixels * 0.9);
        moreAppDialog.getWindow().setAttributes(layoutParams);
        moreAppDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // onCreate runs on the first show(), and its initWindow then sets the layout again to full
        // width and wrapped height, so that later call sets the size the window ends up with.
        moreAppDialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.95),
                (int) (displayMetrics.heightPixels * 0.9));
        moreAppDialog.setCanceledOnTouchOutside(false);
        // getPkm is read here outside any try block, so a null moreAppObject throws at this line.
        if (!isAppInstalled(activity, moreAppObject.getPkm())) {
            moreAppDialog.show();
        } else {
            RateAppDialog.showDialog(activity);
        }

    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not on the device, and
     * that becomes false; a null context or package manager also returns false.
     */
    public static boolean isAppInstalled(Context mContext, String pkm) {
        if (mContext == null || mContext.getPackageManager() == null) return false;
        try {
            mContext.getPackageManager().getApplicationInfo(pkm, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    public static void setMoreAppObject(MoreAppObject mMoreAppObject) {
        moreAppObject = mMoreAppObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ads_year_app_dialog);
        initWindow();
        initViews();
        initEvents();
        initMoreApp();
    }

    private void initViews() {
        tvTitleApp = findViewById(R.id.tv_full_title_ads);
        tvShortDesApp = findViewById(R.id.tv_full_short_des_ads);
        btn_ad_call_to_action = findViewById(R.id.btn_full_call_to_action);
        icon_ads = findViewById(R.id.imv_full_ic_app);
        imv_cover = findViewById(R.id.imv_full_cover);
        btnCloseAds = findViewById(R.id.imv_dismiss_ads);
        tvNumberRating = findViewById(R.id.tv_full_number_rating);
        tvTotalDownload = findViewById(R.id.tv_full_total_download);
    }


    public void initWindow() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    public interface moreAppListener {
        void onFinishApp();
    }

    private void initEvents() {
        btnCloseAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType == 0) {
                    MoreAppDialog.this.dismiss();
                    mContext.finish();
                } else {
                    MoreAppDialog.this.dismiss();
                }
            }
        });
    }

    private void initMoreApp() {
        // Any exception while filling the views, including a null moreAppObject, is caught and
        // printed, and the dialog stays open with whatever was already set.
        try {
            Log.e(ConfigFlurry.TAG, moreAppObject.getName() + " index: " + index);

            tvTitleApp.setText(moreAppObject.getName());
            tvShortDesApp.setText(moreAppObject.getDes());
            // The rating and the download count are strings and are shown exactly as given, with
            // no formatting.
            tvNumberRating.setText(moreAppObject.getmNumberRate());
            tvTotalDownload.setText(moreAppObject.getmTotalDownload());
            btn_ad_call_to_action.setText("Install Now");
            imv_cover.setVisibility(View.VISIBLE);
            Log.e("sds", "initMoreApp: " + moreAppObject.getLinkBanner());
            Log.e("sds", "initMoreApp2: " + moreAppObject.getLinkIcon());
            Glide.with(mContext)
                    .load(moreAppObject.getLinkBanner())
                    .into(imv_cover);
            Glide.with(mContext)
                    .load(moreAppObject.getLinkIcon())
                    .into(icon_ads);

            btn_ad_call_to_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store page for the promoted package, then finishes the host
                    // Activity.
                    ToolsAll.launchToMarketAppPro(mContext, moreAppObject.getPkm());
                    mContext.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
