/*
 * Builds the deck screen and connects its views to the mixing engine. onCreate sets up the
 * tutorial overlay first, so that panes can report their zones to it as they attach. It then wires
 * the top buttons, the crossfader and the global sampler slider, and adds one PlayerFragment per
 * deck inside that deck's CrossAnimator. Engine mode changes move the vumeter and crossfader
 * listeners from the old mixer to the new one, and automix state toggles a label. Results from
 * settings, my mixes and rewarded videos come back through onActivityResult, and the tutorial's
 * needToCall callbacks drive the same panes in code.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.dj.mixer.app.CrossDJStoreActivity;
import com.elrenia.mixer.turntable.djmixer.update.UpdatedModel;
import com.evlevan.common.devices.LegacyMidiDeviceManager;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.service.MixEngineActivity;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.rateme.RateMeManager;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.services.UploadService;
import com.evlevan.crossdj.utils.CommercialPopupManager;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdj.widgets.WaveformLayout;

import java.util.ArrayList;

/**
 * The deck screen: two PlayerFragments (decks A and B), each in a CrossAnimator that also holds its
 * locator/loop, mixer, FX and sampler panes, with the crossfader, the More panel and the tutorial
 * overlay laid out by MainCrossDJLayout.
 */
public class CrossDJActivity extends MixEngineActivity implements MixSession.ModeListener,
        AutomixEngine.AutomixStateListener, DynamicTutoView.TutoListener {

    /**
     * Request codes for activities this screen starts. The billing manager sees each result first,
     * and any result it handles never reaches these cases.
     */
    private static final int REQUEST_MY_MIXES = 0;
    private static final int REQUEST_SETTINGS = 1;
    private static final int REQUEST_REWARDED_VIDEO = 20;
    /**
     * Indexed by deck: 0 is deck A and 1 is deck B, the same player index used throughout this
     * screen.
     */
    private static final int[] DECK_ANIMATOR_IDS = {R.id.player_a_animator, R.id.player_b_animator};
    private static final int[] DECK_CONTAINER_IDS = {R.id.player_a_container, R.id.player_b_container};

    public static boolean sIsLayoutTablet;
    /** Screen that the service notification reopens. */
    public static Activity notificationBackActivityContext;

    public DynamicTutoView tutoView;
    /**
     * Receives vumeter levels once modeHasChanged registers it on the current mixer.
     */
    public VolumesListenerFactory volumesListener = new VolumesListenerFactory();

    /**
     * Each entry is filled only when that deck's fragment view has been created, so an entry can
     * be null before then.
     */
    private final PlayerFragment[] mPlayerFragments = new PlayerFragment[2];
    private SimpleSlidingOverlay mSlidingOverlay;
    private MoreViewController mMoreViewController;
    private CrossSlider mCrossfader;
    private CrossSlider mGlobalSamplerVolume;
    private LegacyMidiDeviceManager mMidiDeviceManager;
    private boolean mIsPortrait;

    /**
     * Stores the screen the service notification should return to. onResume calls it each time,
     * and onDestroy clears it only if it still points to this activity.
     */
    public static void displayNotification(Activity activity) {
        notificationBackActivityContext = activity;
    }

    @Override
    protected Class<? extends MixEngineService> getMusicServiceClass() {
        return MusicService.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIsLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.crossdj_activity);

        // Set before any pane is inflated: the panes register their zones with it as they attach.
        tutoView = (DynamicTutoView) findViewById(R.id.dynamic_tuto_view);
        tutoView.setVisibility(View.GONE);
        tutoView.setTutoListener(this);

        View masterVumeter = findViewById(R.id.master_vumeter);
        // The instanceof check also covers a layout without this id, since null never passes it.
        if (masterVumeter instanceof Vumeter) {
            volumesListener.setVumeter(VolumesListenerFactory.MASTER_INDEX, (Vumeter) masterVumeter);
        }

        // Portrait uses the base overlay; landscape uses its double-view subclass, chosen once for
        // this activity instance.
        mSlidingOverlay = mIsPortrait ? new SimpleSlidingOverlay(this) : new DoubleViewSlidingOverlay(this);
        mMoreViewController = new MoreViewController(this, (ViewGroup) findViewById(R.id.more_view_container));
        initTopButtons();
        initCrossfaderAndSamplerVolume();
        addDecks();

        // Both this screen and the More panel follow engine mode changes. onDestroy removes every
        // listener registered in this method.
        MixSession.registerModeListener(this);
        MixSession.registerModeListener(mMoreViewController);
        // Runs for as long as the app does: the quit dialog (QuitDialogListener) stops it.
        startService(new Intent(this, UploadService.class));
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        automixEngine.registerAutomixStateListener(mMoreViewController);
        automixEngine.registerAutomixStateListener(this);

        // Runs only on a first start and not on recreation, so rebuilding the screen does not show
        // the rating prompt or the commercial popup again.
        if (savedInstanceState == null) {
            new RateMeManager(this).run();
            if (!InAppBillingManager.FULL_APP && InAppBillingManager.shouldDisplayAds()
                    && !CrossDJApplication.sSessionAlreadyPresentedMVAds) {
                new CommercialPopupManager(this).run();
            }
        }
        // A rebuilt screen keeps the tutorial on, as after Settings changed the colours.
        if (savedInstanceState != null && savedInstanceState.getBoolean("displayTutorial")) {
            displayTutorial();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("displayTutorial", tutoView.getVisibility() == View.VISIBLE);
    }

    private void initTopButtons() {
        View moreButton = findViewById(R.id.toggle_more_view_btn);
        // The tutorial overlay is itself a layout listener, so it learns where this button is each
        // time it is laid out.
        moreButton.addOnLayoutChangeListener(tutoView);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles: the panel opens when it is not added and closes when it is.
                needToCallMoreView(!mMoreViewController.isMoreViewAdded());
            }
        });

        View waveOrStoreButton = findViewById(R.id.wave_or_store_btn);
        waveOrStoreButton.addOnLayoutChangeListener(tutoView);
        waveOrStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waveforms are handled only by the full app; the free one offers the store here.
                if (InAppBillingManager.FULL_APP) {
                    View waveforms = findViewById(R.id.waveforms_layout);
                    waveforms.setVisibility(waveforms.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    startCrossDJShop(-1);
                }
            }
        });

        // The sync meter may be absent from the inflated layout, and then it reports no zone.
        View syncMeter = findViewById(R.id.sync_meter);
        if (syncMeter != null) {
            syncMeter.addOnLayoutChangeListener(tutoView);
        }
    }

    private void initCrossfaderAndSamplerVolume() {
        // The CrossSlider may be the layout view itself or any view below it.
        mCrossfader = findSlider(findViewById(R.id.crossfader_layout));
        if (mCrossfader != null) {
            mCrossfader.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
                @Override
                public void onSliderProgressWillChange(CrossSlider slider, double value) {
                    if (MixSession.getDjMixInstance() != null) {
                        // With no engine instance, the slider's value is not sent anywhere.
                        MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.CROSS_FADER, value);
                    }
                }
            });
        }

        // Stands for both samplers' volumes while both sampler panes are open.
        mGlobalSamplerVolume = findSlider(findViewById(R.id.sampler_global_vol_slider));
        if (mGlobalSamplerVolume != null) {
            // Stays hidden until manageGlobalSamplerVolumeVisibility is told that both sampler
            // panes are open.
            mGlobalSamplerVolume.setVisibility(View.GONE);
            mGlobalSamplerVolume.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
                @Override
                public void onSliderProgressWillChange(CrossSlider slider, double value) {
                    if (MixSession.getDjMixInstance() != null) {
                        // One value drives both sampler gains, so the two stay equal while the
                        // global slider is in use.
                        MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_A, value);
                        MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_B, value);
                    }
                }
            });
        }
    }

    /**
     * Searches depth-first, taking children in index order, and returns the first CrossSlider it
     * meets. For example, if the first child's subtree holds no slider and the second child is a
     * group holding one, that slider is returned. The result is null when none is found, including
     * for a null view.
     */
    private static CrossSlider findSlider(View view) {
        if (view instanceof CrossSlider) {
            return (CrossSlider) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CrossSlider slider = findSlider(group.getChildAt(i));
                if (slider != null) {
                    return slider;
                }
            }
        }
        return null;
    }

    /**
     * Each deck is a CrossAnimator whose first child holds the PlayerFragment; the overlay adds the
     * deck's locator/loop, mixer, FX and sampler panes around it.
     */
    private void addDecks() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Any new deck fragments are added in this single transaction.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < 2; i++) {
            CrossAnimator deckAnimator = (CrossAnimator) findViewById(DECK_ANIMATOR_IDS[i]);
            // Each deck's animator is handed to the overlay before the fragments are committed.
            mSlidingOverlay.setSlidingContainer(i, deckAnimator, getLayoutInflater());

            // The "player0" and "player1" tags find fragments the fragment manager restored, so
            // recreation does not add a second fragment for a deck.
            PlayerFragment fragment = (PlayerFragment) fragmentManager.findFragmentByTag("player" + i);
            if (fragment == null) {
                fragment = new PlayerFragment();
                transaction.add(DECK_CONTAINER_IDS[i], fragment, "player" + i);
            }
            // A restored fragment has lost its index; its view is made later, in onStart.
            fragment.setPlayerIdx(i);
        }
        // commit runs later, so the fragment views, and with them onPlayerFragmentViewCreated,
        // come after onCreate returns.
        transaction.commit();

        // In landscape the pane buttons of both decks sit in this screen's own layout.
        if (!mIsPortrait) {
            View mainLayout = findViewById(R.id.root_view);
            // With -1 in place of a deck index, the buttons are searched for in the whole root
            // layout.
            mSlidingOverlay.findSwitchButtons(this, mainLayout, tutoView, -1);
            registerTutoZones(mainLayout);
        }
    }

    // region PlayerFragment host callbacks

    public void manageSwitchPaneLayout(View switchPaneLayout, int playerIdx) {
        // The same buttons found for a deck's panes are also tracked as tutorial zones.
        mSlidingOverlay.findSwitchButtons(this, switchPaneLayout, tutoView, playerIdx);
        registerTutoZones(switchPaneLayout);
    }

    public void onPlayerFragmentViewCreated(PlayerFragment playerFragment, int playerIdx) {
        mPlayerFragments[playerIdx] = playerFragment;
        // Only deck A feeds the media-control receiver and the jog-wheel tutorial zone.
        if (playerIdx == 0) {
            MediaControlIntentReceiver.playerFragment = playerFragment;
            View jogWheel = playerFragment.getView().findViewById(R.id.jogWheel);
            if (jogWheel != null) {
                jogWheel.addOnLayoutChangeListener(mTutoZonesListener);
            }
        }
        // Beatgrid editing, on the deck's waveform and on the deck itself, is the full app's.
        if (InAppBillingManager.FULL_APP) {
            // Deck 0 binds to waveform_a, and any other index binds to waveform_b.
            WaveformLayout waveform = (WaveformLayout) findViewById(playerIdx == 0 ? R.id.waveform_a : R.id.waveform_b);
            waveform.setPlayerIdx(playerIdx);
            playerFragment.registerBeatgridEditionFromWaveformLayout(waveform);
            playerFragment.getView().findViewById(R.id.editBeatgridView).setVisibility(View.VISIBLE);
        }
    }

    public void onPlayerEffectTriggered(final int playerIdx, final int effectIndex, final boolean on) {
        // The engine's listeners call in from its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSlidingOverlay.setActiveEffectOnPane(playerIdx, effectIndex, on);
            }
        });
    }

    public void updateNotificationText(String trackName) {
        // A deck that stops hands the text to the other deck if it still plays.
        if (trackName == null) {
            // The loop does not break, so if both decks are playing, the later one, deck B,
            // supplies the title.
            for (PlayerFragment playerFragment : mPlayerFragments) {
                if (playerFragment != null && playerFragment.isPlaying()) {
                    trackName = playerFragment.getTrackTitle();
                }
            }
        }
        // When neither deck gives a title, the app name is shown.
        MusicService.currentTrackTitle = trackName != null ? trackName : getString(R.string.app_name);
    }

    // endregion

    // region sliding panes

    public void manageLeftAndRightButtonVisibility(boolean leftSide, boolean visible) {
        // An open pane covers the top button of its side.
        View button = findViewById(leftSide ? R.id.wave_or_store_btn : R.id.toggle_more_view_btn);
        if (button != null) {
            button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void manageGlobalSamplerVolumeVisibility(boolean bothSamplersOpen) {
        // With both sampler panes open, their own volume sliders give way to the global one, which
        // takes the master vumeter's place.
        if (mGlobalSamplerVolume != null) {
            mGlobalSamplerVolume.setVisibility(bothSamplersOpen ? View.VISIBLE : View.GONE);
        }
        View masterVumeter = findViewById(R.id.master_vumeter);
        if (masterVumeter != null) {
            masterVumeter.setVisibility(bothSamplersOpen ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // endregion

    // region More panel

    public void updateMusicStreamVolumeFromKnob(double value) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The value is scaled by the stream's maximum index and rounded. For example, 0.5 with a
        // maximum of 15 gives round(7.5) = 8. Flags 0 leaves out FLAG_SHOW_UI, so no system volume
        // panel appears.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.round(value * maxVolume), 0);
    }

    /**
     * Opens the store on a tab (0 the in-apps, 1 the sample packs), or on its first one for -1.
     */
    public void startCrossDJShop(int tab) {
        Intent intent = new Intent(this, CrossDJStoreActivity.class);
        intent.putExtra(CrossDJStoreActivity.TAB_KEY, tab);
        startActivity(intent);
    }

    public void displayTutorial() {
        // The More panel is taken out before the tutorial overlay becomes visible.
        mMoreViewController.removeMoreViewFromContainer(false);
        tutoView.setVisibility(View.VISIBLE);
    }

    public void startAutomix() {
        ((CrossDJApplication) getApplication()).automixEngine.startAutoMix(0, true);
    }

    public void stopAutomix() {
        ((CrossDJApplication) getApplication()).automaticStopAutomix();
    }

    @Override
    public void automixChanged(boolean isAutomixStarted) {
        final View automixLabel = findViewById(R.id.automix_label);
        final int visibility = isAutomixStarted ? View.VISIBLE : View.GONE;
        // Posting to the label makes the change run on the UI thread, whatever thread the engine
        // calls from.
        automixLabel.post(new Runnable() {
            @Override
            public void run() {
                automixLabel.setVisibility(visibility);
            }
        });
    }

    // endregion

    // region engine

    @Override
    public void modeWillChange() {
        // Listeners leave the mixer that is about to be replaced, and modeHasChanged adds them to
        // the new one. This method reads the instance without a null check, so one has to exist
        // when it is called.
        MixSession.getDjMixInstance().mixer().unRegisterListener(volumesListener);
        if (mCrossfader != null) {
            MixSession.getDjMixInstance().mixer().unRegisterListener(mCrossfader);
        }
    }

    @Override
    public void modeHasChanged() {
        // When no instance exists after the change, there is no mixer to listen to.
        if (MixSession.getDjMixInstance() == null) return;
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.VU_METERS, "volumesListener", volumesListener);
        if (mCrossfader != null) {
            MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CROSSFADER, "progressListener", mCrossfader);
        }
    }

    // endregion

    @Override
    protected void onResume() {
        super.onResume();
        displayNotification(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decks' own collection results are handed to their fragments here.
        super.onActivityResult(requestCode, resultCode, data);
        // Billing results are consumed first, and any request code the manager handles never
        // reaches the switch.
        if (CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data))
            return;

        switch (requestCode) {
            case REQUEST_MY_MIXES:
                if (resultCode == RESULT_OK && data != null && MixSession.getDjMixInstance() != null) {
                    MediaInfo mediaInfo = data.getParcelableExtra("mediaInfoKey");
                    if (mediaInfo != null) {
                        // The track loads on the deck named by the result's playerIdx, or deck 0
                        // when that extra is absent.
                        MixSession.getDjMixInstance().mediaLoader().loadMedia(mediaInfo, data.getIntExtra("playerIdx", 0), null, false);
                    }
                }
                break;

            case REQUEST_SETTINGS:
                if (data == null)
                    break;
                if (data.getBooleanExtra("needToQuit", false)) {
                    // Quitting reuses the dialog handler with a null dialog and the positive
                    // button. That kills the process, so nothing after this line runs.
                    new QuitDialogListener(this).onClick(null, DialogInterface.BUTTON_POSITIVE);
                    return;
                }
                if (data.getBooleanExtra("connectToMidiController", false)) {
                    // The MIDI manager is created on the first request and kept for later ones;
                    // onDestroy calls exit on it.
                    if (mMidiDeviceManager == null) {
                        mMidiDeviceManager = new LegacyMidiDeviceManager(getApplicationContext());
                    }
                    mMidiDeviceManager.chooseMidiDevice();
                }
                if (data.getBooleanExtra("displayTutorial", false)) {
                    displayTutorial();
                }
                // The theme check comes last because recreate rebuilds the screen. A tutorial
                // opened just above carries over through the displayTutorial flag saved in
                // onSaveInstanceState.
                if (data.getBooleanExtra("themesHaveChanged", false)) {
                    ThemeUtils.initPlayerThemes(this);
                    recreate();
                    return;
                }
                break;

            case REQUEST_REWARDED_VIDEO:
                // A watched rewarded video grants the record it was asked for.
                if (resultCode == RESULT_OK && MixSession.getDjMixInstance() != null) {
                    MixSession.getDjMixInstance().recorder().startRecording(this);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one layer per press: the tutorial first, then the More panel, then any open
        // pane, and only then the quit prompt.
        if (tutoView.getVisibility() == View.VISIBLE) {
            tutoView.finishTutorial();
            return;
        }
        if (mMoreViewController.isMoreViewAdded()) {
            mMoreViewController.removeMoreViewFromContainer(true);
            return;
        }
        // The non-short-circuit | calls closePaneIfNeeded on both decks. With ||, deck B's pane
        // would stay open whenever deck A's had just closed.
        if (mSlidingOverlay.closePaneIfNeeded(0) | mSlidingOverlay.closePaneIfNeeded(1)) {
            return;
        }
        // One listener serves both buttons; only the positive button acts.
        QuitDialogListener quitListener = new QuitDialogListener(this);
        new AlertDialog.Builder(this)
                .setMessage(R.string.quit_app_message)
                .setPositiveButton(R.string.yes, quitListener)
                .setNegativeButton(R.string.no, quitListener)
                .show();
    }

    @Override
    protected void onDestroy() {
        // These calls undo onCreate's registrations, so that the static session and the
        // application's automix engine no longer call this activity.
        MixSession.unRegisterModeListener(this);
        MixSession.unRegisterModeListener(mMoreViewController);
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        automixEngine.unRegisterAutomixStateListener(mMoreViewController);
        automixEngine.unRegisterAutomixStateListener(this);
        if (mMidiDeviceManager != null) {
            mMidiDeviceManager.exit();
        }
        // Static references are cleared only if they still point to this instance, since a newer
        // screen may already have replaced them.
        if (MediaControlIntentReceiver.playerFragment == mPlayerFragments[0]) {
            MediaControlIntentReceiver.playerFragment = null;
        }
        if (notificationBackActivityContext == this) {
            notificationBackActivityContext = null;
        }
        super.onDestroy();
    }

    // region tutorial

    private void registerTutoZones(View parent) {
        // A given layout may lack some of the pane buttons, and only the ones found are tracked.
        if (parent == null) return;
        int[] ids = {R.id.switch_loc_loop_btn, R.id.switch_eq_btn, R.id.switch_fx_btn};
        for (int id : ids) {
            View button = parent.findViewById(id);
            if (button != null) {
                button.addOnLayoutChangeListener(mTutoZonesListener);
            }
        }
    }

    /** Zones the overlay cuts out that no view reports by itself. */
    private final View.OnLayoutChangeListener mTutoZonesListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int[] location = new int[2];
            v.getLocationInWindow(location);
            // The zone is in window coordinates: the view's window position plus its laid-out
            // size. For example, a 100 by 40 button at window position (20, 300) gives Rect(20,
            // 300, 120, 340).
            Rect zone = new Rect(location[0], location[1], location[0] + right - left, location[1] + bottom - top);
            // Views with ids other than these four report nothing.
            switch (v.getId()) {
                case R.id.jogWheel:
                    tutoView.setVinylZonePlayerA(zone);
                    break;
                case R.id.switch_loc_loop_btn:
                    tutoView.setLocSwitchBtnZone(zone);
                    break;
                case R.id.switch_eq_btn:
                    tutoView.setMixSwitchBtnZone(zone);
                    break;
                case R.id.switch_fx_btn:
                    tutoView.setFxSwitchBtnZone(zone);
                    break;
            }
        }
    };

    @Override
    public void needToCallPlayerView() {
        // Closes any open pane on either deck, so both decks show their player.
        mSlidingOverlay.closePaneIfNeeded(0);
        mSlidingOverlay.closePaneIfNeeded(1);
    }

    @Override
    public void needToCallMixerView() {
        mSlidingOverlay.callSpecificViewWithNoAnimation(getResources().getInteger(R.integer.eq_index), 10);
    }

    @Override
    public void needToCallSplitView() {
        // Deck A keeps its player while deck B shows its mixer.
        needToCallPlayerView();
        mSlidingOverlay.callSpecificViewWithNoAnimation(getResources().getInteger(R.integer.eq_index), 1);
    }

    @Override
    public void needToCallFxView() {
        mSlidingOverlay.callSpecificViewWithNoAnimation(getResources().getInteger(R.integer.fx_index), 10);
    }

    @Override
    public void needToCallMoreView(boolean more) {
        if (more) {
            mMoreViewController.addMoreViewToContainer(true);
        } else {
            mMoreViewController.removeMoreViewFromContainer(true);
        }
        // The button's selected state follows whether the panel is being shown.
        findViewById(R.id.toggle_more_view_btn).setSelected(more);
    }

    @Override
    public void needToCallLocatorView() {
        mSlidingOverlay.callSpecificViewWithNoAnimation(getResources().getInteger(R.integer.locator_loop_index), 10);
    }

    @Override
    public void needToCallSyncMeter(boolean focus) {
        ((SyncMeter) findViewById(R.id.sync_meter)).setDemoMode(focus);
    }

    @Override
    public void needToCallSetMasterDownBeatView(boolean focus) {
        // The deck's downbeat button takes the sync button's place, as while cue is held.
        for (PlayerFragment playerFragment : mPlayerFragments) {
            // Fragments whose view does not exist yet are skipped.
            if (playerFragment != null && playerFragment.getView() != null) {
                playerFragment.getView().findViewById(R.id.syncBtn).setVisibility(focus ? View.GONE : View.VISIBLE);
                playerFragment.getView().findViewById(R.id.masterDownBeatBtn).setVisibility(focus ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void needToCallPrecueingView(boolean focus) {
        // Pre-cueing is the cue monitor button of deck A's mixer pane.
        MixerView mixer = mSlidingOverlay.getMixer(0);
        // Nothing is pressed while deck A has no mixer pane.
        if (mixer != null) {
            mixer.findViewById(R.id.cueMonitorButton).setPressed(focus);
        }
    }

    // endregion

    /**
     * Dialog handler that shuts the app down on the positive button.
     */
    static final class QuitDialogListener implements DialogInterface.OnClickListener {
        final Activity activity;

        QuitDialogListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Other buttons do nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                activity.stopService(new Intent(activity, UploadService.class));
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        }
    }

    /**
     * Keeps the activity it was created for; the initialization callback does nothing.
     */
    static class AdsInitializationListener {
        final CrossDJActivity activity;

        AdsInitializationListener(CrossDJActivity activity) {
            this.activity = activity;
        }

        public void onInitializationFinished() {
        }
    }

    /**
     * Consent callback whose handler does nothing.
     */
    static class ConsentListener {
        AdsInitializationListener initializationListener;

        public void onConsentDialogLoaded() {
        }

    }

    /**
     * Holds only a reference back to its enclosing listener.
     */
    static class ConsentDialogCallback {
        final ConsentListener consentListener;

        ConsentDialogCallback(ConsentListener consentListener) {
            this.consentListener = consentListener;
        }

    }

    /**
     * Listener bound to the activity; every callback here is empty, so none of these events has an
     * effect.
     */
    static class AdsConfigListener {
        final CrossDJActivity activity;

        AdsConfigListener(CrossDJActivity activity) {
            this.activity = activity;
        }

        public void loadMainScreenParam() {
        }

        public void changeScreen(Activity activity, String url, boolean isFullscreen){
        }

        public void onDataLoaded() {
        }

        public void onMoreAppLoaded(ArrayList moreAppList) {
        }

        public void showUpdateScreen(UpdatedModel updatedModel) {

        }
    }
}
