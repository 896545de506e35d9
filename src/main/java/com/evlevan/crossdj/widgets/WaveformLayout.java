/*
 * Hosts one player's waveform and turns touches on it into engine commands: drags become scratch
 * start, move and end events, or, in bend mode, a full-strength pitch bend toward the touched
 * half, while pinches zoom the waveform when the waveform_zoom preference is on. It also runs a
 * beatgrid editing panel whose buttons stretch, shift or restore the grid, repeating the step
 * while held. Engine values come back through timeRangeChanged, which sets the
 * pixel-to-milliseconds ratio used for scratching, and pitchBendChange, which drives a half-width
 * gradient overlay. modeHasChanged registers those two callbacks and modeWillChange removes them.
 * setPlayerIdx must run after inflation, because it styles the views found in onFinishInflate, and
 * it also creates the overlay drawables.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class WaveformLayout extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, MixSession.ModeListener {

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * view; the repeat runnables and the bend UI updates rely on it being the main thread.
     */
    Handler mainHandler = new Handler();
    /**
     * Selects the engine player for every command; in modeHasChanged 0 picks the A time range and
     * any other value picks B.
     */
    private int mPlayerIdx;
    /**
     * Shared by onTouch and every IncreaseRatioRunnable: it stays true from a beatgrid button's
     * ACTION_DOWN until its release, and a runnable that finds it false stops rescheduling itself.
     */
    private boolean isButtonPressed = false;

    private boolean shouldShowBeatgridEdition = false;
    private boolean isPinchAllowed = false;
    float mScaleRatio = 3f;
    private float mLastStartPosition;
    /**
     * Milliseconds of track per screen pixel; it stays 0 until timeRangeChanged runs with a
     * nonzero width, so scratch moves before that send a zero offset.
     */
    private double mMsPerPixelRatio = 0f;

    private boolean mIsInBendMode = false;
    /**
     * Last bend value reported by the engine; its sign picks which half-width gradient onDraw
     * paints, and 0 paints neither.
     */
    private float mCurrentBendValue = 0;

    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;
    /**
     * Bend strength sent to the engine, taken from the pitch_bend preference divided by 100, so
     * the default 4 gives 0.04.
     */
    private double mBendMaxValue;
    ScaleGestureDetector mSgd;
    private View firstLayout;
    private View secondLayout;
    private View moreEditBeatgridBtn;
    private View editBeatgridBtn;
    private View restoreBeatgridBtn;

    public WaveformLayout(Context context) {
        this(context, null);
    }

    public WaveformLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both preferences are read once here; later changes arrive through onSharedPreferenceChanged,
     * which is registered only while the view is attached.
     */
    public WaveformLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSgd = new ScaleGestureDetector(context, this);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        shouldShowBeatgridEdition = sharedPref.getBoolean("beatgrid_edit", false);
        isPinchAllowed = sharedPref.getBoolean("waveform_zoom", false);

        // A layout skips onDraw by default, and the bend overlay is painted there.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The overlay shows only in bend mode; with a positive value the right-half gradient is
        // drawn, with a negative value the left-half one.
        if (!mIsInBendMode) return;

        if (mGradientDrawablePlus != null && mCurrentBendValue > 0) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mGradientDrawableMinus != null && mCurrentBendValue < 0) {
            mGradientDrawableMinus.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mGradientDrawablePlus != null) {
            // Splits the view in two: for a width of 800 the plus gradient covers x 400 to 800 and
            // the minus gradient covers 0 to 400, each at full height. Drawables created later by
            // setPlayerIdx get their bounds only at the next layout.
            mGradientDrawablePlus.setBounds((right - left) / 2, 0, (right - left), bottom - top);
        }
        if (mGradientDrawableMinus != null) {
            mGradientDrawableMinus.setBounds(0, 0, (right - left) / 2, bottom - top);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, and while a pinch is in progress the event is
        // consumed so a two-finger zoom does not also scratch.
        if (isPinchAllowed) {
            mSgd.onTouchEvent(event);
            if (mSgd.isInProgress()) {
                return true;
            }
        }

        // Masking strips the pointer index, so secondary-pointer actions fall to the default
        // branch and reach the superclass.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        double ms;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mIsInBendMode) {
                    managePitchBend(event.getX());
                } else {
                    // Remembers where the finger went down so each move can send only the distance
                    // travelled since the previous event.
                    mLastStartPosition = event.getX();
                    ms = event.getEventTime();
                    MixSession.getDjMixInstance().player().scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_START, 0d, ms);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsInBendMode) {
                    managePitchBend(event.getX());
                } else {
                    // Converts the pixel step to track milliseconds: at 5 ms per pixel a 10-pixel
                    // drag to the right gives 50, sent negated as -50, so the waveform follows the
                    // finger.
                    final double deltaPos = (event.getX() - mLastStartPosition) * mMsPerPixelRatio;
                    mLastStartPosition = event.getX();
                    ms = event.getEventTime();
                    MixSession.getDjMixInstance().player().scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_MOVE, -deltaPos, ms);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsInBendMode) {
                    // -1 is the release signal for managePitchBend, which resets the bend to 0.
                    managePitchBend(-1);
                } else {
                    ms = event.getEventTime();
                    MixSession.getDjMixInstance().player().scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_END, 0d, ms);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Paired with the registration in onAttachedToWindow, so a detached view stops receiving
        // preference changes.
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        // Re-read on every attach because changes made while detached never reached the listener.
        mBendMaxValue = sharedPref.getInt("pitch_bend", 4) / 100d;
    }

    //-------------------------------------------- Listeners and Callbacks for Waveform --------------------------------------------//

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        final double scaleFactor = detector.getScaleFactor();
        // Factors within 1 percent of 1 are ignored; returning false lets the detector keep
        // measuring from the last accepted event, so a slow pinch still adds up until it crosses
        // the threshold.
        if (scaleFactor > 0.99 && scaleFactor < 1.01) {
            return false;
        }
        MixSession.getDjMixInstance().waveforms().pinch(detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public void timeRangeChanged(double newRange) {
        // Example: a 4000 ms visible range on an 800-pixel-wide view gives 5 ms per pixel; calls
        // made while the width is still 0 are ignored, leaving the previous ratio.
        if (getWidth() > 0) mMsPerPixelRatio = newRange / getWidth();
    }

    //-------------------------------------------- Pitch Bend Management --------------------------------------------//

    private void managePitchBend(float x) {
        // Negative x is the release signal from onTouchEvent, and a drag that leaves the view to
        // the left also lands here and clears the bend.
        if (x < 0) {
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEND, 0d);
        } else {
            float halfWidth = getWidth() >> 1;
            // Only the sign of the offset from the centre is used, so the bend is always full
            // strength: on an 800-pixel view x 600 sends +mBendMaxValue, x 100 sends
            // -mBendMaxValue, and exactly x 400 sends 0.
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEND, mBendMaxValue * Math.signum((x - halfWidth) / halfWidth));
        }
    }

    public void setBendMode(boolean isOn) {
        mIsInBendMode = isOn;
        // Redraws so the gradient overlay appears or disappears straight away with the mode.
        invalidate();
    }

    //-------------------------------------------- Manage Beatgrid --------------------------------------------//

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        firstLayout = findViewById(R.id.firstEditBeatgridLayout);
        secondLayout = findViewById(R.id.secondEditBeatgridLayout);
        moreEditBeatgridBtn = findViewById(R.id.moreEditBeatgrid);
        editBeatgridBtn = findViewById(R.id.edit_beatgrid_btn);
        restoreBeatgridBtn = findViewById(R.id.restoreBeatgridBtn);

        // With the beatgrid_edit preference on, the edit button keeps its inflated visibility and
        // only the panels are hidden; with it off the edit button is hidden and deselected too.
        hideBeatgridLayout(shouldShowBeatgridEdition);

        moreEditBeatgridBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLayoutVisibility();
            }
        });

        restoreBeatgridBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_RESTORE, -1f);
            }
        });
    }

    /**
     * Always hides the panels, the more button and the restore button; the edit button is also
     * cleared and hidden only when the argument is false.
     */
    private void hideBeatgridLayout(boolean overrideWithParam) {
        moreEditBeatgridBtn.setVisibility(GONE);
        restoreBeatgridBtn.setVisibility(GONE);
        firstLayout.setVisibility(GONE);
        secondLayout.setVisibility(GONE);
        if (!overrideWithParam) {
            editBeatgridBtn.setSelected(false);
            editBeatgridBtn.setVisibility(GONE);
        }
    }

    /**
     * Cycles the panels: from none shown it opens the first panel with the more and restore
     * buttons, then each call swaps between the first and second panels. The more button is
     * re-anchored to the right of whichever panel is visible.
     */
    private void switchLayoutVisibility() {
        final boolean isFirstLayoutVisible = firstLayout.getVisibility() == VISIBLE;
        final boolean isSecondLayoutVisible = secondLayout.getVisibility() == VISIBLE;
        final RelativeLayout.LayoutParams layoutParams = ((LayoutParams) moreEditBeatgridBtn.getLayoutParams());
        if (!isFirstLayoutVisible && !isSecondLayoutVisible) {
            moreEditBeatgridBtn.setVisibility(View.VISIBLE);
            restoreBeatgridBtn.setVisibility(View.VISIBLE);
            firstLayout.setVisibility(View.VISIBLE);
            secondLayout.setVisibility(View.GONE);
            // addRule replaces the previous RIGHT_OF anchor, so the more button moves rather than
            // keeping two anchors.
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.firstEditBeatgridLayout);
        } else if (isFirstLayoutVisible) {
            firstLayout.setVisibility(View.GONE);
            secondLayout.setVisibility(View.VISIBLE);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.secondEditBeatgridLayout);
        } else if (isSecondLayoutVisible) {
            firstLayout.setVisibility(View.VISIBLE);
            secondLayout.setVisibility(View.GONE);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.firstEditBeatgridLayout);
        }
    }

    public void setPlayerIdx(int index) {
        // Stored before any drawable is built, because constructStateListDrawable and the
        // gradients read mPlayerIdx to pick the player color.
        mPlayerIdx = index;

        final StateListDrawable sld = constructStateListDrawable(R.drawable.bg_btn_circle);
        moreEditBeatgridBtn.setBackground(sld);

        final Drawable editBeatgridDrawable = getResources().getDrawable(R.drawable.picto_edit_beatgrid_off);
        int defaultInset = getResources().getDimensionPixelSize(R.dimen.default_inset);
        int pictometrixInset = getResources().getDimensionPixelSize(R.dimen.inset_medium);
        ((ImageView) editBeatgridBtn).setImageDrawable(new InsetDrawable(editBeatgridDrawable, defaultInset));
        // Each view gets its own instance made from the shared constant state, because one
        // Drawable object holds a single set of state and bounds and cannot serve several views.
        editBeatgridBtn.setBackground(sld.getConstantState().newDrawable());

        View doubleBpmVBtn = findViewById(R.id.doubleBpmBtn);
        doubleBpmVBtn.setBackground(sld.getConstantState().newDrawable());
        // All the editing buttons share onTouch, which dispatches on the view id.
        doubleBpmVBtn.setOnTouchListener(this);

        View halfBpmVBtn = findViewById(R.id.halfBpmBtn);
        halfBpmVBtn.setBackground(sld.getConstantState().newDrawable());
        halfBpmVBtn.setOnTouchListener(this);

        View setDownBeatVBtn = findViewById(R.id.setDownBeatBtn);
        final Drawable setDownBeatDrawable = getResources().getDrawable(R.drawable.picto_master_down_beat);
        ((ImageView) setDownBeatVBtn).setImageDrawable(new InsetDrawable(setDownBeatDrawable, pictometrixInset));
        setDownBeatVBtn.setBackground(sld.getConstantState().newDrawable());
        setDownBeatVBtn.setOnTouchListener(this);

        View shiftLeftVBtn = findViewById(R.id.shiftLeftBeatgridBtn);
        final Drawable shiftLeftDrawable = getResources().getDrawable(R.drawable.picto_shift_left_beat_off);
        ((ImageView) shiftLeftVBtn).setImageDrawable(new InsetDrawable(shiftLeftDrawable, defaultInset));
        shiftLeftVBtn.setBackground(sld.getConstantState().newDrawable());
        shiftLeftVBtn.setOnTouchListener(this);

        View shiftRightVBtn = findViewById(R.id.shiftRightBeatgridBtn);
        final Drawable shiftRightDrawable = getResources().getDrawable(R.drawable.picto_shift_right_beat_off);
        ((ImageView) shiftRightVBtn).setImageDrawable(new InsetDrawable(shiftRightDrawable, defaultInset));
        shiftRightVBtn.setBackground(sld.getConstantState().newDrawable());
        shiftRightVBtn.setOnTouchListener(this);

        View enlargeBeatgridVBtn = findViewById(R.id.enlargeBeatgridBtn);
        final Drawable enlargeBeatgridDrawable = getResources().getDrawable(R.drawable.picto_enlarge_beat_off);
        ((ImageView) enlargeBeatgridVBtn).setImageDrawable(new InsetDrawable(enlargeBeatgridDrawable, defaultInset));
        enlargeBeatgridVBtn.setBackground(sld.getConstantState().newDrawable());
        enlargeBeatgridVBtn.setOnTouchListener(this);

        View narrowBeatgridVBtn = findViewById(R.id.narrowBeatgridBtn);
        final Drawable narrowBeatgridDrawable = getResources().getDrawable(R.drawable.picto_narrow_beat_off);
        ((ImageView) narrowBeatgridVBtn).setImageDrawable(new InsetDrawable(narrowBeatgridDrawable, defaultInset));
        narrowBeatgridVBtn.setBackground(sld.getConstantState().newDrawable());
        narrowBeatgridVBtn.setOnTouchListener(this);

        final StateListDrawable restore_sld = constructStateListDrawable(R.drawable.bg_btn_rounded_rect);
        restoreBeatgridBtn.setBackground(restore_sld.getConstantState().newDrawable());

        // The gradients run from the player color at the outer edge of each half toward the
        // centre, so the color sits on the side the bend points to.
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{ThemeUtils.getPlayerColor(mPlayerIdx), 0});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ThemeUtils.getPlayerColor(mPlayerIdx), 0});
    }

    private StateListDrawable constructStateListDrawable(int drawableResId) {
        // mutate() gives this drawable its own state, so setting the stroke does not change other
        // users of the same resource.
        GradientDrawable backgroundDrawable = (GradientDrawable) getResources().getDrawable(drawableResId).mutate();
        final int buttonBorderSize = getResources().getDimensionPixelSize(R.dimen.buttonBorder);
        backgroundDrawable.setStroke(buttonBorderSize, ThemeUtils.getPlayerColor(mPlayerIdx));
        int defaultInset = getResources().getDimensionPixelSize(R.dimen.default_inset);
        InsetDrawable drawable = new InsetDrawable(backgroundDrawable, defaultInset);

        backgroundDrawable = (GradientDrawable) getResources().getDrawable(drawableResId).mutate();
        // The pressed and selected look uses a fixed stroke color instead of the player color.
        backgroundDrawable.setStroke(buttonBorderSize, -10920087);
        final InsetDrawable selectedDrawable = new InsetDrawable(backgroundDrawable, getResources().getDimensionPixelSize(R.dimen.default_inset));

        final StateListDrawable sld = new StateListDrawable();
        // State lists match in order, so the selected and pressed entries must come before the
        // empty catch-all state, which matches everything.
        sld.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        sld.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
        sld.addState(new int[]{}, drawable);
        return sld;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only one beatgrid button can act at a time. A second finger down on another button
            // is swallowed until the held button's ACTION_UP or ACTION_CANCEL clears the flag, which also stops a second repeat
            // runnable from being started.
            if (isButtonPressed) {
                return true;
            }
            isButtonPressed = true;
            v.setSelected(true);
            switch (v.getId()) {
                case R.id.doubleBpmBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 2d);
                    break;
                case R.id.enlargeBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, -0.02);
                    // The first step is sent at once; the runnable then repeats it from 300 ms
                    // later while the button is held, growing 10 percent each time up to 0.5.
                    new IncreaseRatioRunnable(-0.02, 1.1, -0.5, 300, true);
                    break;
                case R.id.halfBpmBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 0.5d);
                    break;
                case R.id.narrowBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, 0.02);
                    new IncreaseRatioRunnable(0.02, 1.1, 0.5, 300, true);
                    break;
                case R.id.setDownBeatBtn:
                    MixSession.getDjMixInstance().player().setMasterDownBeat(mPlayerIdx);
                    break;
                case R.id.shiftLeftBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, -5d);
                    // Shifts use a ratio of 1, so the 5-unit step never changes and only the delay
                    // shortens, starting from 150 ms.
                    new IncreaseRatioRunnable(-5, 1, -5, 150, false);
                    break;
                case R.id.shiftRightBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, 5d);
                    new IncreaseRatioRunnable(5, 1, 5, 150, false);
                    break;
            }
        } else if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && v.isSelected()) {
            isButtonPressed = false;
            v.setSelected(false);
            // This is sent on ACTION_UP or ACTION_CANCEL of the held button, including for the
            // one-shot buttons, so the engine always gets an end-of-edit after any press.
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_END_EDITING, -1f);
        }
        return true;
    }

    // Repeats the beatgrid edit while the button stays pressed, growing the step and shortening the delay.
    private class IncreaseRatioRunnable implements Runnable {
        /**
         * Current step, scaled by mRatio on each repeat and clamped to mMaxIncrement once its
         * magnitude reaches that limit.
         */
        private double mMsIncrement;
        private final double mRatio;
        private final double mMaxIncrement;
        private long mDelayMs;
        private final boolean msStretch;

        public IncreaseRatioRunnable(double msInc, double ratio, double maxIncrement, long delayMs, boolean msStretch) {
            this.mMsIncrement = msInc;
            this.mRatio = ratio;
            mMaxIncrement = maxIncrement;
            this.mDelayMs = delayMs;
            this.msStretch = msStretch;
            // The constructor schedules itself, so creating the object is enough to start the
            // repeat loop.
            mainHandler.postDelayed(this, mDelayMs);
        }

        @Override
        public void run() {
            if (isButtonPressed) {
                mMsIncrement *= mRatio;
                // Magnitudes are compared so the clamp works for negative steps too: -0.02 grows
                // to -0.022, -0.0242 and so on until it reaches -0.5.
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement)) {
                    mMsIncrement = mMaxIncrement;
                }
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, msStretch ? IMixPlayer.Parameters.BEATGRID_STRETCH : IMixPlayer.Parameters.BEATGRID_MOVE, mMsIncrement);
                if (mDelayMs > 50) {
                    // Integer arithmetic shrinks the delay by a fifth: 300, 240, 192, 153, 122,
                    // 97, 77, 61, then 48, after which it stops shrinking because it is no longer
                    // above 50.
                    mDelayMs = mDelayMs * 8L / 10L;
                }
                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }

    /**
     * true advances the panel cycle of switchLayoutVisibility; false hides the panels but leaves
     * the edit button as it is.
     */
    public void manageBeatgridEdition(boolean visibility, float x, double currentTimeMs) {
        if (visibility) {
            switchLayoutVisibility();
        } else {
            hideBeatgridLayout(true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Until the engine exposes waveforms, every preference change, including pitch_bend, is
        // ignored here.
        if (MixSession.getDjMixInstance().waveforms() == null) return;
        if ("beatgrid_edit".equals(key)) {
            shouldShowBeatgridEdition = sharedPreferences.getBoolean(key, false);
            // The preference can change before inflation has found the views, so the button is
            // touched only once it exists.
            if (editBeatgridBtn == null) {
                return;
            }
            if (!shouldShowBeatgridEdition) {
                hideBeatgridLayout(shouldShowBeatgridEdition);
            } else {
                editBeatgridBtn.setVisibility(VISIBLE);
            }
        } else if ("waveform_zoom".equals(key)) {
            isPinchAllowed = sharedPreferences.getBoolean(key, false);
            if (!isPinchAllowed) {
                // Turning zoom off also resets the waveform scale, so the view does not stay stuck
                // at a pinched zoom.
                MixSession.getDjMixInstance().waveforms().resetScale();
            }
        } else if ("pitch_bend".equals(key)) {
            mBendMaxValue = sharedPreferences.getInt(key, 4) / 100d;
        }
    }

    private void pitchBendChange(float newPosition) {
        // Values reported outside bend mode are dropped, so mCurrentBendValue keeps its last value
        // from bend mode.
        if (!mIsInBendMode) {
            return;
        }
        mCurrentBendValue = newPosition;
        // The engine may report from another thread; the UI update is moved onto the main thread
        // through mainHandler when needed.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            changePitchBendUI();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    changePitchBendUI();
                }
            });
        }
    }

    @MainThread
    private void changePitchBendUI() {
        // A hardware layer is kept only while a gradient is showing and released once the bend
        // returns to 0.
        if (mCurrentBendValue == 0.f) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void modeWillChange() {
        if (MixSession.getDjMixInstance().waveforms() == null) return;
        // Both listeners are removed before the mode switch, and modeHasChanged adds them back
        // afterwards.
        MixSession.getDjMixInstance().waveforms().unRegisterListener(this);

        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    @Override
    public void modeHasChanged() {
        if (MixSession.getDjMixInstance().waveforms() == null) return;
        // The string names passed below match timeRangeChanged and pitchBendChange in this class.
        final DjMixWaveforms.ListenableParam parameter = mPlayerIdx == 0 ? DjMixWaveforms.ListenableParam.TIME_RANGE_MS_A : DjMixWaveforms.ListenableParam.TIME_RANGE_MS_B;
        MixSession.getDjMixInstance().waveforms().registerListener(parameter, "timeRangeChanged", this);

        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCHBEND, "pitchBendChange", this);
    }
}
