/*
 * Drives the slide-down panel of extra mixer controls: five knobs plus record, automix, key lock,
 * settings, store, my mixes, queue and tutorial buttons. The panel is inflated once and kept above
 * its container by the layout listener while detached. It is then moved in and out with
 * addMoreViewToContainer and removeMoreViewFromContainer. Knob turns and clicks go through two
 * shared listeners that switch on the view id and call the mix engine or the host activity. Engine
 * events come back through listeners added in modeHasChanged and dropped in modeWillChange, and
 * the record buttons share one selected state and one 500 ms refresh loop.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.dj.mixer.app.AutomixQueueActivity;
import com.dj.mixer.app.RewardedVideoActivity;
import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.Knob;

import java.util.ArrayList;

public final class MoreViewController implements MixSession.ModeListener, AutomixEngine.AutomixStateListener {

    /**
     * Period in milliseconds between ticks of the record button refresh loop in
     * updateRecorderState.
     */
    private static final long RECORD_UPDATE_FREQUENCY = 500;

    /**
     * Tags the control that asked for a recording; manageRecord appends _bought or _nonBought to
     * its name to form an event label.
     */
    public enum RecordFromEnum {
        record_fromFrontView,
        record_fromMoreView,
        record_fromMidi
    }

    private final CrossDJActivity mCrossDJActivity;
    private final ViewGroup mMoreViewContainer;
    private final ViewGroup mMoreView;
    /**
     * Null until modeHasChanged finds an engine instance; while it is null, manageRecord and
     * updateRecorderState return at once.
     */
    private DjMixAbstractRecorder mSessionRecorder;
    /**
     * Created with no looper argument, so it posts to the thread that constructs this controller,
     * where the record refresh loop then runs.
     */
    private Handler mRecorderHandler = new Handler();
    private Knob mMasterVolKnob;
    private Knob mGainAKnob;
    private Knob mGainBKnob;
    private Knob mMonitorMixKnob;
    private Knob mMonitorVolKnob;

    private CrossButton mAutoMixButton;
    /**
     * Up to three record buttons, two from the activity layout and one from the panel, each added
     * only if found; they are always set selected or unselected together.
     */
    private ArrayList<View> recordButtons = new ArrayList<>();

    /**
     * Mirrors the engine's automix state as reported through automixChanged, not the last click;
     * manageAutomix reads it to choose between stop and start.
     */
    private boolean mIsAutomixRunning = false;

    public MoreViewController(final CrossDJActivity context, ViewGroup moreViewcontainer) {
        mCrossDJActivity = context;
        mMoreViewContainer = moreViewcontainer;
        LayoutInflater layoutInflater = (LayoutInflater) mCrossDJActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching (false), so the panel joins the container only when shown.
        mMoreView = (ViewGroup) layoutInflater.inflate(R.layout.more_view, mMoreViewContainer, false);
        // While the panel is detached, each layout pass of the container moves it to top - bottom,
        // minus the container height, so a later animated add slides it down from just above. For
        // example, a container laid out from 0 to 600 puts the panel at Y -600.
        mMoreViewContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!isMoreViewAdded()) {
                    mMoreView.setY(top - bottom);
                }
            }
        });

        mMasterVolKnob = (Knob) mMoreView.findViewById(R.id.gainMaster);
        mGainAKnob = (Knob) mMoreView.findViewById(R.id.gainA);
        mGainBKnob = (Knob) mMoreView.findViewById(R.id.gainB);
        mMonitorMixKnob = (Knob) mMoreView.findViewById(R.id.monitorMix);
        mMonitorVolKnob = (Knob) mMoreView.findViewById(R.id.monitorVol);
        mMasterVolKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mGainAKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mGainBKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mMonitorMixKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mMonitorVolKnob.setOnKnobChangeListener(mOnKnobChangeListener);

        View mSettingsButton = mMoreView.findViewById(R.id.settingsButton);
        View mStoreButton = mMoreView.findViewById(R.id.storeButton);
        // These two record buttons live in the activity's own layout, not in the panel, and may be
        // missing from it.
        View recordFrontButton = mCrossDJActivity.findViewById(R.id.recordFrontButton);
        if (recordFrontButton != null) {
            recordButtons.add(recordFrontButton);
        }
        View recordMixerButton = mCrossDJActivity.findViewById(R.id.recordMixerButton);
        if (recordMixerButton != null) {
            recordButtons.add(recordMixerButton);
        }
        View recordMoreViewButton = mMoreView.findViewById(R.id.recordMoreViewButton);
        if (recordMoreViewButton != null) {
            recordButtons.add(recordMoreViewButton);
        }
        View myMixesButton = mMoreView.findViewById(R.id.myMixesButton);
        mAutoMixButton = (CrossButton) mMoreView.findViewById(R.id.autoMixButton);
        View autoMixQueueButton = mMoreView.findViewById(R.id.autoMixListButton);
        View keylockButton = mMoreView.findViewById(R.id.keylockButton);
        View tutoButton = mMoreView.findViewById(R.id.tutoButton);

        // These buttons are dereferenced without a null check, so the panel layout must contain
        // them; only the tutorial and record buttons may be absent.
        mSettingsButton.setOnClickListener(mOnClickListener);
        mStoreButton.setOnClickListener(mOnClickListener);
        for (View recordButton : recordButtons) {
            recordButton.setOnClickListener(mOnClickListener);
        }
        myMixesButton.setOnClickListener(mOnClickListener);
        mAutoMixButton.setOnClickListener(mOnClickListener);
        autoMixQueueButton.setOnClickListener(mOnClickListener);
        keylockButton.setOnClickListener(mOnClickListener);
        if (tutoButton != null) {
            tutoButton.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Does nothing if the panel is already detached.
     */
    public void removeMoreViewFromContainer(boolean animated) {
        if (!isMoreViewAdded()) {
            return;
        }
        if (!animated) {
            // Y is set before removal so that a later add starts from above the container.
            mMoreView.setY(-mMoreViewContainer.getHeight());
            mMoreViewContainer.removeView(mMoreView);
        } else {
            // The panel stays attached during the 400 ms slide, so isMoreViewAdded keeps returning
            // true until the end action removes it.
            mMoreView.animate()
                    .y(-mMoreViewContainer.getHeight())
                    .setDuration(400)
                    .setInterpolator(AnimationUtils.loadInterpolator(mCrossDJActivity,
                            android.R.interpolator.accelerate_cubic))
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mMoreViewContainer.removeView(mMoreView);
                        }
                    });
        }
    }

    /**
     * Attaches the panel if needed, then moves it to Y 0, either at once or with a 400 ms
     * decelerating slide from wherever it currently sits.
     */
    public void addMoreViewToContainer(boolean animated) {
        if (!isMoreViewAdded()) {
            mMoreViewContainer.addView(mMoreView);
        }
        if (!animated) {
            mMoreView.setY(0);
        } else {
            mMoreView.animate()
                    .y(0)
                    .setDuration(400)
                    .setInterpolator(AnimationUtils.loadInterpolator(mCrossDJActivity,
                            android.R.interpolator.decelerate_cubic));
        }
    }

    /**
     * Attachment is judged by the view having a parent, not by its position.
     */
    public boolean isMoreViewAdded() {
        return mMoreView.getParent() != null;
    }

    public void setShowCueingControls(boolean show) {
        View monitorCueLayout = mMoreView.findViewById(R.id.monitorCueLayout);
        // may be absent from the layout
        if (monitorCueLayout != null) {
            monitorCueLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The label goes INVISIBLE and keeps its space, while the A and B knobs go GONE and free
     * theirs.
     */
    public void setShowGainsAB(boolean showAb) {
        mMoreView.findViewById(R.id.gainLabel).setVisibility(showAb ? View.VISIBLE : View.INVISIBLE);
        mGainAKnob.setVisibility(showAb ? View.VISIBLE : View.GONE);
        mGainBKnob.setVisibility(showAb ? View.VISIBLE : View.GONE);
    }

    private void startAdvancedSettings() {
        Intent intent = new Intent(mCrossDJActivity, SettingsActivity.class);
        // Each launch uses its own request code (1 here, 0 for my mixes, 20 for the rewarded
        // video), so their results can be told apart.
        mCrossDJActivity.startActivityForResult(intent, 1);
    }

    private void startMyMixes() {
        Intent intent = new Intent(mCrossDJActivity, MyMixesActivity.class);
        mCrossDJActivity.startActivityForResult(intent, 0);
    }

    /**
     * Starts or stops the session recording. It returns early when no recorder is set, or when any
     * record button already shows the wanted state, so a repeated start or stop is ignored.
     * Starting needs shouldGrantRecord; otherwise the rewarded video screen opens and no recording
     * begins. A successful start selects every record button and begins the refresh loop; a failed
     * start shows a toast and leaves the buttons unselected.
     */
    @MainThread
    public void manageRecord(boolean wantToRec, RecordFromEnum recordFrom) {
        if (mSessionRecorder == null) {
            return;
        }
        for (View recordButton : recordButtons) {
            if (recordButton.isSelected() == wantToRec) {
                return;
            }
        }
        if (wantToRec) {
            if (CrossDJApplication.iabManager.shouldGrantRecord()) {
                if (mSessionRecorder.startRecording(mCrossDJActivity)) {
                    String recordEvent = recordFrom.toString() + "_bought";
                    for (View recordButton : recordButtons) {
                        recordButton.setSelected(true);
                    }
                    updateRecorderState();
                } else {
                    Toast.makeText(mCrossDJActivity, R.string.error_cannot_start_record, Toast.LENGTH_SHORT).show();
                }
            } else {
                String recordEvent = recordFrom.toString() + "_nonBought";
                String rewardAdUnitId = mCrossDJActivity.getResources().getString(R.string.rewarded_video_unit_id);
                Intent intent = new Intent(mCrossDJActivity, RewardedVideoActivity.class);
                mCrossDJActivity.startActivityForResult(intent, 20);
            }
        } else {
            // Stopping leaves the buttons selected here; they are reset by refreshRecordUI once
            // recorderStateChanged reports state 0.
            mSessionRecorder.stopRecording();
        }
    }

    /**
     * A click while automix runs stops it. Otherwise automix starts only if the automix item is
     * bought; if not, the purchase flow opens and nothing starts.
     */
    private void manageAutomix() {
        if (mIsAutomixRunning) {
            mCrossDJActivity.stopAutomix();
        } else {
            if (InAppBillingManager.isInAppPurchased("automix")) {
                mCrossDJActivity.startAutomix();
            } else {
                CrossDJApplication.iabManager.buyInapp("automix", mCrossDJActivity);
            }
        }
    }

    /**
     * Without the key_lock purchase, the button state and the preference stay unchanged and the
     * purchase flow opens instead.
     */
    private void manageKeyLock(View button, boolean wantKeyLock) {
        if (!InAppBillingManager.isInAppPurchased("key_lock")) {
            CrossDJApplication.iabManager.buyInapp("key_lock", mCrossDJActivity);
            return;
        }
        button.setSelected(wantKeyLock);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mCrossDJActivity).edit();
        // commit writes the keylock_on preference synchronously on the calling thread.
        editor.putBoolean("keylock_on", wantKeyLock).commit();
    }

    /**
     * Posted by updateRecorderState so that the method runs again every RECORD_UPDATE_FREQUENCY
     * ms.
     */
    private final Runnable mRecorderUpdateMsRunnable = new Runnable() {

        @Override
        public void run() {
            updateRecorderState();
        }
    };

    /**
     * One tick of the record button refresh loop. Pending ticks are removed first, so repeated
     * calls from manageRecord and refreshRecordUI never run two loops side by side. While not
     * recording, the buttons blink once per 500 ms: a CrossButton switches between RECORD and an
     * empty label, a TextView between white and transparent text. While recording, each button
     * shows the elapsed time from getRecordTime. The loop ends when the recorder is null at the
     * start of a tick, or when refreshRecordUI(false) removes the pending tick.
     */
    private void updateRecorderState() {
        mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);
        if (mSessionRecorder == null) return;
        if (!mSessionRecorder.isRecording()) {
            for (View recordButton : recordButtons) {
                if (recordButton instanceof CrossButton) {
                    CrossButton crossButton = (CrossButton) recordButton;
                    if (crossButton.getTextToDisplay().equals("RECORD")) {
                        crossButton.setTextToDisplay("");
                    } else {
                        crossButton.setTextToDisplay("RECORD");
                    }
                } else if (recordButton instanceof TextView) {
                    final TextView textView = (TextView) recordButton;
                    final String recordText = textView.getText().toString();
                    // Transparent text is the hidden half of the blink; the next tick restores
                    // white.
                    if (textView.getCurrentTextColor() == Color.TRANSPARENT) {
                        textView.setTextColor(Color.WHITE);
                    } else {
                        textView.setTextColor(Color.TRANSPARENT);
                    }
                }
            }
        } else {
            long recordTimeMs = mSessionRecorder.getRecordTime();
            for (View recordButton : recordButtons) {
                if (recordButton instanceof CrossButton) {
                    ((CrossButton) recordButton).setTextToDisplay(CollectionUtils.convertTimeToPresentableString(recordTimeMs, true));
                } else if (recordButton instanceof TextView) {
                    final TextView textView = (TextView) recordButton;
                    // Undoes a blink that left the text transparent, so the time is visible.
                    if (textView.getCurrentTextColor() == Color.TRANSPARENT) {
                        textView.setTextColor(Color.WHITE);
                    }
                    textView.setText(CollectionUtils.convertTimeToPresentableString(recordTimeMs, true));
                }
            }
        }
        mRecorderHandler.postDelayed(mRecorderUpdateMsRunnable, RECORD_UPDATE_FREQUENCY);
    }

    /**
     * Applies a recorder state to the buttons. Started selects them and runs the refresh loop.
     * Stopped cancels the loop, unselects the buttons and restores the RECORD or REC labels in
     * white.
     */
    private void refreshRecordUI(boolean isRecordStarted) {
        if (isRecordStarted) {
            for (View recordButton : recordButtons) {
                recordButton.setSelected(true);
            }
            updateRecorderState();
        } else {
            mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);
            for (View recordButton : recordButtons) {
                recordButton.setSelected(false);
                if (recordButton instanceof CrossButton) {
                    CrossButton crossButton = (CrossButton) recordButton;
                    crossButton.setTextToDisplay("RECORD");
                } else if (recordButton instanceof TextView) {
                    final TextView textView = (TextView) recordButton;
                    textView.setText("REC");
                    if (textView.getCurrentTextColor() == Color.TRANSPARENT) {
                        textView.setTextColor(Color.WHITE);
                    }
                }
            }
        }
    }

    /**
     * Engine callback for the recorder STATE, and any nonzero state counts as started. It may
     * arrive off the main thread, so the UI update is posted to the main looper unless the call is
     * already there.
     */
    public void recorderStateChanged(int recordstate) {
        final boolean isRecordStarted = recordstate != 0;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            refreshRecordUI(isRecordStarted);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshRecordUI(isRecordStarted);
                }
            });
        }
    }

    /**
     * Engine callback for a pitch mode request from either deck, where a mode above 0 turns key
     * lock on. It goes through manageKeyLock on the UI thread, so the key_lock purchase check
     * applies here too.
     */
    public void requestKeyLockMode(int keyLockMode) {
        final boolean needToKeyLock = keyLockMode > 0;
        mCrossDJActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View keyLockButton = mMoreView.findViewById(R.id.keylockButton);
                manageKeyLock(keyLockButton, needToKeyLock);
            }
        });
    }

    /**
     * Routes knob moves by view id: the master knob sets the activity's music stream volume, and
     * the other four set the matching mixer parameter. Nothing happens, not even the volume
     * change, when no engine instance exists.
     */
    private Knob.OnKnobChangeListener mOnKnobChangeListener = new Knob.OnKnobChangeListener() {
        @Override
        public void valueChanged(Knob knob, float value) {
            MixSession djMix = MixSession.getDjMixInstance();
            // no engine instance available
            if (djMix == null) return;

            switch (knob.getId()) {
                case R.id.gainMaster:
                    mCrossDJActivity.updateMusicStreamVolumeFromKnob(value);
                    break;
                case R.id.gainA:
                    djMix.mixer().setMixerParameter(IMixMixer.Parameters.GAIN_A, value);
                    break;
                case R.id.gainB:
                    djMix.mixer().setMixerParameter(IMixMixer.Parameters.GAIN_B, value);
                    break;
                case R.id.monitorMix:
                    djMix.mixer().setMixerParameter(IMixMixer.Parameters.MONITOR_MIX, value);
                    break;
                case R.id.monitorVol:
                    djMix.mixer().setMixerParameter(IMixMixer.Parameters.MONITOR_VOL, value);
                    break;
            }
        }
    };

    /**
     * One listener serves every panel and record button and dispatches on the view id. Record and
     * key lock clicks ask for the opposite of the button's current selected state, and both
     * activity record buttons count as the front view.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settingsButton:
                    startAdvancedSettings();
                    break;
                case R.id.storeButton:
                    mCrossDJActivity.startCrossDJShop(-1);
                    break;
                case R.id.recordFrontButton:
                case R.id.recordMixerButton:
                    manageRecord(!v.isSelected(), RecordFromEnum.record_fromFrontView);
                    break;
                case R.id.recordMoreViewButton:
                    manageRecord(!v.isSelected(), RecordFromEnum.record_fromMoreView);
                    break;
                case R.id.myMixesButton:
                    startMyMixes();
                    break;
                case R.id.autoMixButton:
                    manageAutomix();
                    break;
                case R.id.autoMixListButton:
                    Intent queueIntent = new Intent(mCrossDJActivity, AutomixQueueActivity.class);
                    mCrossDJActivity.startActivity(queueIntent);
                    break;
                case R.id.keylockButton:
                    manageKeyLock(v, !v.isSelected());
                    break;
                case R.id.tutoButton:
                    mCrossDJActivity.displayTutorial();
                    break;
            }
        }
    };

    /**
     * Links the engine back to this controller: the five knobs follow mixer value changes, and the
     * recorder state and both decks' pitch mode requests call this object. The strings passed with
     * this object name its own methods, recorderStateChanged and requestKeyLockMode, so those
     * names must stay in step. getDjMixInstance is used with no null check, so an engine instance
     * must exist.
     */
    public void registerNativeListeners() {
        // do register Master, GainA, GainB and other to update value on native engine change
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.MASTERVOL, "positionListener", mMasterVolKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.GAINA, "positionListener", mGainAKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.GAINB, "positionListener", mGainBKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CUE_MONITOR_MIX, "positionListener", mMonitorMixKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CUE_MONITOR_VOL, "positionListener", mMonitorVolKnob);
        MixSession.getDjMixInstance().recorder().registerListener(DjMixRecorder.ListenableParam.STATE, "recorderStateChanged", this);
        MixSession.getDjMixInstance().player().registerListener(0, IMixPlayer.ListenableParam.PITCHMODE_REQUEST, "requestKeyLockMode", this);
        MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.PITCHMODE_REQUEST, "requestKeyLockMode", this);
    }

    /**
     * Drops each registration made in registerNativeListeners: the five knobs, the recorder, and
     * decks 0 and 1.
     */
    private void unregisterNativeListeners() {
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMasterVolKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mGainAKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mGainBKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMonitorMixKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMonitorVolKnob);
        MixSession.getDjMixInstance().recorder().unRegisterListener(this);
        MixSession.getDjMixInstance().player().unRegisterListener(0, this);
        MixSession.getDjMixInstance().player().unRegisterListener(1, this);
    }

    /**
     * Listeners are dropped before the engine mode changes and added again by modeHasChanged
     * afterwards.
     */
    @Override
    public void modeWillChange() {
        unregisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        // no engine instance available
        if (MixSession.getDjMixInstance() == null) return;
        // The recorder is fetched again after each mode change, replacing the one from the
        // previous mode.
        mSessionRecorder = MixSession.getDjMixInstance().recorder();
        registerNativeListeners();
    }

    @Override
    public void automixChanged(boolean isRunning) {
        mIsAutomixRunning = isRunning;
        mAutoMixButton.postSelected(mIsAutomixRunning);
    }
}
