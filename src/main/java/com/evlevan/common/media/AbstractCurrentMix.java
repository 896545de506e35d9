/*
 * Turns per-deck playback position into an elapsed time across the whole mix. As a CurrentMedia
 * listener, it records the track's start offset within the mix whenever the current media changes.
 * On each deck position update, it adds that offset and posts the sum to registered MixListeners
 * on the main thread. It also swaps the queue URI for exporting and restores it afterwards,
 * resetting the index manager.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractCurrentMix extends MediaQueue implements CurrentMedia.Listener {
	private static final String TAG = "AbstractCurrentMix";

	public interface MixListener {
		@MainThread
		void onCurrentMixChanged(MixInfo currentMixInfo);

		@MainThread
		void elapsedTimeChanged(long elapsedTimeMs);
	}

	protected Set<MixListener> currentMixListeners = new HashSet<MixListener>();

	private double mOffsetMixPosition = 0;
	private double mCurrentMixDuration = 0;
	protected MixInfo mCurrentMixInfo = null;
	protected volatile boolean mDirty = false;
	private Uri mCurrentMixUri = MEDIA_QUEUE_URI;

	private Handler mMainThreadHandler;

	protected AbstractCurrentMix(Context context) {
		super(context);
		setMode(QueueMode.NORMAL);
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		currentMedia.registerListener(this);
		loadMix(MEDIA_QUEUE_URI);
	}

	public MixInfo getCurrentMixInfo() {
		return mCurrentMixInfo;
	}

	public static AbstractCurrentMix getInstance(Context context) {
		return (AbstractCurrentMix) MediaQueue.getInstance(context.getApplicationContext());
	}

	@MainThread
	public boolean registerCurrentMixListener(MixListener listener, boolean refresh) {
		// A listener already in the set is not added again, returns false and gets no refresh
		// call.
		if (!currentMixListeners.add(listener)) {
			return false;
		}
		if (refresh) {
			listener.onCurrentMixChanged(mCurrentMixInfo);
			// mCurrentMixDuration holds the last computed elapsed mix position, truncated to whole
			// milliseconds here.
			listener.elapsedTimeChanged((long) mCurrentMixDuration);
		}
		return true;
	}

	@MainThread
	public boolean unRegisterCurrentMixListener(MixListener listener) {
		return currentMixListeners.remove(listener);
	}

	@Override
	public void onCurrentMediaIsPreparing(MediaInfo mediaInfo, int deck) {
		// We don't care about that
	}

	@Override
	public void onCurrentMediaChanged(MediaInfo mediaInfo, int deck) {
		if (mediaInfo == null || mCurrentMixInfo == null) {
			return;
		}
		int tempQueueIndex = mediaInfo.tmpQueueIndex;
		// The media's queue index selects its entry in positionInfos, and that entry's offset is
		// where the track starts in the mix.
		mOffsetMixPosition = mCurrentMixInfo.positionInfos.get(tempQueueIndex).positionOffsetMs;
	}

	@Override
	public void onCurrentMediaPositionChanged(double deckPositionMs) {
		// While the mix is marked dirty, updates are dropped and the last elapsed value stays.
		if (mDirty) {
			return;
		}
		// For example, a track starting at 180000 ms with the deck at 5000 ms gives 185000 ms
		// elapsed.
		mCurrentMixDuration = mOffsetMixPosition + deckPositionMs;
		// Listener methods are marked @MainThread, so delivery goes through the main looper
		// handler.
		mMainThreadHandler.post(new PositionChangedMixRunnable(mCurrentMixDuration));
	}

	@Override
	public void onCurrentMediaPlayStateChanged(boolean b) {
		// We don't care
	}

	/**
	 * This should be called from exporting context only. If you use this method elsewhere, you made a mistake.
	 */
	public void loadMixUriForExportOnly(Uri uri) {
		// mCurrentMixUri is left untouched so that exportHasFinished can put the previous URI
		// back.
		MEDIA_QUEUE_URI = uri;
		mPlaylistUri = MEDIA_QUEUE_URI;
	}

	/**
	 * This should be called from exporting context only, once export has finished. If you use this method elsewhere, you made a mistake.
	 */
	public void exportHasFinished() {
		MEDIA_QUEUE_URI = mCurrentMixUri;
		mixUriChanged();
	}

	protected void mixUriChanged() {
		mPlaylistUri = MEDIA_QUEUE_URI;
		// The new URI remembered here is the one exportHasFinished later restores.
		mCurrentMixUri = mPlaylistUri;
		// reset the index manager to reflect new queue/playlist
		indexManager.reset();
	}

	private class PositionChangedMixRunnable implements Runnable {
		private long currentMixPosition = 0;

		public PositionChangedMixRunnable(double currentMixPosition) {
			this.currentMixPosition = (long) currentMixPosition;
		}

		@Override
		public void run() {
			for (MixListener currentMixListener : currentMixListeners) {
				currentMixListener.elapsedTimeChanged(currentMixPosition);
			}
		}
	}

	protected abstract MixInfo retrieveMixInfoFromQuery(Cursor cursor);

	public abstract void loadMix(Uri uri);
}
