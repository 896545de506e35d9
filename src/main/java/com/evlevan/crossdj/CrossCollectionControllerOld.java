/*
 * Stores per-track BPM and cue, loop and locator positions for one player deck through a
 * ContentResolver, and pushes the stored cue data to the mix player. setCurrentTrackIdAndTable
 * picks the table and selection, clears the cached cue array and blocks listener writes.
 * loadCueLoops then reads the stored string, or the default, sends eleven doubles to the player
 * and re-enables writes. Listener callbacks edit the cached array and write the whole string back,
 * updating the matching row or, for the cloud table only, inserting one.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.common.djmix.MixSession;

public class CrossCollectionControllerOld {

    /**
     * Eleven slash-separated name:value entries, one per idCues constant in ordinal order, all -1;
     * used whenever nothing is read from the table.
     */
    private static final String DEFAULT_CUELOOP_STR = "MainCue:-1/MainLoopId:-1/MainLoopStart:-1/Locator1:-1/Locator2:-1/Locator3:-1/Locator4:-1/Locator5:-1/Locator6:-1/Locator7:-1/Locator8:-1";
    private ContentResolver crossResolver;
    private String currentTrackIdentifier;
    private String currentSelectionStr;
    private Uri currentTableUri;

    /**
     * Cached split form of the stored cue string, indexed by idCues ordinal; null until the first
     * read after a track change.
     */
    private String[] cueLoops;

    int playerIdx;

    /**
     * True from a track change until loadCueLoops runs, so player callbacks fired during loading
     * do not overwrite the stored values.
     */
    boolean dontStoreInDB = false;
    /**
     * Set by loopModeListener while the loop mode is 1; it suppresses loop saves only.
     */
    boolean dontStoreLoop = false;

    public CrossCollectionControllerOld(int playerIdx, ContentResolver crossResolver) {
        this.playerIdx = playerIdx;
        this.crossResolver = crossResolver;
    }

    public void saveBpm(float bpm) {
        // Skipped silently when no supported table or non-empty track id is set.
        if(currentTableUri == null || currentTrackIdentifier == null || currentTrackIdentifier.isEmpty()) return;
        ContentValues contentValues = new ContentValues();
        contentValues.put("bpm", bpm);
        addChangeToDatabase(contentValues);
    }

    /**
     * Ordinal order fixes both the position in the stored string and the index in the array passed
     * to setDbParams.
     */
    public enum idCues {
        MainCue,
        MainLoopId,
        MainLoopStart,
        Locator1,
        Locator2,
        Locator3,
        Locator4,
        Locator5,
        Locator6,
        Locator7,
        Locator8
    }

    public void saveLocators(int idLocator, float newLocTime) {
        if (cueLoops == null) retrieveCueLoopsInternal();
        // Converts the array index to the locator's 1-based name; e.g. idLocator 3 (Locator1's
        // ordinal) gives "Locator1", and idLocator 10 gives "Locator8".
        int idxInCueLoop = idLocator - idCues.Locator1.ordinal() + 1;
        cueLoops[idLocator] = "Locator" + idxInCueLoop + ":" + newLocTime;
        internalSaveCueLoops();
    }

    public void saveLoop(int id, float loopStart) {
        if (cueLoops == null) retrieveCueLoopsInternal();
        // Loop id and start are replaced together; loopListener passes -1 as the id when no loop
        // is active.
        cueLoops[idCues.MainLoopId.ordinal()] = "MainLoopId:" + id;
        cueLoops[idCues.MainLoopStart.ordinal()] = "MainLoopStart:" + loopStart;
        internalSaveCueLoops();
    }

    private void saveMainCue(float mainCue) {
        if (cueLoops == null) retrieveCueLoopsInternal();
        cueLoops[idCues.MainCue.ordinal()] = "MainCue:" + mainCue;
        internalSaveCueLoops();
    }

    public void loadCueLoops() {
        if (cueLoops == null) retrieveCueLoopsInternal();
        // One slot per idCues constant: 0 main cue, 1 loop id, 2 loop start, 3 to 10 the eight
        // locators.
        double[] dbParams = new double[idCues.values().length];
        String[] tmpArr = cueLoops[idCues.MainCue.ordinal()].split(":");
        dbParams[0] = Double.parseDouble(tmpArr[1]);
        tmpArr = cueLoops[idCues.MainLoopId.ordinal()].split(":");
        String[] tmpArr2 = cueLoops[idCues.MainLoopStart.ordinal()].split(":");
        dbParams[1] = Double.parseDouble(tmpArr[1]);
        dbParams[2] = Double.parseDouble(tmpArr2[1]);
        // Holds each entry's text after the first colon; only the locator slots of this array are
        // read below.
        String[] saveArr = new String[cueLoops.length];
        for (int i = 0; i < cueLoops.length; i++) {
            String str = cueLoops[i];
            tmpArr = str.split(":");
            saveArr[i] = tmpArr[1];
        }
        for (int i = idCues.Locator1.ordinal(); i <= idCues.Locator8.ordinal(); i++) {
            dbParams[i] = Double.parseDouble(saveArr[i]);
        }

        MixSession.getDjMixInstance().player().setDbParams(playerIdx,dbParams);

        // Re-enables listener writes now that the player holds this track's stored values.
        dontStoreInDB = false;
    }

    private void internalSaveCueLoops() {
        // The cached array keeps the edit even when this returns without writing.
        if(currentTableUri == null || currentTrackIdentifier == null || currentTrackIdentifier.isEmpty()) return;
        // Rejoins the entries with '/', rebuilding the format that retrieveCueLoopsInternal
        // splits.
        String saveCue = cueLoops[0];
        for (int i = 1; i < cueLoops.length; i++) {
            saveCue += "/" + cueLoops[i];
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("cue_loops", saveCue);
        addChangeToDatabase(contentValues);
    }

    protected void addChangeToDatabase(ContentValues values) {
        int updatedRowCount = crossResolver.update(currentTableUri, values, currentSelectionStr, new String[]{currentTrackIdentifier});
        // Only the cloud table gets a new row when none matched; a missing row in the local
        // collection table stays absent.
        if(updatedRowCount <= 0 && CrossMediaStore.CollectionCloud.CONTENT_URI.equals(currentTableUri)) {
            //check if track was not here previously and insert it in DB
            values.put("track_code_id",currentTrackIdentifier);
            crossResolver.insert(currentTableUri,values);
        }
    }

    private void retrieveCueLoopsInternal() {
        String currentCueStr = null;
        if(currentTableUri != null && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {
            Cursor cursor = crossResolver.query(currentTableUri,new String[]{"cue_loops"},currentSelectionStr,new String[]{currentTrackIdentifier},null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    currentCueStr = cursor.getString(cursor.getColumnIndexOrThrow("cue_loops"));
                }
                cursor.close();
            }
        }
        // No table, no track, no cursor or no row all fall back to the all -1 default.
        if(currentCueStr == null) currentCueStr = DEFAULT_CUELOOP_STR;
        cueLoops = currentCueStr.split("/");
        // Shorter stored strings are padded with -1 entries up to the enum size, e.g. a nine-entry
        // string gains entries for indexes 9 and 10; longer ones throw.
        if (cueLoops.length != idCues.values().length) {
            if (cueLoops.length < idCues.values().length) {
                for (int i = cueLoops.length; i < idCues.values().length; i++) {
                    currentCueStr += "/Label" + i + ":" + "-1";
                }
                cueLoops = currentCueStr.split("/");
            } else {
                throw new UnsupportedOperationException("Cannot parse cueLoops with a number of cues within DB > idCues enum");
            }
        }
    }

    public void setCurrentTrackIdAndTable(String trackIdentifier, Uri trackTable) {
        currentTrackIdentifier = trackIdentifier;
        currentTableUri= trackTable;
        // Local collection rows are matched by track_id, cloud rows by track_code_id.
        if(CrossMediaStore.Collection.CONTENT_URI.equals(trackTable)) {
            currentSelectionStr = "track_id = ?";
        } else if(CrossMediaStore.CollectionCloud.CONTENT_URI.equals(trackTable)) {
            currentSelectionStr = "track_code_id = ?";
        } else {
            //table not supported > reset current table uri and current track id
            currentTrackIdentifier = null;
            currentTableUri = null;
            currentSelectionStr = null;
        }
        //reset cueloops as it's no more for the same track
        cueLoops = null;
        // Blocks listener writes until loadCueLoops has pushed this track's values to the player.
        dontStoreInDB = true;
    }

    /**
     * listener locators
     */
    public void locatorStateListener(float[] cuePosPosAsync, int size) {
        if (size < 2) return;

        if (!dontStoreInDB) {
            // Element 0 is the locator number counted from Locator1 and element 1 its time; e.g.
            // {2, 12.5} saves Locator3 at 12.5.
            saveLocators(idCues.Locator1.ordinal() + (int) cuePosPosAsync[0], cuePosPosAsync[1]);
        }
    }

    public void loopListener(float[] loopListenerAsyncList, int size) {
        if (size < 4) return;
        int loopPos = -1;
        if (!dontStoreInDB && !dontStoreLoop) {
            // Element 3 above zero marks an active loop whose id is element 2; otherwise -1 is
            // saved, with the start taken from element 0.
            if(loopListenerAsyncList[3] > 0) loopPos = (int) loopListenerAsyncList[2];
            saveLoop(loopPos, loopListenerAsyncList[0]);
        }
    }


    public void cuePosListener(float cuePosAsync) {
        if(!dontStoreInDB) saveMainCue(cuePosAsync);
    }


    public void loopModeListener(int loopModeAsync) {
        // Mode 1 stops loop saves until another mode arrives; cue and locator saves go on.
        dontStoreLoop = loopModeAsync == 1;
    }


}
