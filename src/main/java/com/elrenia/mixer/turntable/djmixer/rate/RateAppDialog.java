/*
 * Shows a rating prompt with five tappable images that the back key or an outside tap cannot
 * dismiss; only an image or the close icon closes it. showDialog creates it, lets
 * Utility.setUpDialog adjust it and shows it, and onCreate then inflates the layout by name and
 * wires the images and close icon to onClick. The first three images open email feedback, the last
 * two open the store, and close also finishes the host Activity.
 */
package com.elrenia.mixer.turntable.djmixer.rate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrenia.mixer.turntable.djmixer.config.ToolsAll;
import com.elrenia.mixer.turntable.djmixer.utils.Utility;

public class RateAppDialog extends Dialog implements View.OnClickListener {
    private ImageView imgOne, imgTwo, imgThree, imgFour, imgFive, imgCoverApp, imgCloseDialog;
    private TextView tvCancelDialog, tvSubmitDialog, tvRateUsDialog, tvContentDialog;
    /**
     * Kept as an Activity because the close branch calls finish on it and the ToolsAll helpers
     * receive it.
     */
    private Activity mContext;
    private onClickItemDialog mOnClickItemDialog;


    public void setOnClickItemDialog(onClickItemDialog onClickItemDialog) {
        this.mOnClickItemDialog = onClickItemDialog;
    }

    public RateAppDialog(Activity mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout and view ids are looked up from name strings through ToolsAll, so a renamed
        // resource fails only at run time.
        setContentView(ToolsAll.getIdLayout(mContext, "dialog_rate_app"));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Turns off back-key and outside-touch dismissal, so onClick is the only path that closes
        // the dialog.
        setCancelable(false);
        initViews();
        initEvent();
    }

    private void initViews() {
        imgOne = (ImageView) findViewById(ToolsAll.findViewId(mContext, "img_one"));
        imgTwo = (ImageView) findViewById(ToolsAll.findViewId(mContext, "img_two"));
        imgThree = (ImageView) findViewById(ToolsAll.findViewId(mContext, "img_three"));
        imgFour = (ImageView) findViewById(ToolsAll.findViewId(mContext, "img_four"));
        imgFive = (ImageView) findViewById(ToolsAll.findViewId(mContext, "img_five"));
        imgCoverApp = (ImageView) findViewById(ToolsAll.findViewId(mContext, "img_cover_app"));
        imgCloseDialog = (ImageView) findViewById(ToolsAll.findViewId(mContext, "img_dismiss_dialog_rate_app"));
        tvRateUsDialog = (TextView) findViewById(ToolsAll.findViewId(mContext, "tv_rate_us_dialog"));
        tvContentDialog = (TextView) findViewById(ToolsAll.findViewId(mContext, "tv_content_dialog"));
    }

    private void initEvent() {
        imgOne.setOnClickListener(this);
        imgTwo.setOnClickListener(this);
        imgThree.setOnClickListener(this);
        imgFour.setOnClickListener(this);
        imgFive.setOnClickListener(this);
        imgCloseDialog.setOnClickListener(this);
    }

    public static void showDialog(Activity activity) {
        RateAppDialog mRateAppDialog = new RateAppDialog(activity);
        // Runs before show, so onCreate has not run yet and the views are still unset at this
        // point.
        Utility.setUpDialog(mRateAppDialog,activity);
        mRateAppDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Compares view references rather than ids, and each branch starts its action before
        // dismissing. For example, tapping imgThree opens email feedback and tapping imgFour opens
        // the store page.
        if (v == imgOne) {
            ToolsAll.showEmailFeedback(mContext);
            dismiss();
        } else if (v == imgTwo) {
            ToolsAll.showEmailFeedback(mContext);
            dismiss();
        } else if (v == imgThree) {
            ToolsAll.showEmailFeedback(mContext);
            dismiss();
        } else if (v == imgFour) {
            ToolsAll.gotoMarket(mContext);
            dismiss();
        } else if (v == imgFive) {
            ToolsAll.gotoMarket(mContext);
            dismiss();
        } else if (v == imgCloseDialog) {
            // Dismisses first, then finishes the Activity that hosts the dialog.
            dismiss();
            mContext.finish();
        }
    }

    public interface onClickItemDialog {
        void onClickCancel();

        void onClickOK();
    }
}
