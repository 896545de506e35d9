/*
 * Shows a titleless confirm dialog with cancel and OK text views and a native ad slot, stretched
 * to the full screen width. funcShowBackApp builds the dialog from an Activity, installs a
 * callback and shows it. On that first show, onCreate inflates the layout by name, looks up the
 * views and wires both taps to onClick. onClick calls the matching callback method and then
 * dismisses, so the callback must be set before the dialog is shown.
 */
package com.elrenia.mixer.turntable.djmixer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;
import com.elrenia.mixer.turntable.djmixer.utils.Utils;

public class BackAppDialog extends Dialog implements View.OnClickListener {
    private TextView tvCancelDialog, tvOKDialog;
    /**
     * The Activity this dialog was created with, held only by this dialog instance.
     */
    private Context mContext;
    private onClickDialog mOnClickDialog;


    /**
     * Private, so only funcShowBackApp can set the callback that onClick calls.
     */
    private void setOnClickDialog(onClickDialog onClickItemDialog) {
        this.mOnClickDialog = onClickItemDialog;
    }

    public interface onClickDialog {
        void onClickOk();

        void onClickCancel();
    }

    /**
     * Private, so instances come only from funcShowBackApp, which passes an Activity;
     * initNativeAdMob casts the context to Activity and relies on that.
     */
    private BackAppDialog(Context mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout and view ids are looked up from name strings through ToolsAll instead of R
        // constants, so a renamed resource fails at run time rather than at compile time.
        setContentView(ToolsAll.getIdLayout(mContext, "dialog_back_app"));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initViews();
        initEvent();
    }

    private void initViews() {
        tvCancelDialog = (TextView) findViewById(ToolsAll.findViewId(mContext, "tv_cancel_dialog"));
        tvOKDialog = (TextView) findViewById(ToolsAll.findViewId(mContext, "tv_ok_dialog"));
        initNativeAdMob();
    }

    /**
     * The container found by its id name is handed to Utils along with the same id name and an ad
     * label, and Utils fills it.
     */
    private void initNativeAdMob() {
        LinearLayout mNativeLayoutDialogBack = (LinearLayout) findViewById(ToolsAll.findViewId(mContext, "ln_native_ad_back_app_dialog"));
        Utils.initNativeBannerAdMobDialog((Activity) mContext, "ln_native_ad_back_app_dialog", "Native@admob", mNativeLayoutDialogBack);
    }

    private void initEvent() {
        tvCancelDialog.setOnClickListener(this);
        tvOKDialog.setOnClickListener(this);
    }

    public static void funcShowBackApp(Activity activity, final int numberBackApp) {
        BackAppDialog mBackAppDialog = new BackAppDialog(activity);
        mBackAppDialog.setOnClickDialog(new onClickDialog() {
            @Override
            public void onClickOk() {

            }

            @Override
            public void onClickCancel() {

            }
        });
        mBackAppDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Matches the tapped view by id against the two text views found in initViews; a view with
        // any other id is ignored.
        if (v.getId() == tvCancelDialog.getId()) {
            mOnClickDialog.onClickCancel();
            dismiss();
        } else if (v.getId() == tvOKDialog.getId()) {
            mOnClickDialog.onClickOk();
            dismiss();
        }
    }
}
