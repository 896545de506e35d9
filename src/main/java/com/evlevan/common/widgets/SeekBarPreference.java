/*
 * Edits an integer preference with a SeekBar whose progress starts at 0, so every value is offset
 * by the minimum. Bounds, step sizes and unit labels come from XML attributes in the Android
 * namespace and in a custom one. onBindView attaches the SeekBar from the inflated layout and
 * fills in the value text. onProgressChanged snaps each move to the step size, clamps it between
 * min and max, checks it with the change listener, and persists it.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.mvlib.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private final String TAG = getClass().getName();

    private static final String ANDROIDNS = "http://schemas.android.com/apk/res/android";
    private static final String APPLICATIONNS = "http://mvlib.seekbarpref";
    private static final int DEFAULT_VALUE = 50;

    private int mMaxValue = 100;
    private int mMinValue = 0;
    private int mMaxIntermedValue = 0;
    private int mIntervalAfterIntermediate = 1;
    private int mInterval = 1;
    private String mUnitsLeft = "";
    private String mUnitsRight = "";

    private SeekBar mSeekBar;
    private TextView mStatusText;

    private int mCurrentValue;

    @SuppressWarnings("unused")
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
    }

    @SuppressWarnings("unused")
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPreference(context, attrs);
    }

    /**
     * This first SeekBar only holds the range until onBindView swaps in the one from the layout.
     */
    private void initPreference(Context context, AttributeSet attrs) {
        setValuesFromXml(attrs);
        mSeekBar = new SeekBar(context, attrs);
        // The range is max minus min because progress starts at 0. For example, min 10 and max 60
        // give progress 0..50.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);

        setWidgetLayoutResource(R.layout.seek_bar_preference);
    }

    @SuppressWarnings("SameParameterValue")
    private void setValuesFromXml(AttributeSet attrs) {
        mMaxValue = attrs.getAttributeIntValue(ANDROIDNS, "max", 100);
        // maxIntermediate defaults to max, so the second step size applies only at the maximum
        // unless it is configured.
        mMaxIntermedValue = attrs.getAttributeIntValue(APPLICATIONNS, "maxIntermediate", mMaxValue);
        mMinValue = attrs.getAttributeIntValue(APPLICATIONNS, "min", 0);
        mUnitsLeft = getAttributeStringValue(attrs, APPLICATIONNS, "unitsLeft", "");
        String units = getAttributeStringValue(attrs, APPLICATIONNS, "units", "");
        // unitsRight takes precedence, and the plain "units" attribute is its fallback.
        units = getAttributeStringValue(attrs, APPLICATIONNS, "unitsRight", units);
        mUnitsRight = units;
        String interval = null;
        try {
            // interval is parsed by hand, so a non-numeric value is logged and the step size stays
            // at 1.
            interval = attrs.getAttributeValue(APPLICATIONNS, "interval");
            if (interval != null) {
                mInterval = Integer.parseInt(interval);
            }
        } catch (Exception e) {
            Log.e(TAG, "Invalid interval value", e);
        }

        // Read after interval is parsed, so its default is the step size that was just read.
        mIntervalAfterIntermediate = attrs.getAttributeIntValue(APPLICATIONNS, "intervalIntermed", mInterval);

    }

    private String getAttributeStringValue(AttributeSet attrs, String namespace, String name, String defaultValue) {
        String value = attrs.getAttributeValue(namespace, name);
        if (value == null)
            value = defaultValue;

        return value;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // Move our seekbar to the new view we've been given.
        if (view != null) {
            // Replaces the SeekBar with the one in this layout and reapplies the range and
            // listener, because every bind may supply a new view.
            mSeekBar = (SeekBar) view.findViewById(R.id.seekBarPrefSeekBar);
            mSeekBar.setMax(mMaxValue - mMinValue);
            mSeekBar.setOnSeekBarChangeListener(this);
            if (!view.isEnabled()) {
                mSeekBar.setEnabled(false);
            }
        }
        updateView(view);
    }

    /**
     * Update a SeekBarPreference view with our current state
     *
     * @param v View to update
     */
    protected void updateView(View v) {
        try {
            // mStatusText is kept so that onProgressChanged can update the text, which means a
            // bind must happen before any progress change.
            mStatusText = (TextView) v.findViewById(R.id.seekBarPrefValue);
            mStatusText.setText(String.valueOf(mCurrentValue));
            mStatusText.setMinimumWidth(30);

            mSeekBar.setProgress(mCurrentValue - mMinValue);

            TextView unitsRight = (TextView) v.findViewById(R.id.seekBarPrefUnitsRight);
            unitsRight.setText(mUnitsRight);

            TextView unitsLeft = (TextView) v.findViewById(R.id.seekBarPrefUnitsLeft);
            unitsLeft.setText(mUnitsLeft);
        } catch (Exception e) {
            Log.e(TAG, "Error updating seek bar preference", e);
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The step size is chosen from the unsnapped value. For example, with interval 5,
        // maxIntermediate 50 and intervalIntermed 10, progress 37 rounds to 35 and progress 57
        // rounds to 60.
        int newValue = progress + mMinValue;

        int usedInterval = mInterval;
        if (newValue >= mMaxIntermedValue) {
            usedInterval = mIntervalAfterIntermediate;
        }

        // clamp to the minimum
        if (newValue < mMinValue) {
            newValue = mMinValue;
        }

        // round to the nearest interval
        else if (usedInterval != 1 && newValue % usedInterval != 0) {
            // The SeekBar keeps its raw progress; only the stored value and the text are snapped.
            newValue = Math.round(((float) newValue) / usedInterval) * usedInterval;
        }

        // clamp to the maximum, or back up to the minimum if rounding went below it
        if (newValue > mMaxValue) {
            newValue = mMaxValue;
        } else if (newValue < mMinValue) {
            newValue = mMinValue;
        }
        // change rejected, revert to the previous value
        if (!callChangeListener(newValue)) {
            // A rejected value moves the bar back to the last accepted value.
            seekBar.setProgress(mCurrentValue - mMinValue);
            return;
        }

        // change accepted, store it
        mCurrentValue = newValue;
        mStatusText.setText(String.valueOf(newValue));
        persistInt(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Refreshes the preference row only once the drag ends, not on every step.
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        // Falls back to 50 when the default attribute cannot be read as an int.
        return ta.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // With no persisted value, the current field is used, which is 0 before anything is
            // set.
            mCurrentValue = getPersistedInt(mCurrentValue);
        } else {
            int temp = 0;
            try {
                // A default that is not an Integer is logged, and 0 is persisted instead.
                temp = (Integer) defaultValue;
            } catch (Exception ex) {
                Log.e(TAG, "Invalid default value: " + defaultValue.toString());
            }
            persistInt(temp);
            mCurrentValue = temp;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Before the first bind there may be no SeekBar to update, hence the null check here and
        // in onDependencyChanged.
        if (mSeekBar != null) {
            mSeekBar.setEnabled(enabled);
        }
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);

        //Disable movement of seek bar when dependency is false
        if (mSeekBar != null) {
            mSeekBar.setEnabled(!disableDependent);
        }
    }
}
