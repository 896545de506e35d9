/*
 * A plain dialog that shows a caller-supplied update message and hands both button clicks to an
 * onEventClick listener instead of acting on them itself. The layout and view ids are looked up by
 * resource name in onCreate. The text from the four-argument constructor is applied once, when
 * onCreate runs; the one-argument constructor leaves it null. What happens after a click is up to
 * the listener, which can call showUpdateApp to open the store URL or dismissDialogUpdate, which
 * closes only when the force-dismiss flag allows it.
 */
package com.elrenia.mixer.turntable.djmixer.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;

public class UpdateVersionDialog extends Dialog implements View.OnClickListener {

    private TextView tvOkeUpdateVersion, tvCancelUpdateVersion, tvContentVersion;
    private String mContent, mUrlAppUpdate;
    private Activity mainActivity;
    private Context mContext;


    /**
     * Defaults to false, so dismissDialogUpdate does nothing until setCheckForceDismiss(true) is
     * called.
     */
    private boolean isCheckForceDismiss = false;

    public boolean isCheckForceDismiss() {
        return isCheckForceDismiss;
    }

    public void setCheckForceDismiss(boolean checkForceDismiss) {
        isCheckForceDismiss = checkForceDismiss;
    }

    public UpdateVersionDialog(Context context) {
        super(context);
        mContext = context;
    }


    public UpdateVersionDialog(Context context, String content, String urlAppUpdate, Activity mainActivity) {
        super(context);
        mContext = context;
        mContent = content;
        mUrlAppUpdate = urlAppUpdate;
        this.mainActivity = mainActivity;
    }


    private onEventClick mOnEventClick;

    public void setOnEventClick(onEventClick mOnEventClick) {
        this.mOnEventClick = mOnEventClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ToolsAll.getIdLayout(mContext,"dialog_update_version"));

        tvContentVersion = (TextView) findViewById(ToolsAll.findViewId(mContext,"tv_content_update_version_dialog"));
        tvCancelUpdateVersion = (TextView) findViewById(ToolsAll.findViewId(mContext,"btn_cancel_update_version_dialog"));
        tvOkeUpdateVersion = (TextView) findViewById(ToolsAll.findViewId(mContext,"btn_oke_update_version_dialog"));
        tvContentVersion.setText(mContent);
        initEvent();

    }

    private void initEvent() {
        tvOkeUpdateVersion.setOnClickListener(this);
        tvCancelUpdateVersion.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Buttons are matched by view id; a listener must have been set through setOnEventClick
        // before either one is clicked.
        if (view.getId() == tvCancelUpdateVersion.getId()) {
            mOnEventClick.onClickDismiss();
        } else if (view.getId() == tvOkeUpdateVersion.getId()) {
            mOnEventClick.onClickUpdate();
        }
    }

    public void dismissDialogUpdate() {
        if (isCheckForceDismiss()) {
            dismiss();
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent and dismisses only when that launch succeeds. If no
     * activity handles it, a second identical intent is tried, and any failure there ends in a
     * toast, leaving the dialog open.
     */
    public void showUpdateApp(Context mContext, String urlAppUpdate) {
        Uri uri = Uri.parse(urlAppUpdate);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mContext.startActivity(goToMarket);
            dismiss();
        } catch (ActivityNotFoundException ex) {
            try {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(urlAppUpdate));
                mContext.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(
                        mContext, "Unable to find market app", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback contract for the two buttons: cancel maps to onClickDismiss, and OK maps to
     * onClickUpdate.
     */
    public interface onEventClick {
        void onClickDismiss();

        void onClickUpdate();
    }
}
