package com.evlevan.common.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.mvlib.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks which media is on the current deck across manual and Auto DJ modes and forwards deck
 * events to listeners.
 */
public final class  CurrentMedia implements MixMediaLoader.Listener, MixSession.ModeListener {

	public interface Listener {
		/** called when a media is loaded or unloaded on currently played deck which means that
		 * what you should display as UI info may change
		 */
		void onCurrentMediaChanged(MediaInfo mediaInfo, int deck);
		/** called when a media other than the current one starts preparing on the current deck
		 */
		void onCurrentMediaIsPreparing(MediaInfo mediaInfo, int deckIndex);
		/** called when the current deck playing state changes
		 */
		void onCurrentMediaPlayStateChanged(boolean isPlaying);
		/** called when the current player position changes reflecting the jump to a cue point,
		 * playback of the media, etc
		 */
		void onCurrentMediaPositionChanged(double deckPositionMs);
	}

	private Context context;

	private MediaInfo currentMedia = null;
	private MediaInfo nextMedia = null;
	/**
	 * -1 means no current deck yet; every deck-indexed access checks it is at least 0 first.
	 */
	private int currentDeck = -1;
	private MixSession.Mode previousMode = MixSession.Mode.NOTSET;
	private boolean wasPlayingInManualMode = false;
	private MediaInfo lastMediaLoadedInManualMode = null;
	/**
	 * Static and shared by all instances; index 0 is deck A and index 1 is deck B.
	 */
	private static boolean []isPlaying = new boolean[2];
	/**
	 * Synchronized set; iterating over it still needs synchronized(listeners).
	 */
	protected Set<Listener> listeners = Collections.synchronizedSet(new HashSet<Listener>() );
	private double [] positionMs = new double[2];

	/** Return true if at least one of the deck is playing
	 */
	public static boolean isPlaying() {
		return (isPlaying[0] || isPlaying[1]);
	}

	@Override
	public void modeWillChange() {
		// Records the old mode for modeHasChanged. Leaving manual mode restores the media shown
		// there and pauses the other deck.
		previousMode = MixSession.getCurrentMode();
		if (previousMode == MixSession.Mode.MANUAL) {
			currentMedia = lastMediaLoadedInManualMode;
			// save deck playing state
			if (currentDeck >= 0) {
				wasPlayingInManualMode = MixSession.getInstance().player().getPlayerState(currentDeck) == IMixPlayer.PlayerState.PLAY;
				MixSession.getInstance().player().setPlayerState(getNextDeck(), IMixPlayer.PlayerState.PAUSE);
			}
		} else {
			wasPlayingInManualMode = false;
			MixSession.getInstance().autoMixEngine().stop(false);
		}

		// All listeners are dropped here and re-registered in modeHasChanged for the new mode.
		MixSession.getInstance().autoMixEngine().unRegisterListener(this);
		MixSession.getInstance().player().unRegisterListener(0, this);
		MixSession.getInstance().player().unRegisterListener(1, this);
		MixSession.getInstance().mediaLoader().unRegisterListener(this);
	}

