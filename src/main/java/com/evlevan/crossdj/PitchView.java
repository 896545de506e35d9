/*
 * Shows one player's pitch as a slider with a percent label and a round LED, and sends slider
 * moves back to the mix player. setPlayerIdx wires the slider, the side-specific images, mirroring
 * and colors, and must run before any other method that touches freqSlider. Pitch updates arrive
 * through pitchListener, which maps the value into a 0..1000 slider position using
 * pitchRangeFactor. Slider drags go the other way through onSliderProgressWillChange, using the
 * same factor. The factor comes from the shared preference "pitch_slider_range" and is reapplied
 * to the last pitch value whenever that preference changes.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ToolsAll;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossSlider;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class PitchView extends RelativeLayout
		implements MixSession.ModeListener, CrossSlider.OnCrossSliderChangeListener {

	private CrossSlider freqSlider;
	private Paint ledPainter;
	private float ledCenterX;
	private float ledCenterY;
	private float ledRadius;
	/**
	 * Fraction of the pitch range the slider spans: the range percent divided by 100, so 16 gives
	 * 0.16. It stays 0.001 until a range is applied.
	 */
	protected double pitchRangeFactor;
	private int ledColor;

	/**
	 * Index 0 selects the first image set and a left-side LED; any other value selects the "_b"
	 * images and a right-side LED. Only 1 mirrors the slider and its label.
	 */
	private int PlayerIdx;

	/**
	 * Last value passed to pitchListener, kept so that a range change can reposition the slider.
	 * It starts at 1.0, which is shown as "0.0 %".
	 */
	private double currentPitchValue;
	private Handler mGuiHandler;
	private Context mContext;

	public PitchView(Context context) {
		this(context, null);
	}

	public PitchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		PlayerIdx = 0;
		ledPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
		pitchRangeFactor = 0.001;
		currentPitchValue = 1.0;
		mGuiHandler = new Handler();
		// RelativeLayout skips onDraw by default; clearing this flag lets onDraw paint the LED
		// circle.
		setWillNotDraw(false);
	}

	public void setPlayerIdx(int idx) {
		PlayerIdx = idx;
		// Looks the slider up among the inflated children, so the layout must already be inflated;
		// every later use of freqSlider depends on this assignment.
		freqSlider = (CrossSlider) findViewById(R.id.pitchSlider);
		setBgImage(idx);
		setThumb(idx);
		// The tag tells onSliderProgressWillChange which player parameter to set.
		freqSlider.setTag(IMixPlayer.Parameters.PITCH_VALUE);
		freqSlider.setOnCrossSliderChangeListener(this);
		freqSlider.setPlayerIdx(idx);
		if (PlayerIdx == 1) {
			Utils.invertLeftToRightLayout(freqSlider);
			Utils.invertLeftToRightLayout(findViewById(R.id.labelPitch));
		}
		ledColor = ThemeUtils.getPlayerColor(idx);
		ledPainter.setColor(ledColor);
		CrossSlider.OnBlockingSliderTouchListener onTouch = new CrossSlider.OnBlockingSliderTouchListener(getContext(), freqSlider);
		freqSlider.setOnTouchListener(onTouch);
	}

	public void setThumb(int idx) {
		if (idx == 0) {
			freqSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb_temp"));
		} else {
			freqSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb_temp_b"));
		}
	}

	public void setBgImage(int idx) {
		ImageView img_bg_cross = (ImageView) findViewById(ToolsAll.findViewId(mContext, "img_bg_cross"));
		if (idx == 0) {
			img_bg_cross.setBackgroundResource(ToolsAll.getIdDrawable(mContext, "custom_bg_temp"));
		} else {
			img_bg_cross.setBackgroundResource(ToolsAll.getIdDrawable(mContext, "custom_bg_temp_b"));
		}
	}

	/**
	 * Applies the stored range at once (default 16 percent) and then keeps it current through the
	 * listener; pair this with unRegisterToPitchRangeChanges.
	 */
	public void registerToPitchRangeChanges() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		sharedPrefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		int currPitchRange = sharedPrefs.getInt("pitch_slider_range", 16);
		setPitchRange(currPitchRange);
	}

	public void unRegisterToPitchRangeChanges() {
		PreferenceManager.getDefaultSharedPreferences(getContext())
				.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	/**
	 * Held in a field so the same instance can be unregistered later; only the
	 * "pitch_slider_range" key is acted on.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					if (key.equals("pitch_slider_range")) {
						int newMax = sharedPreferences.getInt(key, 16);
						setPitchRange(newMax);
					}
				}
			};

	public void setPitchRange(int pitchRange) {
		// Converts a whole percent to a fraction, so 8 gives 0.08. Rerunning pitchListener with
		// the stored value moves the slider to where the new range puts it.
		pitchRangeFactor = pitchRange / 100.0;
		pitchListener(currentPitchValue);
	}

	@Override
	public void setBackgroundResource(int resid) {
		// Setting a background can replace the view's padding with the drawable's own padding, so
		// the current padding is saved before the call and restored after it.
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		super.setBackgroundResource(resid);
		setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	public void pitchListener(double newValue) {
		currentPitchValue = newValue;

		// Maps the pitch to a 0..1 fraction centred on 0.5, scales it by the inverse range and
		// clamps it. With factor 0.16 and value 1.04: (2-1.04)/2 = 0.48, then (0.48-0.5)/0.16+0.5
		// = 0.375, giving progress 375. A value of 1.0 always lands on 0.5, which is progress 500.
		double doubleValue = ((2.0 - newValue) / 2.0);
		float floatValue = (float) doubleValue;
		double pitchValue = Math.min(
				Math.max(0.0,
						((floatValue - 0.5)
								* (1 / pitchRangeFactor)) + 0.5),
				1.0);

		// The LED takes the player color only while the slider sits within 0.005 of centre;
		// otherwise it is black.
		if (pitchValue > 0.495 && pitchValue < 0.505) {
			ledPainter.setColor(ledColor);
		} else {
			ledPainter.setColor(Color.BLACK);
		}
		freqSlider.setProgress((int) (pitchValue * 1000.));
		// The label is the percent change from 1.0, with one decimal and an English decimal point.
		// For example, 1.04 gives "4.0 %" and 0.95 gives "-5.0 %".
		DecimalFormat pitchDecFormat = (DecimalFormat) DecimalFormat.getInstance();
		pitchDecFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
		pitchDecFormat.applyPattern("#0.0");
		final String pitchpercentString = pitchDecFormat.format((newValue - 1.0) * 100.) + " %";

		// On the main thread the label is set and the view redrawn at once. From any other thread
		// the redraw goes through postInvalidate and the label update is posted to mGuiHandler.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			freqSlider.setTextToDisplay(pitchpercentString);
			invalidate();
		} else {
			postInvalidate();
			mGuiHandler.post(new Runnable() {
				@Override
				public void run() {
					freqSlider.setTextToDisplay(pitchpercentString);
				}
			});
		}
	}

	@Override
	public void onSliderProgressWillChange(CrossSlider slider, double value) {

		// Reverses the scaling step of pitchListener by shrinking the slider fraction about 0.5 by
		// the range factor. With factor 0.16, a fraction of 0.375 sends (0.375-0.5)*0.16+0.5 =
		// 0.48.
		IMixPlayer.Parameters param = (IMixPlayer.Parameters) slider.getTag();
		MixSession.getDjMixInstance().player().setPlayerParameter(PlayerIdx, param,
				((value - 0.5f) * pitchRangeFactor) + 0.5);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// h2 is the height left after removing the slider and its bottom padding. The LED is
		// centred halfway between h2 and the full height; integer division drops any half pixel.
		int h2 = h - freqSlider.getMeasuredHeight() - freqSlider.getCrossPaddingBottom();

		ledCenterY = (h + h2) / 2;
		ledRadius = getResources().getDimension(R.dimen.pitch_led_radius);
		float space = getResources().getDimension(R.dimen.pitch_led_space);

		// The LED sits half the configured space in from the left edge for player 0, and in from
		// the right edge otherwise.
		if (PlayerIdx == 0) {
			ledCenterX = space / 2;
		} else {
			ledCenterX = w - (space / 2);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int h2 = freqSlider.getHeight();
		// Each layout pass recentres the LED vertically on the slider, replacing the value that
		// onSizeChanged set.
		ledCenterY = freqSlider.getTop() + (h2 / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(ledCenterX, ledCenterY, ledRadius, ledPainter);
	}

	protected void registerNativeListeners() {
		// Names the callback by the string "pitchListener", so that string must keep matching the
		// method's name.
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx,
				IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
	}

	protected void unRegisterNativeListeners() {
		MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, this);
	}

	@Override
	public void modeWillChange() {
		// Listeners are dropped before the mode switch and added back in modeHasChanged.
		unRegisterNativeListeners();
	}

	@Override
	public void modeHasChanged() {
		registerNativeListeners();
	}
}
