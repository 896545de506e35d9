/*
 * Shows an update prompt when a static UpdatedModel, set beforehand through setmUpdatedModel,
 * reports a version code above the installed one and a status of 1. checkVersionUpdate does that
 * comparison and, if the activity is still running, sets up and shows the dialog. The BaseDialog
 * hooks initView and initData then inflate the layout by resource name, bind the views and fill in
 * the message. The same static model drives onClick: the OK button opens the store URL, and a
 * forced update keeps the dialog up with its close control disabled.
 */
package com.elrenia.mixer.turntable.djmixer.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrenia.mixer.turntable.djmixer.base.BaseDialog;
import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;
import com.elrenia.mixer.turntable.djmixer.utils.SystemUtil;
import com.elrenia.mixer.turntable.djmixer.utils.Utility;
import com.elrenia.mixer.turntable.djmixer.utils.WebUtil;

public class NewUpdateDialog extends BaseDialog implements View.OnClickListener {

    private ImageView imvDialogUpdateVersionCover;
    private ImageView imvDialogUpdateVersionClose;
    private TextView imvDialogUpdateVersionMes;
    private Button btnDialogUpdateVersionOk;

    private Context mContext;

    public NewUpdateDialog(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Shared by every instance and by the static check; while it is null, checkVersionUpdate shows
     * nothing and initData leaves the message untouched.
     */
    private static UpdatedModel mUpdatedModel;

    public static void setmUpdatedModel(UpdatedModel mUpdatedModel) {
        NewUpdateDialog.mUpdatedModel = mUpdatedModel;
    }

    @Override
    protected void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(ToolsAll.getIdLayout(mContext, "dialog_new_update"));
        findViews();
    }

    @Override
    protected void initData() {
        if (mUpdatedModel != null) {
            imvDialogUpdateVersionMes.setText(mUpdatedModel.getDes());
            // A forced update blocks back-press cancelling and disables the close image, so the
            // dialog can only be left through the OK path.
            if (mUpdatedModel.isForce()) {
                setCancelable(false);
                imvDialogUpdateVersionClose.setEnabled(false);
            }
        }

    }

    public static void checkVersionUpdate(Activity activity) {
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, the installed version stays 0, so any model with a positive
        // version code counts as newer. For example, model 12 against installed 10 with status 1
        // shows the dialog, while status 0 shows nothing.
        int currentAppVersionCode = 0;
        if (pInfo != null) {
            currentAppVersionCode = pInfo.versionCode;
        }
        if (mUpdatedModel != null && mUpdatedModel.getVersionCode() > currentAppVersionCode){
            if(mUpdatedModel.getStatus() == 1){
                Log.e("test", "checkVersionUpdate: aaa = " + currentAppVersionCode);
                Log.e("test", "checkVersionUpdate: aaa2 = " + mUpdatedModel.getVersionCode());
                NewUpdateDialog updateVersionDialog = new NewUpdateDialog(activity);
                // Showing the dialog is skipped when the activity is already finishing.
                if (!activity.isFinishing()) {
                    Log.e("test", "checkVersionUpdate: 444 ");
                    Utility.setUpDialog(updateVersionDialog, activity);
                    updateVersionDialog.show();
                }
            }
        }



    }

    private void findViews() {
        imvDialogUpdateVersionCover = (ImageView) findViewById(ToolsAll.findViewId(mContext, "imv_dialog_update_version_cover"));
        imvDialogUpdateVersionClose = (ImageView) findViewById(ToolsAll.findViewId(mContext, "imv_dialog_update_version_close"));
        imvDialogUpdateVersionMes = (TextView) findViewById(ToolsAll.findViewId(mContext, "imv_dialog_update_version_mes"));
        btnDialogUpdateVersionOk = (Button) findViewById(ToolsAll.findViewId(mContext, "btn_dialog_update_version_ok"));
        btnDialogUpdateVersionOk.setOnClickListener(this);
        imvDialogUpdateVersionClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnDialogUpdateVersionOk) {
            // Non-forced updates close the dialog before the store is opened; forced ones leave it
            // on screen.
            if (mUpdatedModel != null && !mUpdatedModel.isForce()) {
                dismiss();
            }
            if (mUpdatedModel != null) {
                int currentVer = SystemUtil.getVersionApp((Activity) mContext);
                if (mUpdatedModel.getVersionCode() > currentVer) {
                    WebUtil.goToGooglePlay2(mContext, mUpdatedModel.getUrl());
                } else {
                    Toast.makeText(mContext, "Last version!", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (v == imvDialogUpdateVersionClose) {
            // The close image uses its pressed state as a toggle: the first click only marks it
            // pressed, and the second clears it and dismisses.
            if (imvDialogUpdateVersionClose.isPressed()) {
                imvDialogUpdateVersionClose.setPressed(false);
                dismiss();
            } else {
                imvDialogUpdateVersionClose.setPressed(true);
            }

        }
    }


}
