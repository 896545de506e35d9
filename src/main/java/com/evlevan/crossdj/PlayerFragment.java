/*
 * Drives one deck of a two-deck DJ screen: it inflates the player layout, wires its buttons, jog
 * wheel, strip search and pitch view to the mixing engine reached through MixSession, and mirrors
 * engine state back into the views. The engine calls back the public listener methods registered
 * by name in registerNativeListeners, and these update position, remaining time, BPM, EQ, FX,
 * loop, sampler and analysis state. Tracks chosen in CollectionActivity come back through
 * onActivityResult and are handed either to the automix engine or to the media loader. The deck
 * index must be set (setPlayerIdx) before computePlayerIndex can tint and mirror the views, and
 * listeners are re-registered around every MixSession mode change.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ToolsAll;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.RemoteControlClientManager;
import com.evlevan.common.utils.Utils;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.common.widgets.PeakView;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.view.JogZoneLayout;
import com.evlevan.crossdj.widgets.BottomBarLayout;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PlayerViewGroup;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.StripSearchView;
import com.evlevan.crossdj.widgets.TintedCollectionButton;
import com.evlevan.crossdj.widgets.TopBarRelativeLayout;
import com.evlevan.crossdj.widgets.WaveformLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The Main {@link Fragment} for logical handling of various components related
 * to the
 * players, collection button, pitch, mixer, sampler.
 * <p/>
 */
public final class PlayerFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, MixMediaLoader.Listener, MixSession.ModeListener, AbstractJogWheel.JogScratchListener {

	/**
	 * Bundle key under which the loaded track's MediaInfo is saved and later restored by
	 * onViewCreated.
	 */
	private static final String CURRENT_MEDIA_INFO_KEY = "currentMediaInfoKey";


	/**
	 * These three statics hold the collection browser's navigation state, are shared by both deck
	 * fragments, and are sent to and read back from CollectionActivity so the browser reopens
	 * where it was left.
	 */
	protected static int sDrawerItemSelected = R.id.nav_localLibrary;
	protected static String sFragmentClassName;
	protected static Fragment.SavedState fragmentState;
	/**
	 * Deck index, -1 until setPlayerIdx is called; 0 picks the first deck's drawables and colours,
	 * any other value the second deck's mirrored ones.
	 */
	private int PlayerIdx = -1;
	/**
	 * Guards computePlayerIndex so it runs once per view; onDestroyView resets it so a recreated
	 * view is set up again.
	 */
	private boolean mPlayerIndexComputed = false;
	private PlayerViewGroup mPlayerArea;
	// Buttons
	private CrossButton playButton;

	/**
	 * Picks the play drawable for this deck by resource name; the name ending in "_b" is used for
	 * every index other than 0.
	 */
	public void setBGBtnPlay(CrossButton btn1) {
		CrossButton btn=btn1;
		if (PlayerIdx == 0) {
			btn.setBackgroundResource(ToolsAll.getIdDrawable(getActivity(), "btn_play"));

		} else {
			btn.setBackgroundResource(ToolsAll.getIdDrawable(getActivity(), "btn_play_b"));

		}
	}

	/**
	 * Cue-style background chosen by deck index; onCreateView also applies it to the master
	 * down-beat button.
	 */
	public void setBGCue(CrossButton btn1) {
		CrossButton btn=btn1;
		if (PlayerIdx == 0) {
			btn.setBackgroundResource(ToolsAll.getIdDrawable(getActivity(), "custom_bg_cue"));

		} else {
			btn.setBackgroundResource(ToolsAll.getIdDrawable(getActivity(), "custom_bg_cue_b"));

		}
	}

	/**
	 * Same deck-dependent cue-style background, applied to the sync button in onCreateView.
	 */
	public void setBackGroud(CrossButton btn1) {
		CrossButton btn=btn1;
		if (PlayerIdx == 0) {
			btn.setBackgroundResource(ToolsAll.getIdDrawable(getActivity(), "custom_bg_cue"));

		} else {
			btn.setBackgroundResource(ToolsAll.getIdDrawable(getActivity(), "custom_bg_cue_b"));

		}
	}
	/**
	 * Jog wheel background per deck; computePlayerIndex calls it once the index is known.
	 */
	public void setBackGroud2(JogWheel btn1) {
		JogWheel btn=btn1;
		if (PlayerIdx == 0) {
			btn.setBackgroundResource(ToolsAll.getIdDrawable(getActivity(), "bg_jog_wheel_a"));

		} else {
			btn.setBackgroundResource(ToolsAll.getIdDrawable(getActivity(), "bg_jog_wheel"));

		}
	}

	/**
	 * Refreshes the play button from the isPlaying flag last reported by the engine.
	 */
	public void setBGPlayPause() {
		setBGPlayPause(isPlaying());
	}

	/**
	 * Four drawables cover play/pause times first/second deck; playButton must already be
	 * inflated.
	 */
	private void setBGPlayPause(boolean playing) {
		if (playing) {

			if (PlayerIdx == 0) {
				playButton.setBackgroundResource(ToolsAll.getIdDrawable(getContext(), "btn_pause"));

			} else {
				playButton.setBackgroundResource(ToolsAll.getIdDrawable(getContext(), "btn_pause_b"));

			}

		} else {

			if (PlayerIdx == 0) {
				playButton.setBackgroundResource(ToolsAll.getIdDrawable(getContext(), "btn_play"));

			} else {
				playButton.setBackgroundResource(ToolsAll.getIdDrawable(getContext(), "btn_play_b"));

			}
		}


	}
	/**
	 * Held cue shows the down-beat button in place of sync while the deck is stopped; see the cue
	 * touch listener.
	 */
	private CrossButton cueButton;
	private CrossButton syncButton;
	private CrossButton masterDownBeatButton;
	// Image Button
	private TintedCollectionButton mCollectionBtn;
	// TextViews
	private TextView titleView;
	private TextView artistView;
	private TextView durationView;
	private TextView fxInfo;
	private TextView loopInfo;
	private TextView sampleBankInfo;
	private TextView mKeyTextView;
	// Varied widgets
	private StripSearchView stripSearch;
	private PeakView peakView;
	private JogWheel mJogWheel;
	private SamplerView samplerView;
	private PitchView mPitchView;
	private ProgressBar analysisLoadingProgressWheel;



	private View layoutInfoAndStripSearch;
	private View layoutStripSearch;
	private View mTopBarEmptyDeck;


	/**
	 * Default shared preferences, set in onViewCreated and cleared in onDestroy; read for
	 * "track_security" before loads and strip seeks.
	 */
	private SharedPreferences sharedPrefs;
	private CrossDJActivity mCallbackActivity;

	/**
	 * Remaining time in ms under which the end-of-track blink starts; follows the "warning_time"
	 * preference, 30000 when unset.
	 */
	private int endWarningTime = 30000;
	private Handler mainThreadHandler = new Handler();
	/**
	 * Blink client that fades the duration background between the two layers built by
	 * constructEndWarningDrawable, in 200 ms steps; the cast relies on that TransitionDrawable
	 * being set first.
	 */
	private BlinkingCentral.BlinkingClient endWarningBlink = new BlinkingCentral.BlinkingClient() {
		@Override
		public void doBlink(boolean blink) {
			if(durationView==null)
				return;

			// A true blink fades to the red layer, false fades back to transparent.
			if (blink)
				((TransitionDrawable) durationView.getBackground()).startTransition(200);
			else
				((TransitionDrawable) durationView.getBackground()).reverseTransition(200);
		}

		// Called when blinking stops so the background returns to its transparent first layer.
		@Override
		public void finishTransition() {
			((TransitionDrawable) durationView.getBackground()).resetTransition();
		}
	};
	/**
	 * False shows remaining time with a leading "-", true shows elapsed time; toggled by tapping
	 * the duration view.
	 */
	private boolean shouldBeTimeElapsed = false;

