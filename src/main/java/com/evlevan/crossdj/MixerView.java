/*
 * Drives one deck's mixer strip: a gain slider, bass, mid and treble EQ sliders, a cue monitor
 * button and a VU meter. PlayerIdx 0 selects the deck A parameters and images, and any other value
 * selects deck B. onFinishInflate must run before setPlayerIdx, which tags each slider with its
 * mixer parameter and wires layout, tutorial zones, touch and click handling. Slider moves go to
 * the shared mixer through setMixerParameter. Mixer-side listeners are dropped before and re-added
 * after each MixSession mode change, but only while the view is attached to a window.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ToolsAll;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.Vumeter;

public class MixerView extends LinearLayout implements MixSession.ModeListener, CrossSlider.OnCrossSliderChangeListener {

    private ImageButton monitorButton;
    private Context mContext;
    /**
     * Deck index: 0 picks every "A" parameter and default image, and any other value picks the "B"
     * set.
     */
    private int PlayerIdx;
    /**
     * Local copy of the cue state, flipped by switchMonitoring and overwritten by monitorListener
     * with the mixer's value.
     */
    boolean isMonitoring;

    /**
     * Looks up the background view by resource name on every call; 0 gives "custom_bg_temp" and
     * any other index gives the "_b" variant.
     */
    public void setBgImage(int idx){

        ImageView img_bg_cross = (ImageView) findViewById(ToolsAll.findViewId(mContext, "img_bg_cross"));


        if (idx ==0){
            img_bg_cross.setBackgroundResource(ToolsAll.getIdDrawable(mContext, "custom_bg_temp"));
        }else{
            img_bg_cross.setBackgroundResource(ToolsAll.getIdDrawable(mContext, "custom_bg_temp_b"));
        }
    }







    public MixerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * The slider and button fields stay null until onFinishInflate fills them, so methods that use
     * them must not run earlier.
     */
    public MixerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        PlayerIdx = 0;
        monitorButton = null;
        isMonitoring = false;
        volSlider = null;
        lowSlider = null;
        midSlider = null;
        hiSlider = null;
    }

    /**
     * Unregisters on detach so that a view that is off screen gets no mode callbacks.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    /**
     * Listeners are removed from the current mixer instance before the mode switch.
     */
    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }

    /**
     * Removal is by listener object alone, so one call per slider removes it whatever parameter it
     * was registered for.
     */
    protected void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().mixer().unRegisterListener(volSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(hiSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(lowSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(midSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
    }

    /**
     * Each ternary reads PlayerIdx, so setPlayerIdx must have run first; otherwise every listener
     * is bound to deck A's parameter. Sliders are registered under the method name
     * "progressListener", and this view is registered under "monitorListener", which is declared
     * below.
     */
    protected void registerNativeListeners() {
        MixSession.getDjMixInstance().mixer().registerListener(
                PlayerIdx == 0 ? IMixMixer.ListenableParam.VOLUMEA : IMixMixer.ListenableParam.VOLUMEB,
                "progressListener",
                volSlider);
        MixSession.getDjMixInstance().mixer().registerListener(
                PlayerIdx == 0 ? IMixMixer.ListenableParam.BASS_A : IMixMixer.ListenableParam.BASS_B,
                "progressListener",
                lowSlider);
        MixSession.getDjMixInstance().mixer().registerListener(
                PlayerIdx == 0 ? IMixMixer.ListenableParam.MID_A : IMixMixer.ListenableParam.MID_B,
                "progressListener",
                midSlider);
        MixSession.getDjMixInstance().mixer().registerListener(
                PlayerIdx == 0 ? IMixMixer.ListenableParam.TREBLE_A : IMixMixer.ListenableParam.TREBLE_B,
                "progressListener",
                hiSlider);
        MixSession.getDjMixInstance().mixer().registerListener(
                PlayerIdx == 0 ? IMixMixer.ListenableParam.CUE_MONITOR_A : IMixMixer.ListenableParam.CUE_MONITOR_B,
                "monitorListener",
                this);

    }

    /**
     * Filled from the layout in onFinishInflate; setPlayerIdx, setThumb and setHideMixerThumbs
     * dereference them without null checks.
     */
    private CrossSlider volSlider = null,
            lowSlider = null,
            midSlider = null,
            hiSlider = null;

    /**
     * Finds the children by id once after inflation, so later methods can use the fields directly.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        volSlider = (CrossSlider) findViewById(R.id.gainSlider);
        lowSlider = (CrossSlider) findViewById(R.id.eqLowSlider);
        midSlider = (CrossSlider) findViewById(R.id.eqMidSlider);
        hiSlider = (CrossSlider) findViewById(R.id.eqHiSlider);
        monitorButton = (ImageButton) findViewById(R.id.cueMonitorButton);
    }



    public void setPlayerIdx(int playerIdx) {
        PlayerIdx = playerIdx;

        setBgImage(playerIdx);
        setThumb(playerIdx);
        loge(playerIdx);


        // onSliderProgressWillChange reads this tag back as the target parameter. For deck index
        // 1, moving volSlider sets VOLUME_B.
        volSlider.setTag(PlayerIdx == 0 ? IMixMixer.Parameters.VOLUME_A : IMixMixer.Parameters.VOLUME_B);
        lowSlider.setTag(PlayerIdx == 0 ? IMixMixer.Parameters.EQ_BASS_A : IMixMixer.Parameters.EQ_BASS_B);
        midSlider.setTag(PlayerIdx == 0 ? IMixMixer.Parameters.EQ_MID_A : IMixMixer.Parameters.EQ_MID_B);
        hiSlider.setTag(PlayerIdx == 0 ? IMixMixer.Parameters.EQ_TREBBLE_A : IMixMixer.Parameters.EQ_TREBBLE_B);
        // The three EQ sliders get the deck index, but the gain slider does not.
        lowSlider.setPlayerIdx(PlayerIdx);
        midSlider.setPlayerIdx(PlayerIdx);
        hiSlider.setPlayerIdx(PlayerIdx);

        //handle VUMETER setup
        Vumeter vumeter = (Vumeter) findViewById(R.id.playerMeter);
        vumeter.setVolumeColor(ThemeUtils.getPlayerColor(playerIdx));

        // Deck index 0 maps to meter slot 1, and any other index maps to slot 2. If the context is
        // not a CrossDJActivity or the call throws, the stack trace is printed and the method
        // returns at once. The layout reorder, tutorial zones, change listeners, touch blockers
        // and monitor click handler are then never set up.
        try {
            ((CrossDJActivity) getContext()).volumesListener.setVumeter(PlayerIdx == 0 ? 1 : 2, vumeter);
        } catch ( Exception e ) {
            e.printStackTrace();
            return;
        }
        // For deck B, the gain block is moved to the end and the spacer to the front, so the strip
        // mirrors deck A. The monitor button is removed and not added back.
        if (PlayerIdx == 1) {

            View gainSliderLayout = findViewById(R.id.gainSliderLayout);
            View mixSpacer = findViewById(R.id.mixSpacer);

            removeView(gainSliderLayout);
            removeView(mixSpacer);
            removeView(monitorButton);
            addView(gainSliderLayout);
            addView(mixSpacer, 0);
        } else {
            // Gestion du tuto uniquement sur les mixer du player 1
            volSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] loc = new int[2];
                    view.getLocationInWindow(loc);
                    ((CrossDJActivity) getContext()).tutoView.setVolumeZone(loc[0], loc[1], loc[0] + (right - left), loc[1] + (bottom - top));
                }
            });

            hiSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] loc = new int[2];
                    view.getLocationInWindow(loc);
                    ((CrossDJActivity) getContext()).tutoView.setHiEqZone(loc[0], loc[1], loc[0] + (right - left), loc[1] + (bottom - top));
                }
            });

            midSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] loc = new int[2];
                    view.getLocationInWindow(loc);
                    ((CrossDJActivity) getContext()).tutoView.setMidEqZone(loc[0], loc[1], loc[0] + (right - left), loc[1] + (bottom - top));
                }
            });

            lowSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] loc = new int[2];
                    view.getLocationInWindow(loc);
                    ((CrossDJActivity) getContext()).tutoView.setLowEqZone(loc[0], loc[1], loc[0] + (right - left), loc[1] + (bottom - top));
                }
            });
            // Same computation as the sliders, but passed on as a Rect rather than four ints.
            monitorButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] loc = new int[2];
                    view.getLocationInWindow(loc);
                    Rect zone = new Rect(loc[0], loc[1], loc[0] + (right - left), loc[1] + (bottom - top));
                    ((CrossDJActivity) getContext()).tutoView.setMonitorBtnZone(zone);
                }
            });
        }

        // This view receives changes from all four sliders and tells them apart by tag.
        volSlider.setOnCrossSliderChangeListener(this);
        lowSlider.setOnCrossSliderChangeListener(this);
        midSlider.setOnCrossSliderChangeListener(this);
        hiSlider.setOnCrossSliderChangeListener(this);

        Context parentActivity = getContext();
        // Each slider gets its own blocking touch listener; only the gain slider uses the
        // constructor with the extra true argument.
        CrossSlider.OnBlockingSliderTouchListener volBlocker = new CrossSlider.OnBlockingSliderTouchListener(parentActivity, volSlider, true);
        CrossSlider.OnBlockingSliderTouchListener lowBlocker = new CrossSlider.OnBlockingSliderTouchListener(parentActivity, lowSlider);
        CrossSlider.OnBlockingSliderTouchListener midBlocker = new CrossSlider.OnBlockingSliderTouchListener(parentActivity, midSlider);
        CrossSlider.OnBlockingSliderTouchListener hiBlocker = new CrossSlider.OnBlockingSliderTouchListener(parentActivity, hiSlider);
        volSlider.setOnTouchListener(volBlocker);
        lowSlider.setOnTouchListener(lowBlocker);
        midSlider.setOnTouchListener(midBlocker);
        hiSlider.setOnTouchListener(hiBlocker);

        // A tap only toggles the state and sends it to the mixer; the button's selected look is
        // changed in monitorListener.
        monitorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMonitoring();
            }
        });
    }

    /**
     * Writes the deck index to the log at error level each time setPlayerIdx runs.
     */
    public void loge(int playerIdx){
        Log.e("AAAAAAAAAAAAA", "setPlayerIdx: "+playerIdx );
    }


    /**
     * Index 0 uses the "thumb_temp" drawable for gain and "thumb" for the three EQ sliders; any
     * other index uses the "_b" versions.
     */
    public void setThumb(int idx){
        if (idx ==0){
            volSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb_temp"));
            lowSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb"));
            midSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb"));
            hiSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb"));
        }else{
            volSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb_temp_b"));
            lowSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb_b"));
            midSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb_b"));
            hiSlider.setThumb(ToolsAll.getDrawbaableByName(mContext, "thumb_b"));
        }

    }





    /**
     * The slider's percent is passed through unchanged to the parameter stored in its tag by
     * setPlayerIdx.
     */
    @Override
    public void onSliderProgressWillChange(CrossSlider slider, double percent) {
        IMixMixer.Parameters tag = (IMixMixer.Parameters) slider.getTag();
        MixSession.getDjMixInstance().mixer().setMixerParameter(tag, percent);
    }

    /**
     * Does nothing while monitorButton is null. The casts require the gain slider's and meter's
     * parent to be a RelativeLayout.
     */
    public void setShowMonitorButton(boolean show) {
        if (monitorButton != null) {
            if (show) {
                monitorButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                // A value of 0 removes the top-alignment rule, so the BELOW rule alone places the
                // gain slider and meter under the button.
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);

                RelativeLayout.LayoutParams meterParams = (RelativeLayout.LayoutParams) findViewById(R.id.playerMeter).getLayoutParams();
                meterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                meterParams.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);
            } else {
                // GONE frees the button's space, and the gain slider and meter are aligned to the
                // parent's top again.
                monitorButton.setVisibility(GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.BELOW);

                RelativeLayout.LayoutParams meterParams = (RelativeLayout.LayoutParams) findViewById(R.id.playerMeter).getLayoutParams();
                meterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                meterParams.addRule(RelativeLayout.BELOW);
            }
        }
    }

    /**
     * The gain slider only has its thumb hidden, while each EQ slider block is shown or gone as a
     * whole; blocks missing from the layout are skipped.
     */
    public void setHideMixerThumbs(boolean hideThumbs) {
        volSlider.hideThumb(hideThumbs);
        View lowSliderAndLabel = findViewById(R.id.lowSliderAndLabel);
        View midSliderAndLabel = findViewById(R.id.midSliderAndLabel);
        View hiSliderAndLabel = findViewById(R.id.hiSliderAndLabel);
        if (lowSliderAndLabel != null) {
            lowSliderAndLabel.setVisibility(hideThumbs ? GONE : View.VISIBLE);
        }
        if (midSliderAndLabel != null) {
            midSliderAndLabel.setVisibility(hideThumbs ? GONE : View.VISIBLE);
        }
        if (hiSliderAndLabel != null) {
            hiSliderAndLabel.setVisibility(hideThumbs ? GONE : View.VISIBLE);
        }

        // Any earlier label is removed first, so repeated calls never stack more than one label.
        View label = findViewWithTag("Label_externalMixer");
        if (label != null) {
            removeView(label);
        }
        if (hideThumbs) {
            label = new TextView(getContext());
            label.setTag("Label_externalMixer");
            ((TextView) label).setText(R.string.external_mixer_mode);
            ((TextView) label).setTextColor(Color.WHITE);

            // A zero width with weight 70 lets the LinearLayout size the label from its weight.
            // Index 1 places it after the first child.
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 70;
            ((TextView) label).setGravity(Gravity.CENTER);
            label.setLayoutParams(params);
            addView(label, 1);
        }
    }

    /**
     * Any nonzero value counts as on. Syncing isMonitoring here means the next tap toggles from
     * the mixer's reported state rather than from a stale local value.
     */
    public void monitorListener(int monitorOn) {
        isMonitoring = monitorOn != 0;
        monitorButton.setSelected(monitorOn != 0);
    }

    /**
     * isMonitoring changes here and in monitorListener, which also updates the button's selected
     * state.
     */
    private void switchMonitoring() {
        isMonitoring = !isMonitoring;
        // With deck index 0 and monitoring off, a tap sets isMonitoring to true and sends 1.0 to
        // MONITOR_A.
        MixSession.getDjMixInstance().mixer().setMixerParameter(PlayerIdx == 0 ? IMixMixer.Parameters.MONITOR_A : IMixMixer.Parameters.MONITOR_B, isMonitoring ? 1.0 : 0.0);
    }
}
