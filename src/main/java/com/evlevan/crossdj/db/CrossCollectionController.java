/*
 * Keeps per-track DJ metadata for one player deck: BPM, musical key and a cue/loop/locator record.
 * The data goes to either the local collection table or the cloud collection table, chosen by the
 * current track's source type. Cue data lives in one slash-separated "Name:value" string, which is
 * parsed into mCueLoops, edited one entry at a time and flattened back on every save. When that
 * array is not yet loaded, a save first queries it asynchronously and applies the edit in the
 * query callback. All writes are asynchronous updates through addChangeToDatabase, and a
 * cloud-track update that matches no row falls back to an insert.
 */
package com.evlevan.crossdj.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.utils.KeyUtils;

public final class CrossCollectionController extends MvCollectionController {

    /**
     * Fallback cue record with 11 entries, each at -1, used when a track has no stored cue_loops
     * value.
     */
    private static final String DEFAULT_CUELOOP_STR = "MainCue:-1/MainLoopId:-1/MainLoopStart:-1/Locator1:-1/Locator2:-1/Locator3:-1/Locator4:-1/Locator5:-1/Locator6:-1/Locator7:-1/Locator8:-1";
    /**
     * Cached parsed cue record for the current track, one "Name:value" entry per idCues constant
     * in ordinal order; null means it is not loaded yet.
     */
    private String[] mCueLoops;

    /**
     * Runs every database update, insert and cue query off the calling thread; the token constants
     * below tell the callbacks which operation finished.
     */
    private final AsyncQueryHandler mDatabaseAsyncWorker;
    private static final int UPDATE_DATABASE = 0;
    private static final int INSERT_REMOTE_TRACK = 1;
    private static final int RETRIEVE_CUE_LOOPS = 2;