	/**
	 * BPM from the beatgrid listener, multiplied by pitchFactor before display; 0 means unknown
	 * and hides the value.
	 */
	private float currentBpm = 0;
	private double pitchFactor = 1.;
	private double downBeat = 0;
	/**
	 * Last seek position sent to the engine, so repeated progress values during one drag are not
	 * sent twice; -1 forces the next one through.
	 */
	private int lastProgressSent = -1;
	/**
	 * Latest playback position in ms from positionListener; it drives the time text, the strip
	 * progress and the lock screen state.
	 */
	private double currentPositionMs = 0;
	private double totalSongDuration = 0;
	/**
	 * True while the end-warning blink is registered, so crossing the threshold registers or
	 * unregisters only once.
	 */
	private boolean isInEndWarning = false;
	private MediaInfo mCurrentMediaInfo;
	private MediaInfo mSelectedMediaInfo = null; // Track chosen in the collection, waiting to be loaded.
	private boolean isPlaying = false;
	/**
	 * Set in onDestroy; runnables posted earlier check it through isBeingDestroyed and return
	 * without touching views.
	 */
	private boolean mDestroying = false;

	private int mEqValue = 0; // Bitfield, 4 bits per member: volume, bass, mid, treble
	/**
	 * Shared by the collection button and the optional pitch toggle; the view id decides the
	 * action.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.collectionBtn:
					displayCollection();
					break;

				case R.id.toggle_pitch_btn:
					managePitchViewVisibility(v);
					break;
			}
		}
	};
	/**
	 * Artwork callback for the collection button: a loaded bitmap is shown without the tint
	 * filter, a failure puts back the tinted plus icon.
	 */
	private Target picassoTarget = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			mCollectionBtn.setShouldApplyColorFilter(false);
			mCollectionBtn.setImageBitmap(bitmap);
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			mCollectionBtn.setImageResource(R.drawable.picto_plus);
			mCollectionBtn.setShouldApplyColorFilter(true);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	};
	private boolean slipLoopMode = false;

	public int getPlayerIdx() {
		return PlayerIdx;
	}

	/**
	 * Besides the current track, stores the shared collection browser state only when there is
	 * one, so a restore can bring both back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mCurrentMediaInfo != null) {
			outState.putParcelable(CURRENT_MEDIA_INFO_KEY, mCurrentMediaInfo);
		}

		if (fragmentState != null) {
			outState.putParcelable("fragmentState", fragmentState);
			outState.putString("fragmentClassName", sFragmentClassName);
			outState.putInt("drawerItem", sDrawerItemSelected);
		}
	}

	/**
	 * Applies the deck index to every child view that needs it, sets the deck colour on peak, key
	 * and duration views, and for deck 1 mirrors the layout left to right. It needs the views
	 * found in onCreateView, so it only runs from setPlayerIdx with a view or from onViewCreated.
	 */
	private void computePlayerIndex() {
		mPlayerArea.setPlayerIndex(PlayerIdx);

		mJogWheel = (JogWheel) mPlayerArea.findViewById(R.id.jogWheel);
		setBackGroud2(mJogWheel);
		mJogWheel.setPlayerIdx(PlayerIdx);

		mJogWheel.addJogScratchListener(this);
		int playerColor = ThemeUtils.getPlayerColor(PlayerIdx);
		peakView.setPeakColor(playerColor);
		mCollectionBtn.setPlayerIdx(PlayerIdx);
		stripSearch.setPlayerIdx(PlayerIdx);
		mKeyTextView.setTextColor(playerColor);
		durationView.setTextColor(playerColor);
		BottomBarLayout bottomBarLayout = (BottomBarLayout) mPlayerArea.findViewById(R.id.player_bottom_bar);
		bottomBarLayout.setPlayerIdx(PlayerIdx);

		// Fills the sampler bank label from the "samplerBank<idx>" preference, the key only known
		// once the index is set.
		onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(getActivity()), "samplerBank" + PlayerIdx);

		samplerView = (SamplerView) mPlayerArea.findViewById(R.id.samplerView);
		if (samplerView != null)
			samplerView.setPlayerIdx(PlayerIdx);

		EditBeatGridView editBeatgridViewHost = (EditBeatGridView) mPlayerArea.findViewById(R.id.editBeatgridView);
		if (editBeatgridViewHost != null)
			editBeatgridViewHost.setPlayerIdx(PlayerIdx);

		final View topBarLayout = mPlayerArea.findViewById(R.id.player_top_bar);
		if (topBarLayout instanceof TopBarRelativeLayout) {
			((TopBarRelativeLayout) topBarLayout).setPlayerIdx(PlayerIdx);
		}

		playButton.setPlayerIdx(PlayerIdx);
		playButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
			@Override
			public void onButtonSizeWillChange(int oldWidth, int oldHeight, int newWidth, int newHeight) {

			}

			@Override
			public void onButtonSizeHasChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {

			}
		});
		cueButton.setPlayerIdx(PlayerIdx);
		syncButton.setPlayerIdx(PlayerIdx);
		masterDownBeatButton.setPlayerIdx(PlayerIdx);
		mPitchView.setPlayerIdx(PlayerIdx);

		// Registers layout listeners for the tutorial overlay only after the index is set, since
		// deck 0 registers more views.
		registerViewLayoutForTuto();
		final View jogZoneLayout = mPlayerArea.findViewById(R.id.player_jog_layout);
		if (jogZoneLayout instanceof JogZoneLayout) {
			((JogZoneLayout) jogZoneLayout).setPlayerIdx(PlayerIdx);
		}


		// Portrait adds extra views to mirror and swaps the floating pitch background for its
		// right-side variant.
		if (PlayerIdx == 1) { // RTL for right side Player.
			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			Utils.invertLeftToRightLayout(mCollectionBtn);
			if (layoutInfoAndStripSearch != null)
				Utils.invertLeftToRightLayout(layoutInfoAndStripSearch);
			Utils.invertLeftToRightLayout(layoutStripSearch);
			Utils.invertLeftToRightLayout(mPitchView);
			Utils.invertLeftToRightLayout(mKeyTextView);
			if (isPortrait) {
				View syncMeter = mPlayerArea.findViewById(R.id.sync_meter);
				View moreViewBtn = mPlayerArea.findViewById(R.id.toggle_more_view_btn);
				View beatmatcherLayout = mPlayerArea.findViewById(R.id.beatmatcher_layout);
				View portraitInfoLayout = mPlayerArea.findViewById(R.id.portrait_info_layout);

				Utils.invertLeftToRightLayout(syncMeter);
				Utils.invertLeftToRightLayout(moreViewBtn);
				Utils.invertLeftToRightLayout(beatmatcherLayout);
				Utils.invertLeftToRightLayout(portraitInfoLayout);
				mPitchView.setBackgroundResource(R.drawable.bg_float_pitch_r);
			}
			Utils.invertLeftToRightLayout(mJogWheel);
			Utils.invertLeftToRightLayout(mTopBarEmptyDeck);
			Utils.invertLeftToRightLayout(durationView);

			View pitchToggle = mPlayerArea.findViewById(R.id.toggle_pitch_btn);
			if (pitchToggle != null) {
				Utils.invertLeftToRightLayout(pitchToggle);
			}
		}

		// Marked done last so a call that fails midway is retried when the view is created again.
		mPlayerIndexComputed = true;
	}

	/**
	 * Stores the index right away; if the view is not created yet, onViewCreated applies it later.
	 */
	public void setPlayerIdx(final int playerIdx) {
		PlayerIdx = playerIdx;
		if (getView() != null) {
			if (!mPlayerIndexComputed)
				computePlayerIndex();
		}
	}


	/**
	 * Deck 0 gets the margin on its right side and deck 1 on its left, the other side set to 0;
	 * only the layout params object is changed here.
	 */
	public void changeStripSearchMargin(int marginPx) {
		final ViewGroup.LayoutParams layoutParams = layoutInfoAndStripSearch.getLayoutParams();
		final RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
		if (PlayerIdx == 0) {
			relativeLayoutParams.leftMargin = 0;
			relativeLayoutParams.rightMargin = marginPx;
		} else {
			relativeLayoutParams.leftMargin = marginPx;
			relativeLayoutParams.rightMargin = 0;
		}
	}

	/**
	 * Shows or hides the strip-search bar when a track is loaded, the empty-deck bar otherwise,
	 * and hides the other one; returns at once when no MixSession exists.
	 */
	public void setTopLayoutVisibility(int visibility, Animation animation) {
		if(MixSession.getInstance()==null)
			return;

		View viewToShow;
		if (mCurrentMediaInfo != null) {
			viewToShow = layoutStripSearch;
			mTopBarEmptyDeck.setVisibility(View.GONE);
		} else {
			viewToShow = mTopBarEmptyDeck;
			layoutStripSearch.setVisibility(View.GONE);
		}

		// The animation is only started when showing a visible fragment; any running one is
		// cancelled so it cannot end in a stale state.
		if (!isHidden()) {
			final Animation currentAnimation = viewToShow.getAnimation();
			if (currentAnimation != null) {
				currentAnimation.cancel();
			}
			if (visibility == View.VISIBLE)
				viewToShow.startAnimation(animation);
		}
		viewToShow.setVisibility(visibility);
	}

	/**
	 * Two layers, transparent and a half-opaque red, that endWarningBlink fades between.
	 */
	private void constructEndWarningDrawable() {
		Drawable[] colorWarnArrayList = new Drawable[2];
		colorWarnArrayList[0] = new ColorDrawable(Color.TRANSPARENT);
		colorWarnArrayList[1] = new ColorDrawable(Color.argb(130, 230, 20, 20));
		TransitionDrawable transistion = new TransitionDrawable(colorWarnArrayList);
		durationView.setBackground(transistion);
	}

	// region Fragment lifecycle

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// When setPlayerIdx ran before the view existed, the index is applied now.
		if (PlayerIdx >= 0) {
			if (!mPlayerIndexComputed)
				computePlayerIndex();
		}

		if (mCallbackActivity != null) {
			boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if (isPortrait) {
				mCallbackActivity.manageSwitchPaneLayout(view.findViewById(R.id.btn_switch_layout), PlayerIdx);
			}

			mCallbackActivity.onPlayerFragmentViewCreated(this, PlayerIdx);
		}

		if (mPitchView != null) {
			MixSession.registerModeListener(mPitchView);
			mPitchView.registerToPitchRangeChanges();
		}

		// The sync mode preference is read once now; later changes arrive through the registered
		// listener.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		onSharedPreferenceChanged(sharedPrefs, "sync_mode");
		endWarningTime = sharedPrefs.getInt("warning_time", 30000);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		// Restores the track views and the shared collection browser state written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			fillViewsWithMediaInfo((MediaInfo) savedInstanceState.getParcelable(CURRENT_MEDIA_INFO_KEY));
			sFragmentClassName = savedInstanceState.getString("fragmentClassName");
			fragmentState = savedInstanceState.getParcelable("fragmentState");
			sDrawerItemSelected = savedInstanceState.getInt("drawerItem", R.id.nav_localLibrary);
		}
		// Mode changes trigger modeWillChange and modeHasChanged, which drop and re-register the
		// engine listeners.
		MixSession.registerModeListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbackActivity = (CrossDJActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbackActivity = null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	/**
	 * Registers this deck with each engine module; the string passed with "this" is the name of
	 * the method of this class that receives the value, e.g. PLAYSTATE goes to playStateListener.
	 * Mixer parameters have no deck argument, so the A or B variant is picked from the index.
	 * Analyser listeners are only added while an analysis is running for this deck, and POSITION
	 * only if END was accepted.
	 */
	protected void registerNativeListeners() {
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.ABLLINK_DELAY_PLAYBACK, "ablDelayPlaybackListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CUESTATE, "cueStateListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", stripSearch);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CACHING_PROGRESS, "cacheProgressListener", stripSearch);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", stripSearch);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", stripSearch);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PEAK_HAS_CHANGED, "peakChangedListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPMODE, "loopModeListener", this);
		MixSession.getDjMixInstance().sampler().registerListener(PlayerIdx, IMixSampler.ListenableParam.NUM_PLAYING_VOICES, "numVoiceSamplerListener", this);
		MixSession.getDjMixInstance().mixer().registerListener(((PlayerIdx == 0) ? IMixMixer.ListenableParam.VOLUMEA : IMixMixer.ListenableParam.VOLUMEB), "volumeListener", this);
		MixSession.getDjMixInstance().mixer().registerListener(((PlayerIdx == 0) ? IMixMixer.ListenableParam.BASS_A : IMixMixer.ListenableParam.BASS_B), "bassListener", this);
		MixSession.getDjMixInstance().mixer().registerListener(((PlayerIdx == 0) ? IMixMixer.ListenableParam.MID_A : IMixMixer.ListenableParam.MID_B), "midListener", this);
		MixSession.getDjMixInstance().mixer().registerListener(((PlayerIdx == 0) ? IMixMixer.ListenableParam.TREBLE_A : IMixMixer.ListenableParam.TREBLE_B), "hiListener", this);
		MixSession.getDjMixInstance().fx().registerListener(PlayerIdx, IMixFx.ListenableParam.SELECTED_FX, "selectedFxListener", this);
		MixSession.getDjMixInstance().fx().registerListener(PlayerIdx, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", this);

		if (MixSession.getDjMixInstance().mediaLoader().isAnalysisInProgress(PlayerIdx)) {
			if (MixSession.getDjMixInstance().analyser().registerListener(PlayerIdx, IMixAnalyser.ListenableParam.END, "analysisDone", this)) {
				MixSession.getDjMixInstance().analyser().registerListener(PlayerIdx, IMixAnalyser.ListenableParam.POSITION, "analysisRunning", this);
			}
		}
	}

	// region c notification callbacks

	public void volumeListener(double volume) {
		// Volume counts as neutral in 0.995..1.005; outside it the low nibble is set, so mEqValue
		// > 0 reports the EQ as active.
		if (volume >= 0.995 && volume <= 1.005) {
			mEqValue &= 0xfff0; // Volume back to neutral
		} else {
			mEqValue |= 0xF; // Volume modified
		}

		if (mCallbackActivity != null) {
			mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), mEqValue > 0);
		}
	}

	public void bassListener(double bass) {
		// Bass neutral band is 0.495..0.505. Example: bass 0.3 sets 0xF0, mEqValue 0xF0 > 0
		// reports EQ on; bass back at 0.5 clears it with 0xff0f, and if no other nibble is set EQ
		// is reported off.
		if (bass >= 0.495 && bass <= 0.505) {
			mEqValue &= 0xff0f; // Bass back to neutral
		} else {
			mEqValue |= 0xF0; // Bass modified
		}

		if (mCallbackActivity != null) {
			mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), mEqValue > 0);
		}
	}

	public void midListener(double mid) {
		// Same band as bass, using the third nibble (0xF00).
		if (mid >= 0.495 && mid <= 0.505) {
			mEqValue &= 0xf0ff; // Mid back to neutral
		} else {
			mEqValue |= 0xF00; // Mid modified
		}

		if (mCallbackActivity != null) {
			mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), mEqValue > 0);
		}
	}

	public void hiListener(double treble) {
		// Treble uses the top nibble; the 0xfff mask clears it and keeps the three lower ones.
		if (treble >= 0.495 && treble <= 0.505) {
			mEqValue &= 0xfff; // Treble back to neutral
		} else {
			mEqValue |= 0xF000; // Treble modified
		}

		if (mCallbackActivity != null) {
			mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), mEqValue > 0);
		}
	}

	/**
	 * Element 1 holds the number of playing sampler voices; with fewer than 2 elements nothing is
	 * reported.
	 */
	public void numVoiceSamplerListener(float[] voicesInfo, int length) {
		if (length < 2)
			return;

		int numOfPlayingVoices = (int) voicesInfo[1];
		if (mCallbackActivity != null) {
			mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.sampler_index), numOfPlayingVoices > 0);
		}
	}

	/**
	 * Shows the name of the FX whose native index matches; if no entry matches, the old text
	 * stays.
	 */
	public void selectedFxListener(final int value) {
		if (FxView.fxList == null || fxInfo == null)
			return;

		for (int i = 0; i < FxView.fxList.size(); i++) {
			FxView.FxStruct fxData = FxView.fxList.get(i);
			if (fxData.mNativeFxIndex == value) {
				fxInfo.setText(fxData.mFxName);
			}
		}
	}

	/**
	 * The activity is told about the FX state first; the text colour changes on the UI thread, the
	 * deck colour when on, white when off.
	 */
	public void fxEnabledListener(int value) {
		final boolean isFxOn = value != 0;
		if (mCallbackActivity != null) {
			mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.fx_index), isFxOn);
		}

		if (fxInfo == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fxInfo.setTextColor(isFxOn ? ThemeUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
			}
		});
	}

	/**
	 * Element 2 indexes AutoLoopLengthId and element 3 > 0 means the loop is active; updates are
	 * ignored while slip loop mode is on. Example: info[2] = 0 maps to the first AutoLoopLengthId
	 * and its text from LocatorLoopView.
	 */
	public void loopListener(final float[] info, final int length) {
		if (length < 4 || slipLoopMode)
			return;

		final boolean isLoopActive = info[3] > 0;
		final DjMixPlayer.AutoLoopLengthId loopValueId = DjMixPlayer.AutoLoopLengthId.values()[(int) info[2]];
		final String loopValue = LocatorLoopView.getStringDescFromAutoloopId(loopValueId);
		if (mCallbackActivity != null) {
			mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.locator_loop_index), isLoopActive);
		}

		if (loopInfo == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loopInfo.setTextColor(isLoopActive ? ThemeUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
				loopInfo.setText(loopValue);
			}
		});
	}

	/**
	 * Mode 1 turns slip loop mode on, which mutes loopListener; any other mode turns it off.
	 */
	public void loopModeListener(int mode) {
		slipLoopMode = (mode == 1);
	}

	/**
	 * Undoes registerNativeListeners, including the strip search ones and the deck-less analyser
	 * ones added by registerToAnalyser.
	 */
	protected void unRegisterNativeListeners() {
		MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, this);
		MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, stripSearch);
		MixSession.getDjMixInstance().analyser().unRegisterListener(this);
		MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
		MixSession.getDjMixInstance().fx().unRegisterListener(PlayerIdx, this);
		MixSession.getDjMixInstance().mixer().unRegisterListener(this);
		MixSession.getDjMixInstance().sampler().unRegisterListener(PlayerIdx, this);
	}

	/**
	 * Deck 0 also registers pitch and play so the tutorial overlay can follow their layout; the
	 * remove method below must mirror this split.
	 */
	private void registerViewLayoutForTuto() {
		if (mCallbackActivity == null)
			return;

		syncButton.addOnLayoutChangeListener(mCallbackActivity.tutoView);
		if (PlayerIdx == 0) {
			mPitchView.addOnLayoutChangeListener(mCallbackActivity.tutoView);
			playButton.addOnLayoutChangeListener(mCallbackActivity.tutoView);
		}
	}

	private void unRegisterViewLayoutForTuto() {
		if (mCallbackActivity == null)
			return;

		syncButton.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
		if (PlayerIdx == 0) {
			mPitchView.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
			playButton.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
		}
	}


	/**
	 * Undoes in reverse what onViewCreated and computePlayerIndex set up, before the framework
	 * removes the view.
	 */
	@Override
	public void onDestroyView() {
		mPlayerIndexComputed = false;
		unRegisterViewLayoutForTuto();
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

		BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
		BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
		BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);

		MixSession.unRegisterModeListener(this);
		if (mPitchView != null) {
			MixSession.unRegisterModeListener(mPitchView);
			mPitchView.unRegisterToPitchRangeChanges();
		}

		super.onDestroyView();
	}

	/**
	 * Drops view references and sets mDestroying, so callbacks that arrive late return early
	 * through isBeingDestroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mDestroying = true;
		sharedPrefs = null;
		mPlayerArea = null;
		playButton = null;
		cueButton = null;
		syncButton = null;
		masterDownBeatButton = null;
		titleView = null;
		artistView = null;
		durationView = null;
		stripSearch = null;
		peakView = null;
		analysisLoadingProgressWheel = null;
		layoutInfoAndStripSearch = null;
		layoutStripSearch = null;
		mTopBarEmptyDeck = null;
		endWarningBlink = null;
		fragmentState = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Asks the engine for the opposite of the last reported state; isPlaying itself only changes
	 * when playStateListener is called back.
	 */
	public void togglePlayPause() {
		final boolean play = !isPlaying();
		MixSession.getDjMixInstance().player().setPlayerState(
				PlayerIdx,
				play
						? IMixPlayer.PlayerState.PLAY
						: IMixPlayer.PlayerState.PAUSE);
		// An empty deck does not start, so it keeps the play background.
		setBGPlayPause(play && mCurrentMediaInfo != null);

	}


	/**
	 * The beatgrid edit button toggles its selected state and passes the latest BPM and down beat
	 * from bpmListener and masterBeatListener.
	 */
	public void registerBeatgridEditionFromWaveformLayout(final WaveformLayout waveformLayout) {
		View editBeatgridButton = waveformLayout.findViewById(R.id.edit_beatgrid_btn);

		editBeatgridButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setSelected(!view.isSelected());
				waveformLayout.manageBeatgridEdition(view.isSelected(), currentBpm, downBeat);
			}
		});
	}

	// region Views related logic

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Views are looked up here and kept in fields; computePlayerIndex and the listeners expect
		// them set.
		mPlayerArea = (PlayerViewGroup) inflater.inflate(R.layout.player_area, container, false);
		mCollectionBtn = (TintedCollectionButton) mPlayerArea.findViewById(R.id.collectionBtn);
		// An empty deck makes the collection button blink until fillViewsWithMediaInfo loads a
		// track.
		if (mCurrentMediaInfo == null) {
			BlinkingCentral.blinkingCentral.registerClient(mCollectionBtn);
		}

		playButton = (CrossButton) mPlayerArea.findViewById(R.id.playBtn);

		setBGBtnPlay(playButton);





		// Play toggles on touch down for quick response; on an empty deck the release opens the
		// collection. Returning false lets the button still get the events.
		playButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					togglePlayPause();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mCurrentMediaInfo == null)
						displayCollection();
				}
				return false;
			}
		});

		layoutStripSearch = mPlayerArea.findViewById(R.id.layoutStripSearch);
		layoutInfoAndStripSearch = mPlayerArea.findViewById(R.id.layoutInfoAndStripSearch);
		mTopBarEmptyDeck = mPlayerArea.findViewById(R.id.top_bar_empty_deck);
		mKeyTextView = (TextView) mPlayerArea.findViewById(R.id.player_key_note);

		cueButton = (CrossButton) mPlayerArea.findViewById(R.id.cueBtn);
		setBGCue(cueButton);
		// While cue is held, sliding the finger onto play toggles playback once per gesture;
		// playWasSelected blocks further toggles until release.
		cueButton.setOnTouchListener(new View.OnTouchListener() {
			boolean playWasSelected = false;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						cueButton.setPressed(true);
						boolean on = MixSession.getDjMixInstance().player().setCueState(PlayerIdx, IMixPlayer.CueState.ON);
						// If the engine did not turn cue on and the deck is stopped, the down-beat
						// button takes the sync button's place while held.
						if (!on) {
							if (!isPlaying) {
								syncButton.setVisibility(View.GONE);
								masterDownBeatButton.setVisibility(View.VISIBLE);
							}
						}
						break;

					case MotionEvent.ACTION_MOVE:
						if (playWasSelected)
							return true;

						final Rect playButtonRect = new Rect();
						final Rect cueButtonRect = new Rect();
						cueButton.getHitRect(cueButtonRect);
						playButton.getHitRect(playButtonRect);
						// Touch coordinates are relative to the cue button, so the cue hit-rect
						// origin is added to express them in the parent coordinates that
						// getHitRect reports for play.
						if (playButtonRect.contains((int) (cueButtonRect.left + event.getX()), (int) (cueButtonRect.top + event.getY()))) {
							MixSession.getDjMixInstance().player().setPlayerState(
									PlayerIdx,
									isPlaying
											? IMixPlayer.PlayerState.PAUSE
											: IMixPlayer.PlayerState.PLAY);
							playWasSelected = true;
							syncButton.setVisibility(View.VISIBLE);
							masterDownBeatButton.setVisibility(View.GONE);
						}
						break;

					// Release always turns cue off and restores the sync button, whatever happened
					// during the gesture.
					case MotionEvent.ACTION_UP:
						cueButton.setPressed(false);
						MixSession.getDjMixInstance().player().setCueState(PlayerIdx, IMixPlayer.CueState.OFF);
						playWasSelected = false;
						syncButton.setVisibility(View.VISIBLE);
						masterDownBeatButton.setVisibility(View.GONE);

						break;
				}
				return true;
			}
		});

		mPitchView = (PitchView) mPlayerArea.findViewById(R.id.pitch_view);

		syncButton = (CrossButton) mPlayerArea.findViewById(R.id.syncBtn);

		setBackGroud(syncButton);

		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MixSession.getDjMixInstance().player().syncPlayer(PlayerIdx);
				Log.e("PlayerFragment", "onCreate: SYNC" );
			}
		});

		masterDownBeatButton = (CrossButton) mPlayerArea.findViewById(R.id.masterDownBeatBtn);
		setBGCue(masterDownBeatButton);
		masterDownBeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MixSession.getDjMixInstance().player().setMasterDownBeat(PlayerIdx);
			}
		});


		titleView = (TextView) mPlayerArea.findViewById(R.id.songTitle);
		artistView = (TextView) mPlayerArea.findViewById(R.id.songArtist);
		durationView = (TextView) mPlayerArea.findViewById(R.id.songDuration);
		constructEndWarningDrawable();

		// Toggles elapsed/remaining display; text is refreshed at once only when playback has
		// started, otherwise the next position update does it.
		durationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shouldBeTimeElapsed = !shouldBeTimeElapsed;
				if (currentPositionMs <= 0)
					return;

				durationView.setText(manageSongElapsedDuration((long) currentPositionMs));
			}
		});
		stripSearch = (StripSearchView) mPlayerArea.findViewById(R.id.stripSearch);
		stripSearch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, and a value equal to the last one sent is skipped.
				if (fromUser && progress != lastProgressSent) {
					lastProgressSent = progress;
					MixSession.getDjMixInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.SEEK_TO, progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastProgressSent = -1;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// On an empty deck a touch opens the collection and is consumed; with "track_security" on,
		// touches are consumed while playing, which blocks seeking.
		stripSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mCurrentMediaInfo == null) {
					displayCollection();
					return true;
				}

				return (sharedPrefs != null
						&& sharedPrefs.getBoolean("track_security", false)
						&& isPlaying);
			}
		});

		peakView = (PeakView) mPlayerArea.findViewById(R.id.stripBg);

		mCollectionBtn.setOnClickListener(mOnClickListener);
		View pitchToggler = mPlayerArea.findViewById(R.id.toggle_pitch_btn);
		if (pitchToggler != null)
			pitchToggler.setOnClickListener(mOnClickListener);
		analysisLoadingProgressWheel = (ProgressBar) mPlayerArea.findViewById(R.id.loadingAnalysisProgress);

		return mPlayerArea;
	}

	// endregion

	public void displayCollection() {
		Intent collectionDialog = new Intent(getActivity(), CollectionActivity.class);
		collectionDialog.putExtra("PlayerIdx", PlayerIdx);
		collectionDialog.putExtra("fragmentState", fragmentState);
		collectionDialog.putExtra("drawerItem", sDrawerItemSelected);
		collectionDialog.putExtra("fragmentClassName", sFragmentClassName);
		startActivityForResult(collectionDialog, PlayerIdx);
		if (PlayerIdx == 0) {
			getActivity().overridePendingTransition(R.anim.slide_in_left_no_fade, R.anim.slide_out_right_no_fade);
		} else {
			getActivity().overridePendingTransition(R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
		}
	}

	/**
	 * Playback is delayed, so the play button blinks until playStateListener removes it from
	 * blinking.
	 */
	public void ablDelayPlaybackListener(int value) {
		BlinkingCentral.blinkingCentral.registerClient(playButton);
	}

	/**
	 * Mirrors the engine play state in the button, jog wheel, history session, lock screen and
	 * notification; the notification gets the title only while playing.
	 */
	public void playStateListener(int value) {
		BlinkingCentral.blinkingCentral.unRegisterClient(playButton);
		isPlaying = value > 0;
		playButton.postSelected(isPlaying);
		String trackName = null;
		if (isPlaying) {
			SessionManager.getInstance(getActivity()).updateHistorySessionWithNewTrack(PlayerIdx);
			trackName = getStringFromTextView(titleView);

			mJogWheel.setPlaying(true);
		} else {
			mJogWheel.setPlaying(false);
		}
		updateLockScreen();
		((CrossDJActivity) getActivity()).updateNotificationText(isPlaying ? trackName : null);
	}

	/**
	 * Audio focus is requested whenever any deck plays; the remote control client is only updated
	 * before Lollipop.
	 */
	private void updateLockScreen() {
		final boolean isAnythingPlaying = MixSession.isAnythingPlaying();
		if (isAnythingPlaying) {
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

		if (Utils.hasLollipop()) {
			return;
		}

		RemoteControlClientManager instance = RemoteControlClientManager.instance;
		instance.updateMetadata(getStringFromTextView(titleView), "", "", (long) totalSongDuration);
		instance.setPlaybackState(isAnythingPlaying, (long) currentPositionMs, (float) pitchFactor);
	}

	/**
	 * Returns null for a null view or text, since any Throwable is caught.
	 */
	private String getStringFromTextView(TextView textView) {
		String out;
		try {
			out = textView.getText() == null ? null : textView.getText().toString();
		} catch (Throwable t) {
			out = null;
		}
		return out;
	}

	public String getTrackTitle() {
		return getStringFromTextView(titleView);
	}

	/**
	 * State 2 makes the cue button blink and 1 selects it; any other value stops blinking and
	 * deselects.
	 */
	public void cueStateListener(final int state) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null || cueButton == null)
					return;

				if (state == 2)
					BlinkingCentral.blinkingCentral.registerClient(cueButton);
				else {
					BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
				}
				cueButton.setSelected(state == 1);
			}
		});
	}

	/**
	 * Changes the analysis wheel on the main thread, posting the change when called from another
	 * thread.
	 */
	private void postAnalysisLoading(final int visibility) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isBeingDestroyed() || isRemoving())
						return;
					if (getActivity() == null || analysisLoadingProgressWheel == null)
						return;

					analysisLoadingProgressWheel.setVisibility(visibility);
				}
			});
		} else {
			if (getActivity() == null || isBeingDestroyed())
				return;
			analysisLoadingProgressWheel.setVisibility(visibility);
		}
	}

	/**
	 * Loads the full peak array and derives the duration from its length: 1000 entries give 5000.
	 * An empty array changes nothing.
	 */
	public void peakChangedListener(int value) {
		final byte[] peaksArray = MixSession.getDjMixInstance().player().getPlayerPeakArray(PlayerIdx, 0);
		if (peaksArray.length <= 0)
			return;

		peakView.preLoadPeakPoints(peaksArray, true);
		totalSongDuration = peaksArray.length * 5;
		stripSearch.setTrackDuration(totalSongDuration);
	}

	/**
	 * The first callback hides the wheel; value 1 ends the analysis, drops the analyser listeners,
	 * stores the key in the track info and shows it with a "♪" prefix, or clears it when empty.
	 */
	public void analysisDone(final int value) {
		if (analysisLoadingProgressWheel != null && analysisLoadingProgressWheel.getVisibility() == View.VISIBLE)
			postAnalysisLoading(View.GONE);

		if (value == 1) {
			MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
			MixSession.getDjMixInstance().analyser().unRegisterListener(this);

			final String currentKey = MixSession.getDjMixInstance().analyser().getAnalysedKey();
			if (mCurrentMediaInfo != null) {
				mCurrentMediaInfo.Key = currentKey;
			}

			// The key text is set directly when on the main thread, otherwise through the handler.
			if (Looper.getMainLooper() != Looper.myLooper()) {
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null || isBeingDestroyed())
							return;

						if (!TextUtils.isEmpty(currentKey)) {
							mKeyTextView.setText("♪" + currentKey);
						} else {
							mKeyTextView.setText("");
						}
					}
				});
			} else {
				if (getActivity() == null || isBeingDestroyed())
					return;

				if (!TextUtils.isEmpty(currentKey)) {
					mKeyTextView.setText("♪" + currentKey);
				} else {
					mKeyTextView.setText("");
				}
			}
		}
	}

	public double getSongDuration() {
		return totalSongDuration;
	}

	/**
	 * The first progress update hides the wheel; the partial peaks analysed so far are drawn with
	 * the false flag, unlike peakChangedListener.
	 */
	public void analysisRunning(double value) {
		if (analysisLoadingProgressWheel == null)
			return;

		if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE)
			postAnalysisLoading(View.GONE);

		final byte[] peaksArray = MixSession.getDjMixInstance().analyser().getAnalysedPeakArray(0);
		peakView.preLoadPeakPoints(peaksArray, false);
	}

	// endregion


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from other request codes belong to the other deck and are ignored.
		if (requestCode == PlayerIdx) {
			if (data == null) {
				fragmentState = null;
				return;
			}

			// Browser state is saved even when cancelled; only RESULT_OK provides a track to load.
			fragmentState = data.getParcelableExtra("fragmentState");
			sFragmentClassName = data.getStringExtra("fragmentClassName");
			sDrawerItemSelected = data.getIntExtra("drawerItem", R.id.nav_localLibrary);
			if (resultCode == Activity.RESULT_OK) {
				mSelectedMediaInfo = data.getParcelableExtra("mediaInfoKey");
			}

			if (MixSession.getDjMixInstance() == null || mSelectedMediaInfo == null)
				return;


			AutomixEngine automixEngine = ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine;
			// During automix the track is inserted into the queue at the automix position and the
			// engine swaps it into this deck, instead of loading it directly.
			if (automixEngine.isAutomixStarted()) {
				PlaylistManager.AddPlaylistParameter addPLParameter = new PlaylistManager.AddPlaylistParameter();
				addPLParameter.path = mSelectedMediaInfo.filePath;
				// Source 0 maps to MEDIA, 1 to MY_MIXES, 3 to REMOTE_MEDIA; other values leave the
				// default add type.
				switch (mSelectedMediaInfo.sourceType) {
					case 0:
						addPLParameter.addType = PlaylistManager.AddTypes.MEDIA;
						break;

					case 1:
						addPLParameter.addType = PlaylistManager.AddTypes.MY_MIXES;
						break;

					case 3:
						addPLParameter.addType = PlaylistManager.AddTypes.REMOTE_MEDIA;
						break;
				}

				addPLParameter.id = mSelectedMediaInfo.Id;
				addPLParameter.positionOffset = automixEngine.getAutomixingPositionIndex();
				final MediaQueue mediaQueue = MediaQueue.getInstance();
				mediaQueue.add(addPLParameter);

				automixEngine.replaceCurrentLoadedTrackin(mSelectedMediaInfo, getPlayerIdx());
			} else {
				loadSelectedTrackIfAny();
			}
		}
	}

	/**
	 * Loads the pending selection unless it is the same track as the one loaded, compared by
	 * mvUniqueId. With "track_security" on and the deck playing, a dialog asks first: the positive
	 * button loads, any other clears the selection.
	 */
	private void loadSelectedTrackIfAny() {
		if (mSelectedMediaInfo == null)
			return;

		if (mCurrentMediaInfo != null) {
			if (TextUtils.equals(mSelectedMediaInfo.mvUniqueId, mCurrentMediaInfo.mvUniqueId)) {
				mSelectedMediaInfo = null;
				return;
			}
		}

		AutomixEngine automixEngine = ((CrossDJApplication) getActivity().getApplication()).automixEngine;
		final boolean automixStarted = automixEngine.isAutomixStarted();
		if (sharedPrefs.getBoolean("track_security", false) && isPlaying) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							loadSelectedMedia(null, false);
							break;

						default:
							mSelectedMediaInfo = null;
							break;
					}
				}
			};
			new AlertDialog.Builder(getActivity()).setMessage(R.string.trying_to_load_a_track_while_another_track_is_playing_in_this_player)
					.setPositiveButton(R.string.load_anyway, listener)
					.setNegativeButton(R.string.don_t_load, listener)
					.show();
		} else {
			loadSelectedMedia(null, false);
		}

		// Automix restarts right away, while the dialog may still be open.
		if (automixStarted) {
			((CrossDJActivity) getActivity()).startAutomix();
		}
	}

	/**
	 * Automix path: no duplicate check or confirmation, and the loader is told the track comes
	 * from the media queue.
	 */
	public void loadSelectedMediaFromAutomix(MediaInfo mediaInfo, MixMediaLoader.LoadingDelegate delegate) {
		mSelectedMediaInfo = mediaInfo;
		loadSelectedMedia(delegate, true);
	}

	/**
	 * Makes the selection the current track, resets the views, registers for analysis, pauses the
	 * deck and starts the load, then clears the selection. mSelectedMediaInfo must be non-null,
	 * since its durationMs is read directly.
	 */
	private void loadSelectedMedia(MixMediaLoader.LoadingDelegate delegate, boolean fromMediaQueue) {
		manageTopBarInfoVisibility(mSelectedMediaInfo);
		peakView.resetPeak();
		mCurrentMediaInfo = mSelectedMediaInfo;
		mKeyTextView.setText("");
		if (mSelectedMediaInfo != null) {
			titleView.setText(mSelectedMediaInfo.title);
			artistView.setText(mSelectedMediaInfo.artist);
		} else {
			titleView.setText("");
			artistView.setText("");
		}

		durationView.setText("");
		updateSyncButton(0);
		stripSearch.resetLocatorsAndLoops();
		totalSongDuration = mSelectedMediaInfo.durationMs;
		stripSearch.setTrackDuration(totalSongDuration);
		registerToAnalyser();
		MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx, IMixPlayer.PlayerState.PAUSE);
		MixSession.getDjMixInstance().mediaLoader().loadMedia(mSelectedMediaInfo, PlayerIdx, delegate, fromMediaQueue);
		mSelectedMediaInfo = null;
	}

	/**
	 * Removing both kinds of analyser registration first keeps callbacks from arriving twice; the
	 * new ones are not tied to a deck index.
	 */
	private void registerToAnalyser() {
		MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
		MixSession.getDjMixInstance().analyser().unRegisterListener(this);

		analysisLoadingProgressWheel.setVisibility(View.VISIBLE);
		MixSession.getDjMixInstance().analyser().registerListener(IMixAnalyser.ListenableParam.POSITION, "analysisRunning", this);
		MixSession.getDjMixInstance().analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", this);


	}

	/**
	 * Remaining time comes from the track's durationMs. Example: durationMs 200000 at position
	 * 175000 gives 25000, under the 30000 default, so the end blink starts.
	 */
	public void positionListener(double value) {
		if (mCurrentMediaInfo == null)
			return;

		currentPositionMs = value;

		long remainingTime = (long) (mCurrentMediaInfo.durationMs - currentPositionMs);

		if (totalSongDuration > 1) {
			checkEndWarning(remainingTime);
		}

		final String finalString = manageSongElapsedDuration((long) currentPositionMs);
		// The duration text is posted only when the formatted string changes and playback is past
		// 0.
		if (!finalString.equals(durationView.getText().toString())) {
			if (currentPositionMs > 0) {
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null || isBeingDestroyed())
							return;
						if (durationView != null)
							durationView.setText(finalString);
					}
				});
			}
		}


		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stripSearch.setProgress((int) currentPositionMs);
			}
		});
	}

	/**
	 * Blinking starts when remaining time drops to the threshold and stops when a seek moves back
	 * above it; isInEndWarning keeps each change to one call.
	 */
	private void checkEndWarning(long remainingTime) {
		if (!isInEndWarning && remainingTime <= endWarningTime) {
			isInEndWarning = true;
			BlinkingCentral.blinkingCentral.registerClient(endWarningBlink);
		} else if (isInEndWarning && remainingTime > endWarningTime) {
			isInEndWarning = false;
			BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
		}
	}

	/**
	 * The shown BPM is beatgrid BPM times pitch: 120 at 1.05 shows 126.0; nothing is shown while
	 * the BPM is 0.
	 */
	public void pitchListener(double value) {
		pitchFactor = value;
		if (currentBpm != 0)
			updateSyncButton(currentBpm * pitchFactor);
	}

	public void resetBpm() {
		currentBpm = 0;
		updateSyncButton(0);
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public boolean isBeingDestroyed() {
		return mDestroying;
	}

	/**
	 * Posted to the handler so engine threads can call it; values <= 0 clear the text. Dot
	 * decimal, one digit, HALF_DOWN: 128.25 shows "128.2".
	 */
	public void updateSyncButton(final double bpmToDisplay) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null || isBeingDestroyed())
					return;
				if (syncButton == null)
					return;

				if (bpmToDisplay > 0) {
					DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
					df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
					df.applyPattern("#0.0");
					df.setRoundingMode(RoundingMode.HALF_DOWN);
					syncButton.setTextToDisplay(df.format(bpmToDisplay) + "");
				} else
					syncButton.setTextToDisplay("");
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A new threshold is checked against the current remaining time at once, so the blink can
		// start or stop without waiting for a position update.
		if (key.equals("warning_time")) {
			endWarningTime = sharedPreferences.getInt("warning_time", 30000);
			if (totalSongDuration > 1) {
				checkEndWarning((long) (totalSongDuration - currentPositionMs));
			}
		}
		// The bank label key includes the deck index, so each deck only reacts to its own bank.
		if (key.equals("samplerBank" + PlayerIdx) && sampleBankInfo != null)
			sampleBankInfo.setText(sharedPreferences.getString("samplerBank" + PlayerIdx, ""));
	}

	/**
	 * Stores the BPM and shows it scaled by the current pitch; 0 leaves the text as it was.
	 */
	public void bpmListener(double bpm) {
		currentBpm = (float) bpm;
		if (currentBpm != 0)
			updateSyncButton(currentBpm * pitchFactor);
	}

	public void masterBeatListener(double downBeat) {
		this.downBeat = downBeat;
	}

	/**
	 * Touching the jog wheel of an empty deck opens the collection.
	 */
	@Override
	public void onJogScratchEmptyDeck(int playerIdx) {
		displayCollection();
	}

	@Override
	public void onJogScratchEvent(boolean userInteracted, int playerIdx) {

	}

	// region Mode Listener

	@Override
	public void modeWillChange() {
		// Forgets both tracks and detaches every listener before the engine switches mode;
		// modeHasChanged re-registers them afterwards.
		mSelectedMediaInfo = null;
		mCurrentMediaInfo = null;
		unRegisterNativeListeners();

		MixSession.getDjMixInstance().mediaLoader().unRegisterListener(this);
	}

	@Override
	public void modeHasChanged() {
		// Re-registers, shows the track the engine holds for this deck if it differs from the one
		// shown, then loads any pending selection.
		registerNativeListeners();

		if (!MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx)) {
			MediaInfo loadedMediaInMixSession = MixSession.getDjMixInstance().mediaLoader().getMedia(PlayerIdx);
			if (mCurrentMediaInfo == null
					|| !TextUtils.equals(loadedMediaInMixSession.mvUniqueId, mCurrentMediaInfo.mvUniqueId)) {
				fillViewsWithMediaInfo(loadedMediaInMixSession);
			}
		}

		MixSession.getDjMixInstance().mediaLoader().registerListener(this, false);
		loadSelectedTrackIfAny();
	}

	//endregion


	private void manageTopBarInfoVisibility(MediaInfo info) {
		if (getActivity() == null || mTopBarEmptyDeck == null)
			return;

		// Landscape shows the combined info and strip block, portrait the strip alone; the
		// empty-deck bar is shown instead when there is no track.
		final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		View viewToShow = isLandscape ? layoutInfoAndStripSearch : layoutStripSearch;
		if (viewToShow == null)
			return;

		if (info == null) {
			mTopBarEmptyDeck.setVisibility(View.VISIBLE);
			viewToShow.setVisibility(View.GONE);
		} else {
			mTopBarEmptyDeck.setVisibility(View.GONE);
			viewToShow.setVisibility(View.VISIBLE);
		}
	}

	private void managePitchViewVisibility(View toggleView) {
		// Selected means the pitch view is shown; each tap slides it in or out from this deck's
		// side and flips the state.
		final boolean isVisibleState = toggleView.isSelected();
		final int enterAnim, OutAnim;
		if (PlayerIdx == 0) {
			enterAnim = android.R.anim.slide_in_left;
			OutAnim = R.anim.slide_out_left;
		} else {
			enterAnim = R.anim.slide_in_right;
			OutAnim = android.R.anim.slide_out_right;
		}

		if (isVisibleState) {
			mPitchView.startAnimation(AnimationUtils.loadAnimation(getActivity(), OutAnim));
			mPitchView.setVisibility(View.GONE);
		} else {
			mPitchView.setVisibility(View.VISIBLE);
			mPitchView.startAnimation(AnimationUtils.loadAnimation(getActivity(), enterAnim));
		}
		toggleView.setSelected(!isVisibleState);
	}

	/**
	 * Example: durationMs 200000 at 50000 gives the 50000 text in elapsed mode, or "-" plus the
	 * 150000 text in remaining mode; with no track, the text for 0.
	 */
	private String manageSongElapsedDuration(long position) {
		if (mCurrentMediaInfo == null)
			return Utils.convertTimeToPresentableString(0, false);

		return shouldBeTimeElapsed
				? Utils.convertTimeToPresentableString(position, false)
				: "-" + Utils.convertTimeToPresentableString((long) mCurrentMediaInfo.durationMs - position, false);
	}

	// region MediaLoader Listener

	/** Resets the player views while a media is loading, and registers to the analyser. */
	@Override
	public void onMediaLoading(int playerID, MediaInfo mediaInfo) {
		// The loader notifies every deck, so other decks' events are dropped.
		if (playerID != getPlayerIdx()) return;

		peakView.resetPeak();
		if (mediaInfo != null) {
			titleView.setText(mediaInfo.title);
			artistView.setText(mediaInfo.artist);
		} else {
			titleView.setText("");
			artistView.setText("");
		}

		durationView.setText("");
		updateSyncButton(0);
		stripSearch.resetLocatorsAndLoops();

		// Set TrackDuration Ms
		totalSongDuration = mediaInfo != null ? mediaInfo.durationMs : 0;
		stripSearch.setTrackDuration(totalSongDuration);

		registerToAnalyser();
	}

	/** Fills the player views once the media is loaded. */
	@Override
	public void onMediaLoaded(int playerID, MediaInfo mediaInfo, boolean loadedCorrectedly) {
		// A failed load shows the deck as empty.
		if (playerID != PlayerIdx) return;

			if (!loadedCorrectedly) {
				fillViewsWithMediaInfo(null);
			} else {
				fillViewsWithMediaInfo(mediaInfo);

			}

	}

	@Override
	public void onAnalyisFinished(int mediaPlayerID) {

	}

	//endregion

	private void fillViewsWithMediaInfo(final MediaInfo currentMediaInfo) {
		// Null sets the empty state: tinted blinking plus icon and cleared texts. Otherwise
		// artwork is loaded square at the button's width, waiting for the first layout with a
		// width when not measured yet.
		mCurrentMediaInfo = currentMediaInfo;
		manageTopBarInfoVisibility(mCurrentMediaInfo);
		if (mCurrentMediaInfo == null) {
			mCollectionBtn.setImageResource(R.drawable.picto_plus);
			mCollectionBtn.setShouldApplyColorFilter(true);
			BlinkingCentral.blinkingCentral.registerClient(mCollectionBtn);
		} else {
			BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);
		}
		if (mCurrentMediaInfo == null) {
			durationView.setText("");
			titleView.setText("");
			artistView.setText("");
			mKeyTextView.setText("");
			stripSearch.setTrackDuration(0);
			totalSongDuration = 0;
			mCollectionBtn.setImageResource(R.drawable.picto_plus);
			mCollectionBtn.setShouldApplyColorFilter(true);
		} else {
			if (TextUtils.isEmpty(mCurrentMediaInfo.artworkPath)) {
				mCollectionBtn.setImageResource(R.drawable.picto_plus);
				mCollectionBtn.setShouldApplyColorFilter(true);
			} else {
				if (mCollectionBtn.getWidth() <= 0) {
					mCollectionBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// The listener removes itself once a width exists, and skips the load
							// if the track was cleared meanwhile.
							if (mCollectionBtn.getWidth() > 0 && mCurrentMediaInfo != null) {
								mCollectionBtn.removeOnLayoutChangeListener(this);
								Picasso.get()
										.load(mCurrentMediaInfo.artworkPath)
										.resize(mCollectionBtn.getWidth(), mCollectionBtn.getWidth())
										.into(picassoTarget);
							}
						}
					});
				} else {
					Picasso.get()
							.load(mCurrentMediaInfo.artworkPath)
							.resize(mCollectionBtn.getWidth(), mCollectionBtn.getWidth())
							.into(picassoTarget);
				}
			}


			durationView.setText(manageSongElapsedDuration(0));
			titleView.setText(mCurrentMediaInfo.title);
			artistView.setText(mCurrentMediaInfo.artist);
			if (!TextUtils.isEmpty(mCurrentMediaInfo.Key)) {
				mKeyTextView.setText("♪" + mCurrentMediaInfo.Key);
			} else {
				mKeyTextView.setText("");
			}
			// in case there is no djmixinstance
			if (MixSession.getDjMixInstance() == null) {
				stripSearch.setTrackDuration(0);
				totalSongDuration = 0;
			} else // otherwhise take duration from media info
				if (MixSession.getDjMixInstance().mediaLoader().isRunningAnalysis()) {
					stripSearch.setTrackDuration(mCurrentMediaInfo.durationMs);
					totalSongDuration = mCurrentMediaInfo.durationMs;
				}
		}
	}
}
