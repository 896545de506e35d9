/*
 * Keeps the play queue as one shared playlist and tracks which slot plays next, tying the stored
 * order to the two mix decks and the auto-mix player. Edits go through PlaylistManager against the
 * queue URI. The notify methods then refresh the track count and pass change events to registered
 * QueueListeners, holding the listener set's lock while they loop. TrackIndexManager owns the
 * current index: it wraps the index at both ends and, while shuffle is on, draws slots in a random
 * order without repeats. getMediaInfo stamps each fetched track with its position, and move and
 * the transition setters compare that stamp with what each deck has loaded.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.BeatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class MediaQueue extends MediaPlaylist {

	/**
	 * Single shared queue, created lazily by getInstance(Context); getInstance() returns null
	 * until then.
	 */
	protected static MediaQueue mInstance;
	/**
	 * Passed to the superclass by the constructor, so it needs its value before the first
	 * getInstance(Context).
	 */
	public static Uri MEDIA_QUEUE_URI;

	/**
	 * Replaced each time a MediaQueue is constructed; adding next, mode changes and mix edits read
	 * the queue index and deck from it.
	 */
	public static CurrentMedia currentMedia;

	public interface QueueListener {
		void mediaAdded(MediaQueue mediaQueue, int position, int numItemsAdded);

		void mediaRemoved(MediaQueue mQueue, int oldPosition);

		void mediaRangeRemoved(MediaQueue mediaQueue, List<Pair<Integer, Integer>> removedRangeList);

		void mediaMoved(MediaQueue mQueue, int oldPosition, int newPosition);

		void queueReset(MediaQueue mQueue);

		void queueModeHasChanged(MediaQueue mQueue, MediaQueue.QueueMode currentQueueMode);

		void positionHasChanged(MediaQueue mQueue);
	}

	public enum QueueMode {
		NORMAL,
		LOOPED,
		SHUFFLE,
		REPEAT_ONETRACK,
		SHUFFELIZE_QUEUE
	}

	protected interface Factory {
		MediaQueue createInstance(Context context);
	}

	/**
	 * When set before the first getInstance(Context), it builds the singleton instead of the plain
	 * constructor; setting it later does not affect an instance that already exists.
	 */
	private static Factory sFactory;

	public static MediaQueue getInstance(Context context) {
		if (mInstance != null)
			return mInstance;
		else {
			if (sFactory == null) {
				mInstance = new MediaQueue(context);
			} else {
				mInstance = sFactory.createInstance(context);
			}
			return mInstance;
		}
	}

	public static MediaQueue getInstance() {
		return mInstance;
	}

	protected MediaQueue(Context context) {
		super(context.getApplicationContext(), MEDIA_QUEUE_URI);
		currentMedia = new CurrentMedia(context.getApplicationContext());
	}

	public static void setFactory(Factory factory) {
		sFactory = factory;
	}

	/**
	 * The synchronized wrapper guards only single calls, so every loop over this set below holds
	 * its lock.
	 */
	private final Set<QueueListener> listeners = Collections.synchronizedSet(new HashSet<QueueListener>());
	protected TrackIndexManager indexManager = new TrackIndexManager();
	/**
	 * LOOPED by default, so getNext wraps around instead of ending after the last track.
	 */
	private QueueMode queueMode = QueueMode.LOOPED;

	public void notifyMediaHasBeenAddedToQueue(Uri uri, int numTracksAdded){
		if(Looper.getMainLooper() == Looper.myLooper())
			Log.e("MvLib", "Queue change should not be called on the main looper !");
		// Runs even on the main looper, after only logging an error; refreshing mNumTracks first
		// lets the default count the rows just added: with 10 tracks stored and 3 added, the
		// default position is 7.
		updateNumTracksFromDB();
		int position = -1;
		String positionStr = uri.getQueryParameter("Position");
		int defaultPosition = mNumTracks - numTracksAdded;
		if( defaultPosition < 0){
			Log.e("MvLib", " Media has been added, but the numTracksAdded excess the numTracks in Queue.");
			defaultPosition = 0;
		}
		// A missing, empty or negative Position falls back to the default; a non-numeric value
		// makes parseInt throw NumberFormatException.
		if(TextUtils.isEmpty(positionStr) || (position = Integer.parseInt(positionStr)) < 0){
			position = defaultPosition;
		}
		synchronized(listeners) {
			for(QueueListener listener : listeners) {
				listener.mediaAdded(this , position, numTracksAdded);
			}
		}
	}

	public void notifyMediaHasBeenRemovedFromQueue(Uri uri, List<Pair<Integer, Integer>> removedRangeList) {
		if(Looper.getMainLooper() == Looper.myLooper())
			Log.e("MvLib", "Queue change should not be called on the main looper !");
		updateNumTracksFromDB();
		// A reset removal sends no range event, and it clears the current index only when the
		// refreshed count is zero.
		if(uri.getBooleanQueryParameter("reset", false)) {
			if(mNumTracks<=0)
				indexManager.reset();
		} else {
			synchronized(listeners) {
				for(QueueListener listener : listeners) {
					listener.mediaRangeRemoved(this , removedRangeList);
				}
			}
		}
	}

	private void internalAdd(PlaylistManager.AddPlaylistParameter parameters , QueueMode queueMode) {
		// Only SHUFFLE marks the added rows as randomly placed; SHUFFELIZE_QUEUE does not.
		parameters.isRandomlyAdded = queueMode == QueueMode.SHUFFLE;
		super.add(parameters);
		// Selects the first slot when nothing was selected, so a queue filled from empty has a
		// current track.
		if(getCurrentIndex() < 0){
			setCurrentIndex(0);
		}
	}

	public void add(PlaylistManager.AddPlaylistParameter parameters, QueueMode queueMode) {
		internalAdd(parameters, queueMode);
	}

	public void addSetOfTracks(Set<Long> setOfTrackIdToAdd) {
		PlaylistManager.getInstance(mContext).addSetOfTracks(mPlaylistUri, setOfTrackIdToAdd);
	}

	public void addSuggestedTracks(int numberMaxOfSuggestions) {
		PlaylistManager.getInstance(mContext).addSuggestedTracks(mPlaylistUri, numberMaxOfSuggestions);
	}

	public void addNext(PlaylistManager.AddPlaylistParameter parameters , QueueMode queueMode) {
		// With no current track the queue index is -1, which makes the offset 0, the same as
		// addAtStart.
		parameters.positionOffset = currentMedia.getCurrentQueueIndex()+1;
		internalAdd(parameters, queueMode);
	}

	public void addAtStart(PlaylistManager.AddPlaylistParameter parameters , QueueMode queueMode) {
		parameters.positionOffset = 0;
		internalAdd(parameters, queueMode);
	}

	public boolean removeMediaAtPosition(int position) {
		return PlaylistManager.getInstance(mContext).removeFromPlaylistAtPosition(position, mPlaylistUri);
	}

	@Override
	public boolean removeMedia(long playlistMediaId) {
		// Read before super.removeMedia changes the playlist; listeners get it less one, so play
		// order 5 is reported as 4, and only when the removal succeeded.
		int position = PlaylistManager.getInstance(mContext).getPlayOrderByPlaylistMediaId(mPlaylistUri, playlistMediaId);
		boolean result = super.removeMedia(playlistMediaId);
		if(result) {
			synchronized(listeners) {
				for(QueueListener listener : listeners) {
					listener.mediaRemoved(this, position - 1);
				}
			}
		}
		return result;
	}

	public void changeTransition(int position , int value) {
		PlaylistManager.getInstance(mContext).updateTransitionIndexAtPosition(MEDIA_QUEUE_URI, position, value);
		// Checks both decks; the auto-mix engine is told only when the deck holding this queue
		// position is the current deck.
		for(int deck = 0 ; deck < 2 ; deck++) {
			MediaInfo mediaInfo = MixSession.getInstance().mediaLoader().getMedia(deck);
			if(mediaInfo != null && mediaInfo.tmpQueueIndex == position) {
				if(currentMedia.getCurrentDeck() == deck ) {
					MixSession.getInstance().autoMixEngine().changeTransition(value);
				}
			}
		}
	}

	public void changeMixInPos(double posBeat) {
		int position = currentMedia.getCurrentQueueIndex();
		PlaylistManager.getInstance(mContext).updateMixInPosAtPosition(MEDIA_QUEUE_URI, position, posBeat);
		// Updates the stored row, the in-memory media and the current deck's player, so all three
		// hold the new beat position.
		MediaInfo media = currentMedia.getCurrentMedia();
		media.mixInTransitionArea.mixPos = posBeat;
		MixSession.getInstance().player().setPlayerMixInPos(currentMedia.getCurrentDeck(), posBeat, true);
	}

	public void changeMixOutPos(double posBeat) {
		int position = currentMedia.getCurrentQueueIndex();
		PlaylistManager.getInstance(mContext).updateMixOutPosAtPosition(MEDIA_QUEUE_URI, position, posBeat);
		MediaInfo media = currentMedia.getCurrentMedia();
		media.mixOutTransitionArea.mixPos = posBeat;
		MixSession.getInstance().player().setPlayerMixOutPos(currentMedia.getCurrentDeck(), posBeat, true);
	}

	public void changeTransitionLength(int position , int value) {
		PlaylistManager.getInstance(mContext).updateTransitionLengthAtPosition(MEDIA_QUEUE_URI, position, value);
		for(int deck = 0 ; deck < 2 ; deck++) {
			MediaInfo mediaInfo = MixSession.getInstance().mediaLoader().getMedia(deck);
			if(mediaInfo != null && mediaInfo.tmpQueueIndex == position) {
				mediaInfo.transitionLength = value;
				if(currentMedia.getCurrentDeck() == deck ) {
					// These returns leave the loop, so the other deck is not examined; a missing
					// BPM or an empty next deck skips the player update, but the stored length and
					// transitionLength have already changed.
					if(mediaInfo.Bpm <= 0) return;
					double outLength = BeatUtils.convertMixLengthBeatsIntoMs(mediaInfo.Bpm, value);
					MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(currentMedia.getNextDeck());
					if(nextMedia == null) return;
					// Each side converts the same beat count with its own BPM, so the mix-out and
					// mix-in lengths in ms can differ.
					double inLength = BeatUtils.convertMixLengthBeatsIntoMs(nextMedia.Bpm, value);
					MixSession.getInstance().player().setPlayerMixOutLength(deck, outLength, false);
					MixSession.getInstance().player().setPlayerMixInLength(currentMedia.getNextDeck(), inLength, true);
				}
			}
		}
	}

	public void applyMixLengthAndTransitionNearMediaId(long id, double mixPositionInPreviousNearMediaId, double mixPositionInNextNearMediaId,
											  float transitionLengthBeat, PlaylistManager.TransitionMixCallback transitionMixCallback){
		PlaylistManager.getInstance(mContext).applyMixLengthAndTransitionNearMediaId(MEDIA_QUEUE_URI, id, mixPositionInPreviousNearMediaId, mixPositionInNextNearMediaId,
				transitionLengthBeat, transitionMixCallback);
	}

	@Override
	public void move(int oldPosition, int newPosition) {
		// The playlist is reordered first; the loop then moves each loaded deck's stamped position
		// the same way, and listeners hear of the move only if a stamp changed.
		super.move(oldPosition, newPosition);
		int curIndex = getCurrentIndex();
		boolean refresh = false;
		for(int deck = 0 ; deck < 2 ; deck++) {
			MediaInfo mediaInfo = MixSession.getInstance().mediaLoader().getMedia(deck);
			if(mediaInfo != null && mediaInfo.tmpQueueIndex >= 0) {
				int index = mediaInfo.tmpQueueIndex;
				int oldindex = index;
				// Moving 2 to 5 shifts 3..5 down one, and moving 5 to 2 shifts 2..4 up one, while
				// the moved track takes the new slot: a deck stamped 4 becomes 3 in the first case
				// and 5 in the second.
				if(index > oldPosition && index <= newPosition) {
					index -= 1;
				} else if(index < oldPosition && index >= newPosition) {
					index += 1;
				} else if(index == oldPosition) {
					index = newPosition;
				}
				if(oldindex != index) {
					// When the current index sits two past this deck's old position, it is carried
					// along and stays two past the new one.
					if(curIndex == mediaInfo.tmpQueueIndex + 2) {
						this.setCurrentIndex(index + 2);
					}
					mediaInfo.tmpQueueIndex = index;
					refresh = true;
				}
			}
		}
		if(refresh) {
			synchronized(listeners) {
				for(QueueListener listener : listeners) {
					listener.mediaMoved(this, oldPosition, newPosition);
				}
			}
		}
	}

	@Override
	public MediaInfo getMediaInfo(int position) {
		MediaInfo mediaInfo = super.getMediaInfo(position);
		if(mediaInfo != null) {
			// The stamp lets move and the transition setters match a deck's loaded media to a
			// queue slot.
			mediaInfo.tmpQueueIndex = position;
		}
		return mediaInfo;
	}

	public void setMode(QueueMode queueMode) {
		if(this.queueMode == queueMode)
			return;
		this.queueMode = queueMode;
		// Only records the change; TrackIndexManager applies it at its next advance.
		indexManager.setShuffle(this.queueMode == QueueMode.SHUFFLE);
		int current = currentMedia.getCurrentQueueIndex();
		// Reorders the stored queue only for SHUFFELIZE_QUEUE and reports where the current track
		// went; a negative result leaves currentMedia's index as it was.
		int newCurrentIndex = PlaylistManager.getInstance(mContext)
						.setRandomOrderAndGiveNewIndex(queueMode == QueueMode.SHUFFELIZE_QUEUE, current);
		if(newCurrentIndex >= 0){
			currentMedia.updateCurrentQueueIndex(newCurrentIndex);
		}

		int newIndex = currentMedia.getCurrentQueueIndex();
		setCurrentIndex(newIndex);
		// Except in REPEAT_ONETRACK the index then advances one step, which also applies the
		// pending shuffle setting; repeat mode keeps the index on the current track.
		if(this.queueMode != QueueMode.REPEAT_ONETRACK)
			indexManager.next();

		// mediaMoved goes out only when there is a current track, while queueModeHasChanged is
		// sent on every actual mode change.
		if(newIndex >= 0) {
			synchronized(listeners) {
				for(QueueListener listener : listeners) {
					listener.mediaMoved(this, current, newIndex);
				}
			}
		}

		synchronized(listeners) {
			for(QueueListener listener : listeners) {
				listener.queueModeHasChanged(this, this.queueMode);
			}
		}
	}

	public QueueMode getMode() {
		return queueMode;
	}

	/**
	 * getNext and the get...PlayableMedia methods leave this index on the following slot, except
	 * in REPEAT_ONETRACK.
	 */
	public MediaInfo getCurrent() {
		return getMediaInfo(indexManager.currentIndex);
	}

	public void changeQueueToNextPositionAndStart(){
		// Uses next(), so the step follows shuffle order and applies any pending shuffle change
		// before listeners are told.
		indexManager.next();
		synchronized(listeners) {
			for(QueueListener listener : listeners) {
				listener.positionHasChanged(this);
			}
		}
	}

	public MediaInfo getNext() {

		// With no selection, or in a mix mode with only online tracks, returns null without moving
		// the index.
		if ( indexManager.currentIndex < 0 ) {
			return null;
		}
		if ( getNumPlayableTracks() <= 0 ) {
			return null;
		}

		int startIndex = indexManager.currentIndex;
		int index;
		MediaInfo track;
		// Reads the current slot and then advances, until a track is playable; a null track counts
		// as playable and ends the loop.
		do{
			index = indexManager.currentIndex;
			track = getMediaInfo(index);
			indexManager.next();
		} while ( !isPlayableInCurrentMode(track) );

		if ( queueMode == QueueMode.NORMAL ) {
			// In NORMAL mode, wrapping to or before the start ends the queue: with 5 tracks,
			// returning track 4 wraps the index to 0, which resets it to -1, so the next call
			// returns null.
			if(indexManager.currentIndex <= startIndex) {
				indexManager.reset();
			}
		}

		if ( queueMode == QueueMode.REPEAT_ONETRACK )
			setCurrentIndex(index);

		return track;
	}

	public MediaInfo getPrev() {
		return getPrevPlayableMedia(-1);
	}

	public int getNumPlayableTracks() {
		int numTracks = getCount();
		// Outside the NORMAL mix mode, online tracks are subtracted: 12 tracks with 3 online gives
		// 9.
		return (MixSession.getCurrentMode() != MixSession.Mode.NORMAL) ? numTracks - mNumOnlineTracks : numTracks;
	}

	public boolean isPlayableInCurrentMode(MediaInfo media) {
		// online tracks (source type 2) are only playable in normal mode
		return (media == null
				|| MixSession.getCurrentMode() == MixSession.Mode.NORMAL
				|| media.sourceType != 2);
	}

	public boolean isPlayableInCurrentMode(int indexInQueue) {
		MediaInfo media = getMediaInfo(indexInQueue);
		return isPlayableInCurrentMode(media);
	}

	public void addQueueListener(QueueListener queueListener){
		listeners.add(queueListener);
	}

	public void removeQueueListener(QueueListener queueListener) {
		listeners.remove(queueListener);
	}

	public void reset() {
		indexManager.reset();
		PlaylistManager.getInstance(mContext).removeAll(mPlaylistUri);
		synchronized(listeners) {
			for(QueueListener listener : listeners) {
				listener.queueReset(this);
			}
		}
	}

	public void changeQueuePositonAndStart(int position){

		// setIndex wraps: -1 selects the last track, and a value equal to the count selects the
		// first.
		setCurrentIndex(position);
		synchronized(listeners) {
			for(QueueListener listener : listeners) {
				listener.positionHasChanged(this);
			}
		}


	}

	/**
	 * Holds the queue position; a shuffle change takes effect only at the next call to next().
	 */
	protected final class TrackIndexManager {

		private boolean shuffle = false;
		private boolean newShuffleValue = false;
		/**
		 * Shuffle pool of slots not yet drawn this round; null while shuffle is off.
		 */
		private ArrayList<Integer> remainingIndex = null;
		private Random random = new Random();

		/**
		 * -1 means nothing selected; otherwise setIndex keeps it within 0..count-1.
		 */
		public int currentIndex;

		TrackIndexManager() {
			reset();
		}

		/**
		 * Wraps at both ends. With 5 tracks, -1 becomes 4 and 5 becomes 0. With 0 tracks, -1
		 * stays -1 and any other value becomes 0: the count is cached, and internalAdd selects 0
		 * right after an add, before the count is refreshed.
		 */
		public final void setIndex(int value) {
			if(value < 0)
				value = getCount() - 1;
			currentIndex = (value < getCount())? value : 0;
		}

		public void setShuffle(boolean shuffled) {
			newShuffleValue = shuffled;
		}

		public void previous() {
			setIndex(currentIndex - 1);
		}

		public void next() {
			// Applies a pending setShuffle: switching on starts an empty pool, and switching off
			// drops it.
			if(newShuffleValue != shuffle) {
				shuffle = newShuffleValue;
				if(shuffle) {
					remainingIndex = new ArrayList<>(getCount());
				} else {
					remainingIndex = null;
				}
			}

			if(shuffle) {
				// An empty pool is refilled with every slot but the current one: 4 tracks with
				// current 2 gives [0, 1, 3], so the playing track is not drawn again straight
				// away.
				if(remainingIndex.size() == 0) {
					for(Integer i = 0; i < getCount(); i++) {
						if(i != currentIndex)
							remainingIndex.add(i);
					}
				}
				// Each draw removes its slot, so each pooled slot comes up once per round; with
				// one track the pool stays empty and the index does not move.
				if(remainingIndex.size() > 0) {
					int rndPos = random.nextInt(remainingIndex.size());
					setIndex(remainingIndex.get(rndPos));
					remainingIndex.remove(rndPos);
				}
			} else {
				setIndex(currentIndex + 1);
			}
		}

		public void reset() {
			currentIndex = -1;
		}
	}

	public int getCurrentIndex() {
		return indexManager.currentIndex;
	}

	public void setCurrentIndex(int index){
		indexManager.setIndex(index);
	}

	public void incIndex() {
		indexManager.next();
	}

	public void decIndex() {
		indexManager.previous();
	}

	public int getIndexAfter(int index) {
		int indexAfter = index + 1;
		// Wraps to 0; with an empty queue, any index gives 0.
		if ( indexAfter >= getCount() )
			indexAfter = 0;
		return indexAfter;
	}

	public int getIndexBefore(int index) {
		int indexBefore = index -1;
		// Wraps to the last slot; with an empty queue this gives -1.
		if ( indexBefore < 0 )
			indexBefore = getCount() - 1;
		return indexBefore;
	}

	public MediaInfo getNextPlayableMedia(int pos) {

		if ( getNumPlayableTracks() <= 0 ) {
			return null;
		}

		// A negative pos means start from currentMedia's queue index; if that is also unset, the
		// result is null.
		if ( pos < 0 )
			pos = currentMedia.getCurrentQueueIndex();
		if(pos < 0)
			return null;

		// Except in REPEAT_ONETRACK the search starts one past pos, so the current track is
		// skipped.
		if(getMode() != QueueMode.REPEAT_ONETRACK)
			pos = getIndexAfter(pos);
		MediaInfo mediaInfo;
		do {
			mediaInfo = getMediaInfo(pos);
			pos = getIndexAfter(pos);
		} while ( !isPlayableInCurrentMode( mediaInfo ) );

		// pos ends one past the returned track: with 6 tracks, pos 2 and track 3 playable, track 3
		// is returned and the index becomes 4; in REPEAT_ONETRACK, track 2 is returned and the
		// index stays 2.
		setCurrentIndex(getMode() == QueueMode.REPEAT_ONETRACK ? getIndexBefore(pos) : pos);
		return mediaInfo;
	}

	public MediaInfo getPrevPlayableMedia(int pos) {
		if ( getNumPlayableTracks() <= 0 ) {
			return null;
		}

		if ( pos < 0 )
			pos = currentMedia.getCurrentQueueIndex();
		if(pos < 0)
			return null;
		MediaInfo mediaInfo;
		do {
			// Steps back before reading, so pos itself is never returned.
			pos = getIndexBefore(pos);
			mediaInfo = getMediaInfo(pos);
		} while (!isPlayableInCurrentMode(mediaInfo));
		// From pos 3 with track 2 playable, track 2 is returned and the index is set to 3, the
		// slot after it; REPEAT_ONETRACK leaves the index on 2.
		if(getMode() != QueueMode.REPEAT_ONETRACK){
			pos = getIndexAfter(pos);
		}
			setCurrentIndex(pos);
		return mediaInfo;
	}

	void open() {

	}

	void save() {

	}
}
