/*
 * A settings preference that draws a row of buttons, one per configured entry, and stores the
 * chosen entry's integer value. The constructor reads the labels and values from XML. Binding
 * rebuilds the buttons on each bind and again on each enable change once a view exists. Three keys
 * get other content: a link button, a button that closes the settings with a connect request, and
 * a purchase or force-enable gate in front of the audio mix choices.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.SettingsActivity;

public class ChoiceBarPreference extends Preference{

    private LinearLayout choicePreferenceLayout;

    /**
     * Labels shown on the buttons, parallel to choiceValues by index; for the audio mix key, entry
     * 1 is rewritten at bind time.
     */
    private final CharSequence[] displayableChoices;
    private final int[] choiceValues;
    /**
     * Left without an initializer on purpose: onGetDefaultValue runs inside super(), and a field
     * initializer would run afterwards and overwrite the value it set.
     */
    private int currentValue;
    /**
     * Set during super() by onGetDefaultValue only when the XML gives a default; like currentValue
     * it must stay without an initializer.
     */
    private boolean defaultValueRead;


    /**
     * Last view bound; setEnabled only rebuilds the buttons once this is non-null.
     */
    private View mView = null;


    public ChoiceBarPreference(Context context) {
        this(context,null);
    }

    public ChoiceBarPreference(Context context, AttributeSet attrs){
        this(context,attrs,android.R.attr.preferenceStyle);
    }

    public ChoiceBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChoiceBarPreference, defStyle, 0);
        displayableChoices = a.getTextArray(0);
        // The values attribute must be an integer array resource; -1 marks it as missing.
        int valuesId = a.getResourceId(1, -1);
        if (valuesId == -1){
            throw new IllegalArgumentException("You forget to specify integer values to your entries !");
        }
        choiceValues = context.getResources().getIntArray(valuesId);
        if (displayableChoices.length != choiceValues.length){
            throw new IllegalArgumentException("Displayable entries and integer values have not the same size.");
        }
        a.recycle();
        // If onGetDefaultValue did not run during super() or found no default attribute, the first
        // choice value becomes the default.
        if (!defaultValueRead || currentValue == Integer.MIN_VALUE) {
            currentValue = choiceValues[0];
            setDefaultValue(currentValue);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the default value read earlier is the fallback if nothing is persisted
        // yet.
        currentValue = restoreValue ? getPersistedInt(currentValue) : (Integer) defaultValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Integer.MIN_VALUE marks an unreadable default, which the constructor replaces with the
        // first choice value.
        currentValue = a.getInteger(index, Integer.MIN_VALUE);
        defaultValueRead = true;
        return currentValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mView = view;
        bindButtons();
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    private void bindButtons() {
        // Clearing the container first means each bind starts from an empty row, so repeated binds
        // do not stack buttons.
        choicePreferenceLayout = (LinearLayout) mView.findViewById(R.id.choiceWidgetLayout);

        float scale = getContext().getResources().getDisplayMetrics().density;

        choicePreferenceLayout.removeAllViews();

        // Button size is 75 by 30 density-independent units; at density 2.0 this is 150 by 60
        // pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (75 * scale), (int) (30 * scale));
        params.gravity = Gravity.CENTER_VERTICAL;


        // Each special key returns early, so none of them shows the normal choice buttons.
        if (getKey().equals("fb_like")){
            if (choicePreferenceLayout.findViewWithTag("FBLikeBtn") == null){
                CrossButton likeBtn = new CrossButton(getContext(), null, R.style.preferenceButton);
                likeBtn.setPlayerIdx(10);
                likeBtn.setTag("FBLikeBtn");
                likeBtn.setTextToDisplay("Like");
                choicePreferenceLayout.addView(likeBtn, params);
                likeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/djapp")));
                    }
                });
            }
            return;
        }else if (getKey().equals("midi_control")){
            if (choicePreferenceLayout.findViewWithTag("MidiCtrlBtn") == null){
                CrossButton connectBtn = new CrossButton(getContext(),null, R.style.preferenceButton);
                connectBtn.setPlayerIdx(10);
                connectBtn.setTag("MidiCtrlBtn");
                connectBtn.setTextToDisplay("Connect");
                choicePreferenceLayout.addView(connectBtn, params);
                connectBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The result intent carries the connect flag, plus any theme change the
                        // settings activity adds, back to the activity that opened the settings,
                        // and the settings screen then closes.
                        if (getContext() instanceof Activity){
                            Intent connectIntent = new Intent();
                            connectIntent.putExtra("connectToMidiController", true);
                            ((SettingsActivity) getContext()).putThemeChangeIfNeeded(connectIntent);
                            ((Activity) getContext()).setResult(Activity.RESULT_OK, connectIntent);
                            ((Activity) getContext()).finish();
                        }
                    }
                });
            }
            return;
        }else if (getKey().equals("audio_mix_mode")){
            // Until the purchase is recorded, only a buy button and the purchase summary are
            // shown.
            if (!InAppBillingManager.isInAppPurchased("advanced_audio")){
                if (choicePreferenceLayout.findViewWithTag("AudioInApp") == null){
                    CrossButton inAppBtn = new CrossButton(getContext(),null,R.style.preferenceButton);
                    inAppBtn.setBackgroundResource(R.drawable.btn_android_green);
                    inAppBtn.setTag("AudioInApp");
                    inAppBtn.setTextToDisplay(getContext().getString(R.string.buy_in_app));
                    choicePreferenceLayout.addView(inAppBtn, params);
                    inAppBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (CrossDJApplication.iabManager != null
                                    && getContext() instanceof Activity) {
                                CrossDJApplication.iabManager.buyInapp("advanced_audio", (Activity) getContext());
                            }
                        }
                    });
                }
                setSummary(R.string.advanced_audio_in_app_summary);
                return;
            }else {
                // When disabled, only a force button is shown; clicking it removes itself and
                // enables the preference, and setEnabled then rebinds to show the choices.
                if (!isEnabled()){
                    if (choicePreferenceLayout.findViewWithTag(R.string.force) == null){
                        final CrossButton enableButton = new CrossButton(getContext(),null,R.style.preferenceButton);
                        enableButton.setPlayerIdx(10);
                        enableButton.setTag(R.string.force);
                        enableButton.setTextToDisplay(getContext().getString(R.string.force));
                        choicePreferenceLayout.addView(enableButton,params);
                        enableButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                choicePreferenceLayout.removeView(enableButton);
                                if (!isEnabled()){
                                    setEnabled(true);
                                }
                            }
                        });
                    }
                    return;
                }
                // Entry 1 is relabelled from the current channel count, so this key needs at least
                // two entries; 4 or more channels gives "Dual", fewer gives "Split".
                displayableChoices[1] = AudioDeviceManager.currentChannelsNum >= 4 ?"Dual":"Split";
            }
        }


        for(int i = 0;i < displayableChoices.length;i++){
            // Shadows the field, so the field is reached through ChoiceBarPreference.this; the
            // value also serves as the button tag, and a duplicate value gets only one button
            // because its tag is already found.
            final int currentValue = choiceValues[i];
            if(choicePreferenceLayout.findViewWithTag(currentValue) == null){
                CrossButton choiceBtn = new CrossButton(getContext(),null,R.style.preferenceButton);
                choiceBtn.setPlayerIdx(10);
                choiceBtn.setTextToDisplay(displayableChoices[i].toString());
                choiceBtn.setTag(currentValue);
                choicePreferenceLayout.addView(choiceBtn, params);
                choiceBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int value = (Integer) v.getTag();
                        boolean changed = value != ChoiceBarPreference.this.currentValue;
                        // Clicking the already selected value does nothing; a change listener that
                        // returns false also leaves the stored value and the highlight unchanged.
                        if (changed && callChangeListener(v.getTag())) {
                            ChoiceBarPreference.this.currentValue = value;
                            persistInt(ChoiceBarPreference.this.currentValue);

                            // reset the button selected state
                            for(int i = 0; i < choicePreferenceLayout.getChildCount();i++){
                                // Every child of the row is cleared, which is correct because the
                                // row holds only choice buttons at this point.
                                choicePreferenceLayout.getChildAt(i).setSelected(false);
                            }
                            // select the clicked button
                            v.setSelected(true);
                        }
                    }
                });
                // Highlights the button whose value matches the stored one, so a rebuilt row shows
                // the current selection.
                if (currentValue == ChoiceBarPreference.this.currentValue){
                    choiceBtn.setSelected(true);
                }
            }
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        int orientation = getContext().getResources().getConfiguration().orientation;
        // In portrait the root layout is switched to vertical so the button row sits below the
        // title, not beside it.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            ((LinearLayout)view).setOrientation(LinearLayout.VERTICAL);
        }
        return view;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mView != null) {
            bindButtons();
        }
    }
}
