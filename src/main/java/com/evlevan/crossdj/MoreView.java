/*
 * A RelativeLayout panel that lays out its CrossButtons once the layout is inflated.
 * onFinishInflate looks up the buttons into fields, gives each a size-change listener that scales
 * its icon from the button height, and rewires layout rules for the current orientation. In
 * portrait, onMeasure then splits the measured width between the automix, record and my-mixes
 * rows, so the fields set during inflation must exist before measuring. The settings, quantize and
 * keylock buttons are registered as layout sources for the activity's tutorial view after
 * inflation and on attach, and are removed on detach.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;

public final class MoreView extends RelativeLayout {

    /**
     * Stays null when the inflated layout has no record button; in that case the my-mixes button
     * gets the icon sizing instead.
     */
    private CrossButton mRecordBtn = null;

    private CrossButton mAutomixBtn = null;

    /**
     * Kept as plain Views because only their layout widths are set here; mMyMixesBtn is cast to
     * CrossButton only when there is no record button.
     */
    private View mAutomixShuffleBtn, mMyMixesBtn;

    /**
     * These three buttons are the ones whose layout changes feed the tutorial view.
     */
    private CrossButton mSettingsBtn, mQuantizeBtn, mKeylockBtn;

    /**
     * Only repositioned in landscape, where it is placed under the keylock button and matched to
     * its left and right edges.
     */
    private RelativeLayout monitorLayout = null;

    public MoreView(Context context) {
        this(context, null);
    }

    public MoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Scales the icon to half of the inset size and shifts the text past it
    private void sizeButton(CrossButton crossButton, int newHeight) {

        // Worked example: inset 8px gives leftSide 16, so a height of 96 gives size 80; an icon
        // 40px high gets scale 80/2/40 = 1.0, which makes the icon exactly half the inner height.
        float buttonsDensity;

        float leftSide = getResources().getDimension(R.dimen.btn_more_inset) * 2;
        float size = newHeight - leftSide;

        Drawable buttonDrawable = crossButton.getDrawable();

        // Floating-point division, so the drawable needs a positive intrinsic height; a height of
        // -1 or 0 yields a negative or infinite scale rather than an exception.
        buttonsDensity = size / 2 / buttonDrawable.getIntrinsicHeight();

        float pixelDensity = getResources().getDisplayMetrics().density;
        // Left padding is the scaled icon width plus 10dp, so the text starts past the icon. With
        // density 2 and a 40px-wide icon at scale 1.0 this is 20 + 40 = 60px.
        crossButton.setPadding((int) (pixelDensity * 10 + buttonDrawable.getIntrinsicWidth() * buttonsDensity), crossButton.getPaddingTop(), crossButton.getPaddingRight(), crossButton.getPaddingBottom());

        Matrix mat = new Matrix();
        mat.setScale(buttonsDensity, buttonsDensity);
        // The vertical offset of size/4 centres an icon of height size/2 inside the inner height.
        // The horizontal offset is minus the scaled icon width, whereas the tuto and keylock
        // listeners translate by plus the padding.
        mat.postTranslate(-buttonDrawable.getIntrinsicWidth() * buttonsDensity, size / 4);
        crossButton.setImageMatrix(mat);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The layout params are written before super.onMeasure so that the RelativeLayout measure
        // in this same pass already uses the new widths.
        final Configuration configuration = getResources().getConfiguration();

        switch (configuration.orientation) {
            case android.content.res.Configuration.ORIENTATION_PORTRAIT:
                int activityWidth = MeasureSpec.getSize(widthMeasureSpec);
                // Integer division, so the two widths can fall one pixel short of the total: 1000
                // gives 666 and 333. For 900 they are 600 and 300.
                int width1 = activityWidth * 2 / 3;
                int width2 = activityWidth / 3;
                ((LayoutParams) mAutomixBtn.getLayoutParams()).width = width1;
                // A layout variant without a record button leaves only the automix button at the
                // wider width.
                if (mRecordBtn != null)
                    ((LayoutParams) mRecordBtn.getLayoutParams()).width = width1;
                ((LayoutParams) mAutomixShuffleBtn.getLayoutParams()).width = width2;
                ((LayoutParams) mMyMixesBtn.getLayoutParams()).width = width2;
                break;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        monitorLayout = (RelativeLayout) findViewById(R.id.monitorCueLayout);

        CrossButton tutoButton = null;

        // The settings, quantize, store, automix and keylock lookups are cast and dereferenced
        // without a null check, so the layout must contain those ids.
        mSettingsBtn = (CrossButton) findViewById(R.id.settingsButton);
        // Only the will-change callback does any work, so icons are recomputed from the new height
        // before the size change is applied; the has-changed callbacks are left empty.
        mSettingsBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(mSettingsBtn, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });
        // The tutorial button is optional. Its listener repeats sizeButton's scaling and padding
        // but translates the icon by plus the padding, not minus its width.
        tutoButton = (CrossButton) findViewById(R.id.tutoButton);
        if (tutoButton != null) {
            final CrossButton crossButton = tutoButton;
            crossButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    float buttonsDensity;

                    float leftSide = getResources().getDimension(R.dimen.btn_more_inset) * 2;
                    float size = h - leftSide;

                    Drawable buttonDrawable = crossButton.getDrawable();

                    buttonsDensity = size / 2 / buttonDrawable.getIntrinsicHeight();

                    float pixelDensity = getResources().getDisplayMetrics().density;
                    int padding = (int) (buttonDrawable.getIntrinsicWidth() * buttonsDensity + pixelDensity * 10);
                    crossButton.setPadding(padding, crossButton.getPaddingTop(), crossButton.getPaddingRight(), crossButton.getPaddingBottom());

                    Matrix mat = new Matrix();
                    mat.setScale(buttonsDensity, buttonsDensity);
                    mat.postTranslate(padding, size / 4);
                    crossButton.setImageMatrix(mat);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

                }
            });
        }
        mQuantizeBtn = (CrossButton) findViewById(R.id.quantizeButton);
        mQuantizeBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(mQuantizeBtn, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        // Captured as a final local so the anonymous listener and the later visibility and
        // layout-rule code can both reach it.
        final CrossButton crossButton = (CrossButton) findViewById(R.id.storeButton);
        crossButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(crossButton, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        // In the layout editor the rest is skipped: the record, my-mixes, automix and keylock
        // lookups, the orientation rules and tutorial registration, which needs the context to be
        // a CrossDJActivity.
        if (isInEditMode()) {
            return;
        }

        final Resources resources = getContext().getResources();
        resources.getString(R.string.app_name);

        mRecordBtn = (CrossButton) findViewById(R.id.recordMoreViewButton);
        mMyMixesBtn = findViewById(R.id.myMixesButton);

        // Exactly one of the two bottom buttons gets icon sizing. If there is no record button,
        // mMyMixesBtn is assumed to be a CrossButton, and the cast fails otherwise.
        if (mRecordBtn != null) {
            mRecordBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    sizeButton(mRecordBtn, h);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

                }
            });
            mRecordBtn.setTextColor(Color.WHITE);
        } else {
            ((CrossButton) mMyMixesBtn).setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    sizeButton(((CrossButton) mMyMixesBtn), h);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

                }
            });
        }
        mAutomixShuffleBtn = findViewById(R.id.autoMixListButton);
        mAutomixBtn = (CrossButton) findViewById(R.id.autoMixButton);
        mAutomixBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(mAutomixBtn, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        mKeylockBtn = (CrossButton) findViewById(R.id.keylockButton);
        mKeylockBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                float buttonsDensity;

                float leftSide = getResources().getDimension(R.dimen.btn_more_inset) * 2;
                float size = h - leftSide;

                Drawable buttonDrawable = mKeylockBtn.getDrawable();

                buttonsDensity = size / 2 / buttonDrawable.getIntrinsicHeight();

                float pixelDensity = getResources().getDisplayMetrics().density;
                int padding = (int) (buttonDrawable.getIntrinsicWidth() * buttonsDensity + pixelDensity * 10);
                mKeylockBtn.setPadding(padding, mKeylockBtn.getPaddingTop(), mKeylockBtn.getPaddingRight(), mKeylockBtn.getPaddingBottom());

                Matrix mat = new Matrix();
                mat.setScale(buttonsDensity, buttonsDensity);
                mat.postTranslate(padding, size / 4);
                mKeylockBtn.setImageMatrix(mat);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        int orientation = getResources().getConfiguration().orientation;

        // The store button is always shown and the tutorial button hidden once the view is fully
        // set up.
        crossButton.setVisibility(VISIBLE);

        if (tutoButton != null) {
            tutoButton.setVisibility(View.GONE);
        }


        // In landscape the keylock button stops aligning with the parent top and with another
        // view's top: passing 0 as the anchor clears those rules. It is stacked under the store
        // button with the default top margin.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LayoutParams params = (LayoutParams) mKeylockBtn.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.storeButton);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);
            params.addRule(RelativeLayout.ALIGN_TOP, 0);

            // The monitor/cue block then follows directly below keylock and spans the same width.
            params = (LayoutParams) monitorLayout.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.keylockButton);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.keylockButton);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.keylockButton);
        } else {
            // In portrait only the settings button is moved, so that it sits below the store
            // button.
            LayoutParams params = (LayoutParams) mSettingsBtn.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.storeButton);
        }

        registerViewLayoutForTuto();
    }

    /**
     * Casts the context to CrossDJActivity, which throws ClassCastException for any other host, so
     * every caller runs only outside edit mode. If the activity has no tutorial view, nothing is
     * registered.
     */
    private void registerViewLayoutForTuto() {
        CrossDJActivity activity = (CrossDJActivity) getContext();
        DynamicTutoView tutoView = activity.tutoView;

        if (tutoView != null) {
            if (mSettingsBtn != null) {
                mSettingsBtn.addOnLayoutChangeListener(tutoView);
            }
            if (mQuantizeBtn != null) {
                mQuantizeBtn.addOnLayoutChangeListener(tutoView);
            }
            if (mKeylockBtn != null) {
                mKeylockBtn.addOnLayoutChangeListener(tutoView);
            }
        }
    }

    /**
     * Removes the same three buttons registered by registerViewLayoutForTuto, with the same null
     * checks, so detaching leaves the tutorial view with no references to this panel's buttons.
     */
    private void unRegisterViewLayoutForTuto() {
        CrossDJActivity activity = (CrossDJActivity) getContext();
        DynamicTutoView tutoView = activity.tutoView;

        if (tutoView != null) {
            if (mSettingsBtn != null) {
                mSettingsBtn.removeOnLayoutChangeListener(tutoView);
            }
            if (mQuantizeBtn != null) {
                mQuantizeBtn.removeOnLayoutChangeListener(tutoView);
            }
            if (mKeylockBtn != null) {
                mKeylockBtn.removeOnLayoutChangeListener(tutoView);
            }
        }
    }

    /**
     * Registers again on each attach, which restores the tutorial listeners after an earlier
     * detach has removed them.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        registerViewLayoutForTuto();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }
        unRegisterViewLayoutForTuto();
    }

    /**
     * Only forwards to the superclass; button icons are resized through each button's own
     * size-change listener, not here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
