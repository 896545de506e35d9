/*
 * A circular seek bar that shows and controls the playback position of one mix deck (index 0 or
 * 1), or of whichever deck is current for indices above 1. Attaching registers for mode changes;
 * modeWillChange then removes, and modeHasChanged re-adds, the player, loader or current-media
 * listeners that suit the new mode. Positions and durations from those listeners are posted to the
 * UI thread. User drags become seeks. Caching progress sets the inherited caching fields and
 * redraws the bar.
 */
package com.evlevan.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

public class AudioListenerCircularSeekBar extends CircularSeekBar implements MixMediaLoader.Listener, MixSession.ModeListener, CurrentMedia.Listener {

	/**
	 * Deck index: 0 or 1 binds to that player, above 1 follows the current deck through
	 * MediaQueue.currentMedia, and a negative value disables seeking and the mode-driven
	 * registration.
	 */
	protected int mPlayerIdx = 0;
	/**
	 * Last reported position, kept so that a rejected drag can snap the bar back to it.
	 */
	private int trackPositionMsInt = 0;

	// for sync seek bar in local
	private Object mCurrentDeckLock = new Object();
	/**
	 * Deck most recently reported by onCurrentMediaChanged and read by the per-deck caching
	 * callbacks; it is written and read from different callbacks, so every access goes through
	 * mCurrentDeckLock.
	 */
	private int mCurrentDeck = 0;

	public AudioListenerCircularSeekBar(Context context) {
		this(context, null);
	}