	@Override
	public void modeHasChanged() {
		// NOTSET means this is the first mode change, so the saved queue index is restored.
		if (previousMode == MixSession.Mode.NOTSET) {
			// first call
			restoreQueueIndex();
		}
		boolean sessionHasChanged = false;
		// if session has changed, reload media
		MixSession current = MixSession.getInstance();
		// A different session instance has its own engine, so media must be reloaded there.
		if (current != MixSession.getInstanceForMode(previousMode)) {
			sessionHasChanged = true;
			if (currentMedia != null) {
				// reset the automix engine of the other session
				if (MixSession.otherSession() != null && MixSession.otherSession().autoMixEngine() != null) {
					MixSession.otherSession().autoMixEngine().reset();
				}
				MediaQueue.getInstance().setCurrentIndex(getCurrentQueueIndex());
				// getNext after setCurrentIndex gives the entry at the restored index.
				currentMedia = MediaQueue.getInstance().getNext();
			}
			// keep loading on the new session only
			if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL && currentMedia != null) {
				// Manual mode loads both decks directly, defaulting to deck 0.
				if(currentDeck < 0)
					currentDeck = 0;
				current.mediaLoader().loadMedia(currentMedia, currentDeck, null, true);
				if (nextMedia != null)
					current.mediaLoader().loadMedia(nextMedia, getNextDeck(), null, true);
			}
		}
		// if we use Auto DJ mode, let it change mixdecks and
		// load play states
		// (do NOT load song in parallel as we do for manual mode)
		if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
			if(currentDeck < 0)
				currentDeck = 0;
			// With no media there is nothing to load, so a zero position and a null media are
			// posted to listeners on the main thread.
			if (currentMedia == null) {
				// Surfacing an empty track, setting position to zero
				// and sending listener notification
				positionMs[currentDeck] = 0;
                Handler mainHander = new Handler(Looper.getMainLooper());
				mainHander.post(new Runnable() {
					@Override
					public void run() {
						synchronized (listeners) {
							for (Listener listener : listeners) {
								listener.onCurrentMediaPositionChanged(positionMs[currentDeck]);
								listener.onCurrentMediaChanged(currentMedia, currentDeck);
							}
						}
					}
				});
			} else { // ! currentMedia==null
				current.autoMixEngine().setCurrentDeck(currentDeck);
				MediaQueue.getInstance().setCurrentIndex(getCurrentQueueIndex());
				// notifies Automix that it will resume on new mode at the
				// current automix position, and it will start playback
				// if it was playing when we got off manual mode earlier
				current.autoMixEngine().loadTrack(MediaQueue.getInstance()
						.getNext(), currentDeck, false, sessionHasChanged);
				if (wasPlayingInManualMode) {
					current.autoMixEngine().start();
				}
			}
		}

		// notify listeners about the change
		boolean currentChanged = false;
		// In manual mode the shown media is parked in lastMediaLoadedInManualMode and cleared, so
		// the UI shows nothing current.
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {// switch to manual mode
			lastMediaLoadedInManualMode = currentMedia;
			currentMedia = null;
			nextMedia = null;
			currentChanged = true;
		} else if (lastMediaLoadedInManualMode != null) {
			lastMediaLoadedInManualMode = null;
			currentChanged = true;
		}
		if (currentChanged) {
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaChanged(currentMedia, currentDeck);
				}
			}
		}

		// only listen to the Auto DJ and player state when not in manual mode
		boolean isAutoMode = MixSession.getCurrentMode() != MixSession.Mode.MANUAL;
		// Only Auto DJ mode registers for deck, play-state and position callbacks; the method
		// names must match the methods below.
		MixSession.getInstance().mediaLoader().registerListener(this, isAutoMode);
		if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
			MixSession.getInstance().autoMixEngine().registerListener(DjMixAutoDj.ListenableParam.CURRENT_DECK, "currentDeckChanged", this);
			MixSession.getInstance().player().registerListener(0, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerA", this);
			MixSession.getInstance().player().registerListener(1, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerB", this);
			MixSession.getInstance().player().registerListener(0, IMixPlayer.ListenableParam.POSITION, "positionListenerA", this);
			MixSession.getInstance().player().registerListener(1, IMixPlayer.ListenableParam.POSITION, "positionListenerB", this);
		}
	}

	CurrentMedia(Context context) {
		this.context = context;
		MixSession.registerModeListener(this);
	}

	public void registerListener(Listener listener) {
		listeners.add(listener);
		// notify of current values
		MediaInfo currentMedia = getCurrentMedia();
		// A new listener gets the current state straight away, but only when both a media and a
		// deck are set.
		if((currentMedia != null && currentDeck >= 0)) {
			listener.onCurrentMediaChanged(currentMedia, currentDeck);
			listener.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
			listener.onCurrentMediaPositionChanged(positionMs[currentDeck]);
		}
	}
	public void unRegisterListener(Listener listener) {
		listeners.remove(listener);
	}

	/** Current media instance the app is linked to.
	 */
	public MediaInfo getCurrentMedia() {
		return currentMedia;
	}

	public int getCurrentQueueIndex() {
		if(currentMedia == null) {
			return -1;
		}
		return currentMedia.tmpQueueIndex;
	}

	public void updateCurrentQueueIndex(int index) {
		if(currentMedia != null) {
			currentMedia.tmpQueueIndex = index;
		}
	}

	public void saveQueueIndex() {
		int index = getCurrentQueueIndex();
		if (index >= 0) {
			// Only valid indexes are stored, and commit writes synchronously.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt("queue_index", index).commit();
		}
	}

	public void restoreQueueIndex() {
		int index = PreferenceManager.getDefaultSharedPreferences(context).getInt("queue_index", -1);
		// With no saved index and a non-empty queue, playback starts at entry 0.
		if (index < 0 && MediaQueue.getInstance().getCount()>0) {
			index = 0;
		}
		if(index < 0) {
			currentMedia = null;
		} else {
			MediaQueue.getInstance().setCurrentIndex(index);
			currentMedia = MediaQueue.getInstance().getNext();
		}
	}

	/** Location within the currently loaded media, in ms. Use positionMs[] if more specific info is needed.
	 */
	public double getCurrentPosition() {
		if(currentDeck >= 0)
			return positionMs[currentDeck];
		// Reports 0 when there is no deck.
		return 0.;
	}
	/** Set location within the currently loaded media, in ms.
	 */
	public void setCurrentPosition(double s) {
		if(currentDeck >= 0) {
			MixSession.getInstance().player().setPlayerParameter(currentDeck, IMixPlayer.Parameters.SEEK_TO, s);
		}
	}
	/** Seek relative to the current location within the currently loaded media, in ms.
	 */
	public void doRelativeSeek(int i) {
		setCurrentPosition(getCurrentPosition() + i);
	}

	public void setParameter(IMixPlayer.Parameters param, double value) {
		if(currentDeck >= 0) {
			MixSession.getInstance().player().setPlayerParameter(currentDeck, param, value);
		}
	}

    /** Forwards a scratch event to the current deck.
     */
    public void scratchEvent(IMixPlayer.Parameters param, double value, double intensity) {
        if (currentDeck >= 0) {
            MixSession.getInstance().player().scratchEvent(currentDeck, param, value, intensity);
        }
    }

	// callbacks from mediaLoader interface
	@Override
	public void onAnalyisFinished(int deckIndex) {
    }

	@Override
	public void onMediaLoading(int deckIndex, MediaInfo media) {
		if(deckIndex == currentDeck) {
			if (media != null && media != currentMedia) {
				synchronized (listeners) {
					for (Listener listener : listeners) {
						listener.onCurrentMediaIsPreparing(media, currentDeck);
					}
				}
			}
		}
	}

	@Override
	public void onMediaLoaded(int deckIndex, MediaInfo media, boolean loaded) {
		// In manual mode every loaded media updates lastMediaLoadedInManualMode and currentDeck,
		// whichever deck loaded it.
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
			if (media != null) {
				// save media to show it in details page when quitting manual mode
				setLastLoadedInManualMode(media, deckIndex);
			}
		} else if(deckIndex == currentDeck) {
			currentMedia = media;
			if (!loaded && currentMedia != null) {
				// loaded is false for a failed load, which shows a toast naming the track.
				Toast.makeText(context, context.getString(R.string.unable_to_load_track, media.title), Toast.LENGTH_SHORT).show();
			}
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaChanged(currentMedia, currentDeck);
				}
			}
		} else if (deckIndex == getNextDeck()) {
			nextMedia = media;
		}
	}

	public void currentDeckChanged(int currentDeckIndex) {
		if(currentDeck == currentDeckIndex) {
			return;
		}
		currentDeck = currentDeckIndex;
		// The media is looked up before the deck < 0 check, so a negative deck index is also
		// passed to getMedia.
		currentMedia = MixSession.getInstance().mediaLoader().getMedia(currentDeck);
		if(currentDeck < 0) {
			return;
		}
		synchronized (listeners) {
			for (Listener listener : listeners) {
				listener.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
				listener.onCurrentMediaChanged(currentMedia, currentDeck);
			}
		}
	}
	public void playStateListenerA(int playState) {
		// Any positive play state counts as playing.
		isPlaying[0] = playState > 0;
		if(currentDeck == 0)
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaPlayStateChanged(isPlaying[0]);
				}
			}
	}
	public void playStateListenerB(int playState) {
		isPlaying[1] = playState > 0;
		if(currentDeck == 1)
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaPlayStateChanged(isPlaying[1]);
				}
			}
	}
	public void positionListenerA(double playState) {
		// Repeated positions are ignored to avoid redundant notifications.
		if(playState == positionMs[0])
			return;
		positionMs[0] = playState;
		if(currentDeck == 0)
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaPositionChanged(playState);
				}
			}
	}
	public void positionListenerB(double playState) {
		if(playState == positionMs[1])
			return;
		positionMs[1] = playState;
		if(currentDeck == 1)
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaPositionChanged(playState);
				}
			}
	}

	public int getCurrentDeck() {
		return currentDeck;
	}
	public int getNextDeck() {
		// With currentDeck at -1 this returns 0.
		return currentDeck == 0 ? 1 : 0;
	}

	private void setLastLoadedInManualMode(MediaInfo lastMediaLoadedInManualMode, int currentDeck) {
		this.lastMediaLoadedInManualMode = lastMediaLoadedInManualMode;
		this.currentDeck = currentDeck;
	}

	public void clearCurrentMedia() {
		currentMedia = null;
	}
}
