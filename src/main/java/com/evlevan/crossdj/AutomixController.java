/*
 * Tracks the size of the automix queue and fills that queue from the library view last described
 * to it. A content observer on the automix queue URI restarts an asynchronous play_order query on
 * every change. Each result updates the cached count, and when the change URI carries notify=true,
 * a toast shows how many tracks were added. Callers record the library being browsed with
 * fillLastLibraryDescription. insertLastLibraryDescriptionToQueueAndReturnPosition later turns
 * that record into a MediaQueue add request.
 */
package com.evlevan.crossdj;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.widget.Toast;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutomixController {

    private int trackCount = 0;
    @NonNull
    private final WeakReference<Context> applicationContextRef;
    @NonNull
    private final QueryTrackCountAsyncHandler queryTrackCountAsyncHandler;
    private LastLibraryDescription lastLibraryDescription;

    /**
     * Set when a count query starts and cleared once its result has been applied.
     */
    public AtomicBoolean isQuerying = new AtomicBoolean(false);

    AutomixController(@NonNull Context context) {
        applicationContextRef = new WeakReference<>(context);
        ContentResolver contentResolver = context.getContentResolver();

        queryTrackCountAsyncHandler = new QueryTrackCountAsyncHandler(context.getContentResolver(), this);

        // Callbacks run on the main looper, so count queries are started from the main thread.
        ContentObserver observerAutoMix = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                queryTrackCountAsyncHandler.startQueryingTrackCount(false);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Only changes whose URI has notify=true trigger the "tracks added" toast; the
                // one-argument overload never does.
                boolean notify = uri != null && uri.getBooleanQueryParameter("notify", false);
                queryTrackCountAsyncHandler.startQueryingTrackCount(notify);
            }
        };
        contentResolver.registerContentObserver(CrossMediaStore.AutomixQueue.CONTENT_URI, true, observerAutoMix);
        // This initial count load never shows a toast.
        queryTrackCountAsyncHandler.startQueryingTrackCount(false);
    }


    /**
     * Returns the count from the last completed query, which is 0 until the first one finishes.
     */
    public synchronized int getTrackNumber() {
        return trackCount;
    }


    @WorkerThread
    @Nullable
    public synchronized MediaInfo getTrackMediaInfo(int position) {
        return MediaQueue.getInstance().getMediaInfo(position);
    }

    @WorkerThread
    public int getPlayOrderByAutomixMediaId(long playlistMediaId) {
        return MediaQueue.getInstance().getPlayerOrderByPlaylistMediaId(playlistMediaId);
    }

    private void setTrackCount(int trackCount, boolean shouldNotify) {

        // A toast appears only when notification was requested, the context is still alive and the
        // count did not shrink. For example, 10 to 13 reports 3 tracks, 10 to 10 uses the "no
        // tracks" string, and 13 to 10 shows nothing. The new count is stored in every case.
        if (this.trackCount <= trackCount && applicationContextRef.get() != null && shouldNotify) {
            int difference = trackCount - this.trackCount;
            Context context = applicationContextRef.get();
            if (difference == 0) {
                String nTracks = context.getResources().getString(R.string.no_tracks);
                Toast.makeText(applicationContextRef.get(), context.getString(R.string.tracks_added_automix, nTracks), Toast.LENGTH_SHORT).show();
            } else {
                String nTracks = context.getResources().getQuantityString(R.plurals.number_of_tracks, difference, difference);
                Toast.makeText(applicationContextRef.get(), context.getString(R.string.tracks_added_automix, nTracks), Toast.LENGTH_SHORT).show();
            }
        }

        synchronized (this) {
            this.trackCount = trackCount;
        }
    }

    /**
     * Replaces any earlier description; the position is what the insert method later returns as
     * the track to play.
     */
    public void fillLastLibraryDescription(LocalQueryMediaInfo localQueryMediaInfo, int playingTrackPosition) {
        lastLibraryDescription = new LastLibraryDescription();
        lastLibraryDescription.localQueryMediaInfo = localQueryMediaInfo;
        lastLibraryDescription.playingTrackPosition = playingTrackPosition;
    }

    /**
     * Inserts into the automix queue the library described by
     * {@link #fillLastLibraryDescription(LocalQueryMediaInfo, int)}, or the whole library if none was described.
     * @return The playing track position
     */
    public int insertLastLibraryDescriptionToQueueAndReturnPosition() {
        Context context = applicationContextRef.get();
        if (context == null) {
            return 0;
        }

        int trackPosition = 0;

        PlaylistManager.AddPlaylistParameter parameter = new PlaylistManager.AddPlaylistParameter();

        // With nothing described, the whole library is queued and position 0 is returned.
        if (lastLibraryDescription == null) {
            parameter.addType = PlaylistManager.AddTypes.ALL;
        } else {
            Uri contentMediaUri = lastLibraryDescription.localQueryMediaInfo.contentMediaUri;
            // The source kind is chosen by substring match on the URI text. Playlist and genre
            // URIs are passed by path together with their sort order; any other URI is passed as
            // the full local query.
            if (contentMediaUri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString())) {
                parameter.path = contentMediaUri.toString();
                parameter.addType = PlaylistManager.AddTypes.PLAYLIST;
                parameter.optionalOrder = lastLibraryDescription.localQueryMediaInfo.sortOrder;
            } else if (contentMediaUri.toString().contains(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString())) {
                parameter.path = contentMediaUri.toString();
                parameter.addType = PlaylistManager.AddTypes.GENRE;
                parameter.optionalOrder = lastLibraryDescription.localQueryMediaInfo.sortOrder;
            } else {
                parameter.addType = PlaylistManager.AddTypes.LOCAL_QUERY;
                parameter.localQueryMediaInfo = lastLibraryDescription.localQueryMediaInfo;
            }
            trackPosition = lastLibraryDescription.playingTrackPosition;
        }
        MediaQueue.getInstance().add(parameter);
        return trackPosition;
    }


    private static class QueryTrackCountAsyncHandler extends AsyncQueryHandler {

        @NonNull
        final WeakReference<AutomixController> automixControllerRef;
        /**
         * Holds the flag from the most recent start call. A second start before the first result
         * arrives overwrites it, and it is reset after each completion.
         */
        boolean shouldNotifyInsertion;

        QueryTrackCountAsyncHandler(ContentResolver resolver, @NonNull AutomixController automixController) {
            super(resolver);
            automixControllerRef = new WeakReference<>(automixController);
        }

        public void startQueryingTrackCount(boolean shouldNotifyInsertion) {
            if (automixControllerRef.get() == null) {
                return;
            }
            this.shouldNotifyInsertion = shouldNotifyInsertion;
            automixControllerRef.get().isQuerying.set(true);
            // Only play_order is fetched, because the row count is all the result is used for.
            startQuery(0, null, CrossMediaStore.AutomixQueue.CONTENT_URI_SIMPLE_QUERY, new String[]{"play_order"}, null, null, "play_order");
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            if (automixControllerRef.get() == null) {
                return;
            }
            AutomixController automixController = automixControllerRef.get();
            // A null cursor is treated as an empty queue.
            if (cursor != null) {
                automixController.setTrackCount(cursor.getCount(), shouldNotifyInsertion);
                cursor.close();
            } else {
                automixController.setTrackCount(0, shouldNotifyInsertion);
            }
            automixController.isQuerying.set(false);
            shouldNotifyInsertion = false;
        }
    }

    /**
     * Snapshot of the browsed library and the playing position within it, read by
     * insertLastLibraryDescriptionToQueueAndReturnPosition.
     */
    public static class LastLibraryDescription {
        LocalQueryMediaInfo localQueryMediaInfo;
        public int playingTrackPosition;
    }

}
