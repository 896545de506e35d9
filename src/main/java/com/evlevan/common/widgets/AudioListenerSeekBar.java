/*
 * A linear seek bar bound to one mix player, or to the current media for indices above 1, that
 * shows playback position and seeks on user drags. It registers for mode changes while attached;
 * modeWillChange and modeHasChanged then remove and re-add the position or current-media listener.
 * Position and duration updates are posted to the UI thread.
 */
package com.evlevan.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

public class AudioListenerSeekBar extends SeekBar implements  MixSession.ModeListener, CurrentMedia.Listener {

	protected int mPlayerIdx = 0;

	public AudioListenerSeekBar(Context context) {
		this(context, null);
	}

	public AudioListenerSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AudioListenerSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnSeekBarChangeListener(mOnSeekBarChangeListener);
	}

	public void setPlayerIdx(int idx) {
		mPlayerIdx = idx;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		MixSession.registerModeListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MixSession.unRegisterModeListener(this);
	}

	protected void registerNativeListeners() {
		// Deck bars listen only to their own player's position; caching and loader events are not
		// tracked here.
		if (mPlayerIdx <= 1) {
			MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.POSITION, "onTrackPositionChanged", this);
		} else {
			MediaQueue.currentMedia.registerListener(this);
		}
	}

	protected void unRegisterNativeListeners() {
		if (mPlayerIdx <= 1) {
			MixSession.getInstance().player().unRegisterListener(mPlayerIdx, this);
		} else {
			MediaQueue.currentMedia.unRegisterListener(this);
		}
	}

	public void onTrackPositionChanged(double positionMs) {
		// Captured as a final local, so each posted runnable applies its own position. The context
		// must be an Activity for the cast to succeed.
		final int trackPositionMsInt = (int) positionMs;
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgress(trackPositionMsInt);
			}
		});
	}

	public void setTrackDurationMs(double durationMs) {
		final int trackDurationMsInt = (int) durationMs;
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setMax(trackDurationMsInt);
			}
		});
	}

	protected OnSeekBarChangeListener mOnSeekBarChangeListener = new OnSeekBarChangeListener() {
		// Reset at touch start so the first move of each drag is forwarded; repeated equal values
		// are dropped.
		int lastProgressSent = -1;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			lastProgressSent = -1;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (progress != lastProgressSent) {
					lastProgressSent = progress;
					progressChangedFromUser(progress);
				}
			}
		}
	};

	public void progressChangedFromUser(int progress) {
		if (mPlayerIdx < 0)
			return;
		// A deck bar seeks its player whatever the mode or current deck.
		if (mPlayerIdx <= 1)
			MixSession.getInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.SEEK_TO, progress);
		else
			MediaQueue.currentMedia.setCurrentPosition(progress);
	}

	// Mode Listener
	@Override
	public void modeWillChange() {
		// A negative index skips unregistering, matching the early return in modeHasChanged so the
		// calls stay paired.
		if(mPlayerIdx < 0)
			return;
		unRegisterNativeListeners();
	}

	@Override
	public void modeHasChanged() {
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL && mPlayerIdx > 1)
			Log.e("AudioListenerSeekBar", "PlayerIdx == 2 in Manual Mode !! Should never be!");
		if (mPlayerIdx < 0)
			return;
		registerNativeListeners();
	}

	// CurrentMedia.Listener
	@Override
	public void onCurrentMediaChanged(MediaInfo mediaInfo, int deck) {
		// Only the duration is taken from the new media; the deck argument is not used.
		if(mediaInfo!= null)
			setTrackDurationMs(mediaInfo.durationMs);
	}

	@Override
	public void onCurrentMediaIsPreparing(final MediaInfo mediaInfo, final int deck) {
	}

	@Override
	public void onCurrentMediaPlayStateChanged(boolean playing) {
	}

	@Override
	public void onCurrentMediaPositionChanged(double positionMs) {
		// Current-media positions take the same UI-thread path as player positions.
		onTrackPositionChanged(positionMs);
	}
}