    protected CrossCollectionController(int playerIdx, ContentResolver contentResolver) {
        super(playerIdx, contentResolver);

        mDatabaseAsyncWorker = new AsyncQueryHandler(contentResolver) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                // The cookie carries the original values and track, so a cloud update that matched
                // nothing can be retried as an insert that also fills the track_code_id key
                // column.
                if (token == UPDATE_DATABASE) {
                    UpdateDatabaseContainer container =
                            (UpdateDatabaseContainer) cookie;
                    // A remote track with no row yet in the cloud collection gets inserted instead
                    if (result <= 0 && container.mediaInfo.sourceType > 1) {
                        container.values.put("track_code_id", String.valueOf(container.mediaInfo.mvUniqueId));
                        mDatabaseAsyncWorker.startInsert(INSERT_REMOTE_TRACK, null, CrossMediaStore.CollectionCloud.CONTENT_URI,
                                container.values);
                    }
                }
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // The array is rebuilt first, falling back to defaults when no row or an empty
                // value comes back, and only then is the deferred edit from the cookie applied, so
                // the edit goes onto the freshly loaded record.
                if (token == RETRIEVE_CUE_LOOPS) {
                    String tmpStr = null;

                    if (cursor != null) {
                        if (cursor.moveToFirst())
                            tmpStr = cursor.getString(0);
                        cursor.close();
                    }
                    computeCueLoopStringToArray(tmpStr);

                    CueLoopContainer container = (CueLoopContainer) cookie;
                    switch (container.currentOperation) {
                        case CueLoopContainer.LOCATOR_OPERATION:
                            saveLocatorsInternal(container.locatorId, container.locatorValue);
                            break;
                        case CueLoopContainer.LOOP_OPERATION:
                            saveLoopInternal(container.autoLoopId, container.autoLoopValue);
                            break;
                        case CueLoopContainer.MAIN_CUE_OPERATION:
                            saveMainCueInternal(container.mainCuePos);
                            break;
                        case CueLoopContainer.LOAD_CUE_TO_ENGINE_OPERATION:
                            loadCueLoopsToDjMixEngineInternal();
                            break;
                    }
                }
            }
        };
    }


    @Override
    public void saveBpm(float bpm) {
        // Without a current track there is no row to address, so the value is dropped.
        MediaInfo currentTrackMediaInfo = getCurrentMediaInfo();
        if (currentTrackMediaInfo == null) return;
        ContentValues values = new ContentValues();
        values.put("bpm", bpm);
        addChangeToDatabase(values);
    }

    /**
     * For example, if idCues had 13 constants and the stored string held 11 entries,
     * "/Label11:-1/Label12:-1" would be appended and the string split again, giving 13 entries; a
     * string with more entries than constants throws instead.
     */
    private void computeCueLoopStringToArray(String cueLoopString) {
        if (TextUtils.isEmpty(cueLoopString))
            cueLoopString = DEFAULT_CUELOOP_STR;
        mCueLoops = cueLoopString.split("/");
        if (mCueLoops.length != idCues.values().length) {
            if (mCueLoops.length >= idCues.values().length)
                throw new UnsupportedOperationException("Cannot parse cueLoops with a number of cues within DB > idCues enum");
            // Pad the stored string with default entries for the missing cues
            for (int i = mCueLoops.length; i < idCues.values().length; i++) {
                cueLoopString += "/Label" + i + ":-1";
            }
            mCueLoops = cueLoopString.split("/");
        }
    }

    /**
     * The asynchronous path hands parsing and the container's edit to onQueryComplete, while the
     * synchronous path parses at once so the caller can read mCueLoops straight away; with no
     * current track the defaults are loaded and no edit is applied.
     */
    private void retrieveCueLoopsInternal(CueLoopContainer container, boolean asynchronously) {
        MediaInfo mediaInfo = getCurrentMediaInfo();

        if (mediaInfo != null) {

            if (asynchronously)
                mDatabaseAsyncWorker.startQuery(RETRIEVE_CUE_LOOPS, container,
                        getUriFromSourceType(mediaInfo.sourceType),
                        new String[]{"cue_loops"},
                        retrieveSelectionStr(),
                        new String[]{String.valueOf(mediaInfo.mvUniqueId)}, null);
            else {
                final Cursor cursor = mContentResolver.query(getUriFromSourceType(mediaInfo.sourceType),
                        new String[]{"cue_loops"},
                        retrieveSelectionStr(),
                        new String[]{String.valueOf(mediaInfo.mvUniqueId)}, null);
                String tmpStr = null;
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        tmpStr = cursor.getString(0);
                    cursor.close();
                }
                computeCueLoopStringToArray(tmpStr);
            }
        } else {
            computeCueLoopStringToArray(null);
        }


    }

    @Override
    public void saveLoop(int loopIdCue, float loopValue) {
        // Same lazy-load pattern as saveLocators and saveMainCue: with no cached record, the
        // arguments are parked in a container and applied after the asynchronous read.
        if (mCueLoops == null) {
            CueLoopContainer container = new CueLoopContainer();
            container.autoLoopId = loopIdCue;
            container.autoLoopValue = loopValue;
            container.currentOperation = CueLoopContainer.LOOP_OPERATION;

            retrieveCueLoopsInternal(container, true);
        } else {
            saveLoopInternal(loopIdCue, loopValue);
        }
    }

    @Override
    public void saveLocators(int locatorIdCue, float value) {
        if (mCueLoops == null) {
            CueLoopContainer container = new CueLoopContainer();
            container.locatorId = locatorIdCue;
            container.locatorValue = value;
            container.currentOperation = CueLoopContainer.LOCATOR_OPERATION;

            retrieveCueLoopsInternal(container, true);
        } else {
            saveLocatorsInternal(locatorIdCue, value);
        }
    }

    @Override
    public synchronized void setCurrentMediaInfo(MediaInfo currentMediaInfo) {
        super.setCurrentMediaInfo(currentMediaInfo);
        // Clearing the cache makes the next cue access read the new track's record instead of
        // editing the previous track's one.
        mCueLoops = null;
    }

    @Override
    public void saveMainCue(float mainCuePos) {
        if (mCueLoops == null) {
            CueLoopContainer container = new CueLoopContainer();
            container.mainCuePos = mainCuePos;
            container.currentOperation = CueLoopContainer.MAIN_CUE_OPERATION;

            retrieveCueLoopsInternal(container, true);
        } else {
            saveMainCueInternal(mainCuePos);
        }
    }


    @Override
    public void saveTransitionAreas(double[] areaEnter) {

    }

    private void saveLocatorsInternal(int locatorIdCue, float locatorValue) {
        // locatorIdCue serves both as an idCues ordinal and as the array index, and the label
        // number counts from Locator1, so passing Locator3's ordinal writes "Locator3:<value>".
        final idCues locatorId = idCues.values()[locatorIdCue];
        mCueLoops[locatorIdCue] = "Locator" + (locatorId.ordinal() - idCues.Locator1.ordinal() + 1) + ":" +
                locatorValue;
        saveCueLoopsInternal();
    }

    private void saveLoopInternal(int loopIdCue, float loopValue) {
        // Only one main loop is kept: the id and start position replace the previous ones, and the
        // float start uses Java's default text form, so 12.5f becomes "12.5".
        mCueLoops[idCues.MainLoopId.ordinal()] = "MainLoopId:" + (loopIdCue);
        mCueLoops[idCues.MainLoopStart.ordinal()] = "MainLoopStart:" + (loopValue);

        saveCueLoopsInternal();
    }

    private void saveMainCueInternal(double value) {

        mCueLoops[idCues.MainCue.ordinal()] = "MainCue:" + value;
        saveCueLoopsInternal();
    }

    /**
     * Joins the entries with "/" in index order, the inverse of the split in
     * computeCueLoopStringToArray, and queues the whole string as one column update; without a
     * current track nothing is written.
     */
    private void saveCueLoopsInternal() {
        MediaInfo currentTrackMediaInfo = getCurrentMediaInfo();
        if (currentTrackMediaInfo == null)
            return;

        final StringBuilder cueLoopFlatBuilder = new StringBuilder(mCueLoops[0]);
        for (int i = 1; i < mCueLoops.length; i++) {
            cueLoopFlatBuilder.append("/");
            cueLoopFlatBuilder.append(mCueLoops[i]);
        }
        String cueLoopFlatStr = cueLoopFlatBuilder.toString();

        ContentValues values = new ContentValues();
        values.put("cue_loops", cueLoopFlatStr);
        addChangeToDatabase(values);

    }

    @Override
    public void loadCueLoopsToDjMixEngine() {
        // Reads synchronously here rather than through the async handler, so mCueLoops is filled
        // before the internal method dereferences it.
        if (mCueLoops == null)
            retrieveCueLoopsInternal(null, false);

        loadCueLoopsToDjMixEngineInternal();
    }

    private void loadCueLoopsToDjMixEngineInternal() {
        // One double per idCues constant: slot 0 takes the main cue, slots 1 and 2 the loop id and
        // start, and each locator slot its own ordinal, while any other slot stays 0.0. Every
        // value is the text after the colon, so a default entry yields -1.0.
        final double[] cues = new double[idCues.values().length];

        final double cueMain = Double.parseDouble(mCueLoops[idCues.MainCue.ordinal()].split(":")[1]);
        cues[0] = cueMain;

        final String[] loops = new String[]{
                mCueLoops[idCues.MainLoopId.ordinal()].split(":")[1],
                mCueLoops[idCues.MainLoopStart.ordinal()].split(":")[1]};
        cues[1] = Double.parseDouble(loops[0]);
        cues[2] = Double.parseDouble(loops[1]);

        final String[] labels = new String[mCueLoops.length];
        for (int i = 0; i < mCueLoops.length; i++) {
            labels[i] = mCueLoops[i].split(":")[1];
        }


        for (int labelId = idCues.Locator1.ordinal(); labelId <= idCues.Locator8.ordinal(); labelId++) {
            cues[labelId] = Double.parseDouble(labels[labelId]);
        }

        // The filled array is handed to the mix engine for this controller's player index.
        MixSession.getDjMixInstance().player().setDbParams(mPlayerIdx, cues);
    }

    @Override
    protected boolean shouldRegisterToNativeEvents() {
        return true;
    }

    /**
     * Reports no interest in transition areas, consistent with saveTransitionAreas storing
     * nothing.
     */
    @Override
    public boolean wantTransitionAreas() {
        return false;
    }

    /**
     * Cloud tracks (source type above 1) are matched on track_code_id and local ones on track_id;
     * the current track must be non-null here.
     */
    protected String retrieveSelectionStr() {
        int sourceType = getCurrentMediaInfo().sourceType;
        if (sourceType > 1)
            return "track_code_id = ?";
        else
            return "track_id = ?";
    }

    /**
     * The container goes along as the cookie so onUpdateComplete can see the track and values; the
     * row is chosen by mvUniqueId in the key column from retrieveSelectionStr.
     */
    private void addChangeToDatabase(ContentValues values) {
        String selection = retrieveSelectionStr();
        final MediaInfo mediaInfo = getCurrentMediaInfo();
        UpdateDatabaseContainer container = new UpdateDatabaseContainer();
        container.mediaInfo = mediaInfo;
        container.values = values;
        mDatabaseAsyncWorker.startUpdate(UPDATE_DATABASE, container,
                getUriFromSourceType(mediaInfo.sourceType),
                values, selection,
                new String[]{mediaInfo.mvUniqueId});
    }

    /**
     * Source types 0 and 1 map to the local collection and 2 and 3 to the cloud collection; any
     * other value throws, which also aborts the calling save or query.
     */
    private Uri getUriFromSourceType(int sourceType) {
        switch (sourceType) {
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
            case 0:
            case 1:
                return CrossMediaStore.Collection.CONTENT_URI;
            case 2:
            case 3:
                return CrossMediaStore.CollectionCloud.CONTENT_URI;
        }
    }

    /**
     * Source type 1 has no key column, so saveKey returns without writing anything for such
     * tracks.
     */
    private String getKeyColumnFromSourceType(int sourceType) {
        switch (sourceType) {
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
            case 0:
                return "harmonic_key";
            case 1:
                return null;
            case 2:
            case 3:
                return "key";
        }

    }

    @Override
    public void saveKey(String keyValue) {
        final MediaInfo mediaInfo = getCurrentMediaInfo();
        if (mediaInfo == null)
            return;
        ContentValues values = new ContentValues();
        // The key is stored as its position in KeyUtils.CamelotKeys; a value not found there gives
        // -1, and nothing is saved.
        final int keyId = KeyUtils.CamelotKeys.indexOf(keyValue);
        final String keyColumnStr = getKeyColumnFromSourceType(mediaInfo.sourceType);
        if (TextUtils.isEmpty(keyColumnStr))
            return;

        if (keyId >= 0)
            values.put(keyColumnStr, keyId);
        else return;

        addChangeToDatabase(values);
    }


    /**
     * Cookie for UPDATE_DATABASE callbacks.
     */
    private static final class UpdateDatabaseContainer {
        public MediaInfo mediaInfo;
        public ContentValues values;
    }

    /**
     * Cookie for RETRIEVE_CUE_LOOPS; currentOperation selects which fields onQueryComplete
     * applies, and its default of -1 matches no case, so such a query only refreshes the cache.
     */
    private static final class CueLoopContainer {
        public static final int LOAD_CUE_TO_ENGINE_OPERATION = 4;
        public static final int LOCATOR_OPERATION = 0;
        public static final int LOOP_OPERATION = 1;
        public static final int MAIN_CUE_OPERATION = 3;
        public int currentOperation = -1;
        public int locatorId;
        public float locatorValue;
        public int autoLoopId;
        public float autoLoopValue;
        public float mainCuePos;
    }


    /**
     * Builds a controller bound to the given player index and resolver.
     */
    public static class CrossCollectionControllerFactory implements MvCollectionControllerFactory {
        @Override
        public MvCollectionController create(int playerIdx, ContentResolver contentResolver) {
            return new CrossCollectionController(playerIdx, contentResolver);
        }
    }
}
