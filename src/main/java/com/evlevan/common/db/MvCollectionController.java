/*
 * Keeps per-player cue, loop and locator data in sync with the mix engine: native callbacks for
 * one player index are filtered for defined values and handed to abstract save methods that
 * subclasses implement. Instances come only from a static factory set through setFactory. When a
 * subclass asks for native events, create also registers it as a mode listener, so its native
 * listeners are dropped before each mode change and registered again afterwards. destroy removes
 * that mode listener.
 */
package com.evlevan.common.db;

import android.content.ContentResolver;
import android.content.Context;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;

public abstract class MvCollectionController implements MixSession.ModeListener {

	public enum idCues {
		MainCue, MainLoopId, MainLoopStart, Locator1, Locator2, Locator3, Locator4, Locator5, Locator6, Locator7, Locator8
	}

	protected MediaInfo mCurrentMediaInfo;
	protected int mPlayerIdx;
	protected ContentResolver mContentResolver;
	protected boolean dontStoreLoop = false;

	private static MvCollectionControllerFactory sFactory;

	public static void setFactory(MvCollectionControllerFactory factory) {
		sFactory = factory;
	}

	/**
	 * Returns null while no factory is set; the factory receives the application context's
	 * ContentResolver, not the given context.
	 */
	public static MvCollectionController create(int playerIdx, Context context) {
		if (sFactory == null)
			return null;

		final MvCollectionController ret = sFactory.create(playerIdx, context.getApplicationContext().getContentResolver());
		if (ret.shouldRegisterToNativeEvents()) {
			MixSession.registerModeListener(ret);
		}
		return ret;
	}

	protected MvCollectionController(int playerIdx, ContentResolver contentResolver) {
		mPlayerIdx = playerIdx;
		mContentResolver = contentResolver;
	}

	public interface MvCollectionControllerFactory {
		MvCollectionController create(int playerIdx, ContentResolver contentResolver);
	}

	public void unRegisterNativeListeners() {
		MixSession.getInstance().player().unRegisterListener(mPlayerIdx, this);
	}

	public void destroy() {
		if (shouldRegisterToNativeEvents())
			MixSession.unRegisterModeListener(this);
	}

	public void registerNativeListeners() {
		// Each string names a listener method declared below, registered for this controller's
		// player index.
		MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", this);
		MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
		MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPMODE, "loopModeListener", this);
		MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorStateListener", this);
	}

	public synchronized void setCurrentMediaInfo(MediaInfo mediaInfo) {
		mCurrentMediaInfo = mediaInfo;
	}

	public synchronized final MediaInfo getCurrentMediaInfo() {
		return mCurrentMediaInfo;
	}

	@Override
	public void modeWillChange() {
		unRegisterNativeListeners();
	}

	@Override
	public void modeHasChanged() {
		registerNativeListeners();
	}

	/**
	 * The buffer holds locator index, position and defined flag; the index is shifted past the
	 * first three idCues, so {2, 12.5, 1} gives saveLocators(5, 12.5), the ordinal of Locator3.
	 */
	public void locatorStateListener(float[] msgBuffer, int length) {
		if (length < 3)
			return;
		final boolean defined = msgBuffer[2] > 0;
		if (defined)
			saveLocators((int) msgBuffer[0] + idCues.Locator1.ordinal(), msgBuffer[1]);
	}

	/**
	 * Reads the start at [0], the loop id at [2], an id-valid flag at [3] and the defined flag at
	 * [4]; {8, 0, 4, 1, 1} gives saveLoop(4, 8), and a zero at [3] gives saveLoop(-1, 8), while
	 * loop mode 1 skips saving.
	 */
	public void loopListener(float[] msgBuffer, int length) {
		if (length < 5)
			return;
		final boolean defined = msgBuffer[4] > 0;
		if (defined && !dontStoreLoop)
			saveLoop(msgBuffer[3] > 0 ? (int) msgBuffer[2] : -1, msgBuffer[0]);
	}

	public void cuePosListener(float[] msgBuffer, int length) {
		if (length < 2)
			return;
		final boolean defined = msgBuffer[1] > 0;
		if (defined)
			saveMainCue(msgBuffer[0]);
	}

	public void loopModeListener(int loopMode) {
		// Mode 1 suppresses loop saving in loopListener; any other mode re-enables it.
		dontStoreLoop = loopMode == 1;
	}

	public abstract void loadCueLoopsToDjMixEngine();

	public abstract void saveMainCue(float position);

	public abstract void saveLoop(int loopId, float loopStart);

	public abstract void saveLocators(int loopId, float position);

	public abstract void saveBpm(float bpm);

	public abstract void saveKey(String letter);

	public abstract boolean wantTransitionAreas();

	public abstract void saveTransitionAreas(double[] transitions);

	protected abstract boolean shouldRegisterToNativeEvents();
}