	public AudioListenerCircularSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AudioListenerCircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Routes user drags through mOnSeekBarChangeListener, which drops repeated values and
		// forwards the rest to progressChangedFromUser.
		setOnSeekBarChangeListener(mOnSeekBarChangeListener);
	}

	public void setPlayerIdx(int idx) {
		mPlayerIdx = idx;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only mode-change callbacks are registered here; the player, loader and media listeners
		// are added in modeHasChanged.
		MixSession.registerModeListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MixSession.unRegisterModeListener(this);
	}

	/**
	 * Deck bars listen to loader results and their own player's position, plus caching progress
	 * outside NORMAL mode; other bars follow current-media events and watch caching progress of
	 * both players, filtered later by the current deck.
	 */
	protected void registerNativeListeners() {
		if (mPlayerIdx <= 1) {
			MixSession.getInstance().mediaLoader().registerListener(this);
			if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL) {
				MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CACHING_PROGRESS, "cacheProgressListener", this);
			}
			MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.POSITION, "onTrackPositionChanged", this);
		} else {
			MediaQueue.currentMedia.registerListener(this);
			if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL) {
				MixSession.getInstance().player().registerListener(0, IMixPlayer.ListenableParam.CACHING_PROGRESS, "cacheProgressListenerForA", this);
				MixSession.getInstance().player().registerListener(1, IMixPlayer.ListenableParam.CACHING_PROGRESS, "cacheProgressListenerForB", this);
			}
		}
	}

	/**
	 * Calls must stay paired with the mode that was active when registering.
	 */
	protected void unRegisterNativeListeners() {
		if (mPlayerIdx <= 1) {
			MixSession.getInstance().mediaLoader().unRegisterListener(this);
			// Removes the position listener, and the caching one outside NORMAL mode.
			MixSession.getInstance().player().unRegisterListener(mPlayerIdx, this);
		} else {
			MediaQueue.currentMedia.unRegisterListener(this);
			if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL) {
				MixSession.getInstance().player().unRegisterListener(0, this);
				MixSession.getInstance().player().unRegisterListener(1, this);
			}
		}
	}

	/**
	 * Stores the position before posting, and the runnable reads the field when it runs, so it
	 * applies the newest stored value. The context must be an Activity, or the cast throws.
	 */
	public void onTrackPositionChanged(double positionMs) {
		trackPositionMsInt = (int) positionMs;
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgress(trackPositionMsInt);
			}
		});
	}

	/**
	 * Duration is truncated to whole milliseconds (183456.9 becomes 183456) and applied as the
	 * bar's max on the UI thread.
	 */
	public void setTrackDurationMs(double durationMs) {
		final int trackDurationMsInt = (int) durationMs;
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setMax(trackDurationMsInt);
			}
		});
	}

	protected OnCircularSeekBarChangeListener mOnSeekBarChangeListener = new OnCircularSeekBarChangeListener() {
		// Reset at each touch start so the first move of a drag is always forwarded; after that,
		// equal consecutive values are dropped.
		int lastProgressSent = -1;

		@Override
		public void onStopTrackingTouch(CircularSeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(CircularSeekBar seekBar) {
			lastProgressSent = -1;
		}

		@Override
		public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (progress != lastProgressSent) {
					lastProgressSent = progress;
					progressChangedFromUser(progress);
				}
			}
		}
	};

	/**
	 * Outside MANUAL mode, a deck bar that is not the current deck refuses the seek: bar 1 dragged
	 * while deck 0 is current snaps back to trackPositionMsInt. Otherwise deck bars seek their own
	 * player and other bars seek the current media.
	 */
	public void progressChangedFromUser(int progress) {
		if (mPlayerIdx < 0)
			return;
		if (mPlayerIdx <= 1) {
			if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL && mPlayerIdx != MediaQueue.currentMedia.getCurrentDeck())
				setProgress(trackPositionMsInt);
			else
				MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.SEEK_TO, progress);
		} else
			MediaQueue.currentMedia.setCurrentPosition(progress);
	}

	// Mode Listener
	@Override
	public void modeWillChange() {
		// Skipped when there is no session; both mode callbacks use the same checks so that
		// unregistering and registering stay paired.
		if (mPlayerIdx < 0 || MixSession.getInstance() == null)
			return;
		unRegisterNativeListeners();
	}

	@Override
	public void modeHasChanged() {
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL && mPlayerIdx > 1)
			Log.e("AudioListenerSeekBar", "PlayerIdx == 2 in Manual Mode !! Should never be!");
		if (mPlayerIdx < 0 || MixSession.getInstance() == null)
			return;
		registerNativeListeners();
		// NORMAL mode hides caching by zeroing the inherited mCachingMode, then redraws with
		// invalidate on the main thread and postInvalidate from any other thread.
		if (MixSession.getCurrentMode() == MixSession.Mode.NORMAL) {
			mCachingMode = 0;
			if (Looper.myLooper() == Looper.getMainLooper()) {
				invalidate();
			} else {
				postInvalidate();
			}
		}
	}

	// CurrentMedia.Listener
	@Override
	public void onCurrentMediaChanged(MediaInfo mediaInfo, int deck) {
		// The lock keeps mCurrentDeck consistent with the caching callbacks that read it.
		synchronized (mCurrentDeckLock) {
			mCurrentDeck = deck;
		}
		if (mediaInfo != null) {
			setTrackDurationMs(mediaInfo.durationMs);
		}
	}

	@Override
	public void onCurrentMediaIsPreparing(final MediaInfo mediaInfo, final int deck) {
	}

	@Override
	public void onCurrentMediaPlayStateChanged(boolean playing) {
	}

	/**
	 * Caching updates from player 0 reach the bar only while deck 0 is current; the lock is
	 * released before the redraw work starts.
	 */
	protected void cacheProgressListenerForA(double cachingProgress) {
		synchronized (mCurrentDeckLock) {
			if (mCurrentDeck != 0)
				return;
		}
		cacheProgressListener(cachingProgress);
	}

	protected void cacheProgressListenerForB(double cachingProgress) {
		synchronized (mCurrentDeckLock) {
			if (mCurrentDeck != 1)
				return;
		}
		cacheProgressListener(cachingProgress);
	}

	/**
	 * Progress at or above 1 sets mode 2 and clears the progress; below 1 sets mode 1 and keeps
	 * the fraction, so 0.4 gives mode 1 and 0.4. The geometry is then recomputed and the view
	 * redrawn from whichever thread made the call.
	 */
	protected void cacheProgressListener(double cachingProgress) {
		if (cachingProgress >= 1) {
			mCachingMode = 2;
			mCachingProgress = 0;
		} else {
			mCachingMode = 1;
			mCachingProgress = cachingProgress;
		}

		synchronized (this) {
			recalculateAll();
		}

		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	// CurrentMedia.Listener

	@Override
	public void onCurrentMediaPositionChanged(double positionMs) {
		onTrackPositionChanged(positionMs);
	}

	// MixMediaLoader.Listener

	@Override
	public void onMediaLoading(int playerIdx, MediaInfo mediaInfo) {
	}

	@Override
	public void onMediaLoaded(int playerIdx, MediaInfo mediaInfo, boolean success) {
		// Events for other players are ignored. A failed load sets max 100 and progress 0; a
		// successful one takes the duration from the player rather than from mediaInfo.
		if (playerIdx == mPlayerIdx) { // check if the loaded player was the good one
			if (!success) { // load failed
				setTrackDurationMs(100);
				setProgress(0);
			} else if (mediaInfo != null) { // load successful
				setTrackDurationMs(MixSession.getInstance().player().getTrackDuration(playerIdx));
			}
		}
	}

	@Override
	public void onAnalyisFinished(int playerIdx){
	}
}
