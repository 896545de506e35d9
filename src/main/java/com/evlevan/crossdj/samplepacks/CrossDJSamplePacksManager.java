/*
 * Tracks sample-pack downloads that were handed to the system DownloadManager, mapping each
 * download id to its product SKU, and installs every finished archive as a sample bank. On
 * construction it fetches a JSON catalogue and, on a background HandlerThread, matches
 * still-pending system downloads back to their SKUs. A broadcast receiver is registered when the
 * id map goes from empty to non-empty and unregistered when it empties again. For each completed
 * download it checks the status and extracts the archive, either straight into the bank root or
 * into a private import folder that parseBSPack rebuilds into four sub-banks. It then records the
 * pack in the content provider and reports to the DownloadListener. getInstance returns null until
 * createInstance has run, and the id map is guarded by the instance lock.
 */
package com.evlevan.crossdj.samplepacks;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.mopub.volley.Request;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.Response;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.JsonObjectRequest;
import com.mopub.volley.toolbox.Volley;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrossDJSamplePacksManager {

    /**
     * parseBSPack skips every grid whose grid_type differs from GRID_DRUM_TYPE.
     */
    private static final int GRID_LOOP_TYPE = 0;
    private static final int GRID_DRUM_TYPE = 1;

    private static final int NUM_PLAYERS_BY_ROW = 8;

    private static final int[] BEATSNAP_DRUM1_PLAYER_ARRAY = {24, 25, 26, 27, 16, 17};
    private static final int[] BEATSNAP_DRUM2_PLAYER_ARRAY = {28, 29, 30, 31, 22, 23};
    private static final int[] BEATSNAP_LEAD_PLAYER_ARRAY = {4, 5, 6, 7, 20, 21};
    private static final int[] BEATSNAP_LEAD2_PLAYER_ARRAY = {0, 1, 2, 3, 14, 15};

    /**
     * Each converted pack gets one sub-bank per entry, created as a subdirectory
     * packName/lineName.
     */
    private static final PacksLineDesc[] packLines = {
            new PacksLineDesc("Drum1", BEATSNAP_DRUM1_PLAYER_ARRAY),
            new PacksLineDesc("Drum2", BEATSNAP_DRUM2_PLAYER_ARRAY),
            new PacksLineDesc("Lead1", BEATSNAP_LEAD_PLAYER_ARRAY),
            new PacksLineDesc("Lead2", BEATSNAP_LEAD2_PLAYER_ARRAY)
    };

    /**
     * Default catalogue address; retrieveDownloadsIfAny reads the system property
     * crossdj.packs.url first and falls back to this.
     */
    public static final String URL_JSON_PACKS = "http://resources.example/crossDJ/inapps/inapps2.json";

    private static CrossDJSamplePacksManager sInstance;

    /**
     * Download id to SKU. It is read and written under the instance lock, and its emptiness
     * decides whether downloadReceiver is registered.
     */
    private LongSparseArray<String> packDownloadArray = new LongSparseArray<>();
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra yields -1, for which the lookup gives a null SKU and the remove
            // changes nothing.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String pack = getSkuFromDownloadId(downloadId);
            // The entry is dropped before processing, so the receiver is unregistered once the
            // last tracked download finishes; this broadcast is still handled in full.
            removeDownload(downloadId);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            // success stays true when the cursor is null or has no row, leaving
            // getUriForDownloadedFile to decide the outcome.
            boolean success = true;
            String fileName = null;
            String uriPath = null;

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = manager.query(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    uriPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Only STATUS_FAILED is treated as failure here; reasons outside the listed
                    // ones still report failure, just without a toast.
                    if (status == DownloadManager.STATUS_FAILED) {
                        success = false;
                        switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))) {
                            case DownloadManager.ERROR_UNKNOWN:
                            case DownloadManager.ERROR_FILE_ERROR:
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            case DownloadManager.ERROR_CANNOT_RESUME:
                                Toast.makeText(context, context.getString(R.string.error_download_try_again, fileName), Toast.LENGTH_LONG).show();
                                break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                Toast.makeText(context, context.getString(R.string.error_download_no_space), Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                }
                cursor.close();
                if (!success) {
                    if (downloadListener != null) {
                        downloadListener.onDownloadDone(downloadId, pack, false);
                    }
                    return;
                }
            }

            // A null URI means the system has no completed file for this id, so failure is
            // reported without a toast.
            Uri uri = manager.getUriForDownloadedFile(downloadId);
            if (uri == null) {
                if (downloadListener != null) {
                    downloadListener.onDownloadDone(downloadId, pack, false);
                }
                return;
            }

            // The local file path comes only from the cursor row, so it is null when the query
            // returned no row.
            if (uriPath == null) {
                Toast.makeText(context, context.getString(R.string.error_install_pack, fileName), Toast.LENGTH_LONG).show();
                if (downloadListener != null) {
                    downloadListener.onDownloadDone(downloadId, pack, false);
                }
                return;
            }

            File zipFile = new File(Uri.parse(uriPath).getPath());
            // .cdjz archives are extracted straight into the bank root as a finished bank; any
            // other archive goes into the private import folder and is converted by parseBSPack.
            boolean isZipBS = zipFile.getName().endsWith(".cdjz");

            DjMixSamplesManager samplesManager = MixSession.getInstance().samplesManager(0);
            try {
                String bankDirname;
                if (isZipBS) {
                    // With a null bankName, unzip names the folder after the archive minus its
                    // extension, so pack.cdjz becomes bank directory pack.
                    bankDirname = unzip(samplesManager.getSampleBankDir(null), zipFile, null).getName();
                } else {
                    bankDirname = parseBSPack(unzip(new File(getPrivateImportDir(context)), zipFile, null));
                }

                // parseBSPack returns null when the pack has no name or its name would resolve
                // outside the bank root; this path returns without calling the listener.
                if (TextUtils.isEmpty(bankDirname)) {
                    Toast.makeText(context, context.getString(R.string.error_install_pack, fileName), Toast.LENGTH_LONG).show();
                    return;
                }

                // DB
                ContentValues values = new ContentValues();
                // Stores the SKU with the bank folder's name, which is what getSampleBankDir
                // resolves for bankDirname.
                values.put("product_id", pack);
                values.put("local_path", samplesManager.getSampleBankDir(bankDirname).getName());
                applicationContextRef.get().getContentResolver().insert(CrossMediaStore.SamplePacks.CONTENT_URI, values);

                // Rescans banks so the new one becomes visible to the samples manager.
                samplesManager.refreshBankList();

            } catch (ZipException | IOException | JSONException e) {
                e.printStackTrace();
                if (downloadListener != null) {
                    downloadListener.onDownloadDone(downloadId, pack, false);
                }
                return;
            }

            if (downloadListener != null) {
                downloadListener.onDownloadDone(downloadId, pack, true);
            }
        }
    };

    /**
     * Holds the application context weakly; putNewDownload, removeDownload and parseBSPack return
     * early once it has been cleared.
     */
    @NonNull
    private final WeakReference<Context> applicationContextRef;

    /**
     * The worker thread is started before retrieveDownloadsIfAny because the catalogue response
     * posts its parsing to asyncWorkerHandler.
     */
    protected CrossDJSamplePacksManager(Context context) {
        applicationContextRef = new WeakReference<>(context);
        asyncImportThread = new HandlerThread("SamplePacksManager Thread");
        asyncImportThread.start();
        asyncWorkerHandler = new Handler(asyncImportThread.getLooper());
        retrieveDownloadsIfAny(context);
    }

    public static CrossDJSamplePacksManager getInstance() {
        return sInstance;
    }

    /**
     * Passes the application context, so the singleton does not keep an activity alive.
     */
    public static void createInstance(Context context) {
        sInstance = new CrossDJSamplePacksManager(context.getApplicationContext());
    }

    public synchronized String getSkuFromDownloadId(long downloadID) {
        return packDownloadArray.get(downloadID);
    }

    /**
     * Scans a snapshot so the lock is not held during the loop; the first matching entry wins, and
     * -1 means the SKU has no tracked download.
     */
    public long getDownloadIDFromSku(String sku) {
        LongSparseArray<String> copyPackDownloadsArray = getCopyPackDownloadsArray();
        int size = copyPackDownloadsArray.size();

        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(sku, copyPackDownloadsArray.valueAt(i))) {
                return copyPackDownloadsArray.keyAt(i);
            }
        }

        return -1L;
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while other threads add or
     * remove ids.
     */
    public synchronized LongSparseArray<String> getCopyPackDownloadsArray() {
        return packDownloadArray.clone();
    }

    /**
     * The receiver is registered only on the empty to non-empty transition; reusing an id replaces
     * its SKU without registering again.
     */
    public synchronized void putNewDownload(long downloadID, String sku) {
        if (applicationContextRef.get() == null) return;

        if (packDownloadArray.size() == 0) {
            applicationContextRef.get().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        packDownloadArray.put(downloadID, sku);
    }

    /**
     * Unregisters the receiver when this removal leaves the map empty.
     */
    public synchronized void removeDownload(long downloadID) {
        if (applicationContextRef.get() == null) return;

        packDownloadArray.remove(downloadID);
        if (packDownloadArray.size() == 0) {
            applicationContextRef.get().unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Recovers tracking after the app restarts: downloads still queued in the system are matched
     * to SKUs through their source URL.
     */
    private void retrieveDownloadsIfAny(Context context) {
        RequestQueue queue = Volley.newRequestQueue(context);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, System.getProperty("crossdj.packs.url", URL_JSON_PACKS), null,
                new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject inAppJSON) {
                                // Volley delivers the response on the main thread, so JSON parsing
                                // and the DownloadManager query are moved to the worker thread.
                                final Runnable parseTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONArray inAppArray = inAppJSON.getJSONArray("inapp");
                                            int nbPacks = inAppArray.length();

                                            // Maps each pack's resource URL to its SKU; packs
                                            // lacking either inapplink or resourcelink are
                                            // skipped.
                                            final Map<String, String> productsMap = new HashMap<>();

                                            // build the products HashMap
                                            for (int i = 0; i < nbPacks; i++) {
                                                JSONObject pack = inAppArray.getJSONObject(i);
                                                if (pack.has("inapplink")) {
                                                    String sku = pack.getString("inapplink");
                                                    if (pack.has("resourcelink")) {
                                                        productsMap.put(pack.getString("resourcelink"), sku);
                                                    }
                                                }
                                            }
                                            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                            // An empty query lists every download the system holds
                                            // for this app, not only sample packs.
                                            Cursor c = dm.query(new DownloadManager.Query());
                                            if (c == null) {
                                                return;
                                            }

                                            final LongSparseArray<String> downloads = new LongSparseArray<>();
                                            while (c.moveToNext()) {
                                                String uriS = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                                                long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                                // The status constants order pending, running and
                                                // paused below successful, so this keeps only
                                                // downloads that have not finished and have not
                                                // failed.
                                                if (productsMap.containsKey(uriS) && status < DownloadManager.STATUS_SUCCESSFUL) {
                                                    downloads.put(id, productsMap.get(uriS));
                                                }
                                            }

                                            c.close();

                                            // The merge runs on the main thread under the instance
                                            // lock, the same lock the synchronized accessors use.
                                            Handler uiHandler = new Handler(Looper.getMainLooper());
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    synchronized (CrossDJSamplePacksManager.this) {
                                                        boolean wasEmpty = packDownloadArray.size() == 0;
                                                        for (int i = 0; i < downloads.size(); i++) {
                                                            packDownloadArray.put(downloads.keyAt(i), downloads.valueAt(i));
                                                        }
                                                        // Registers only when the map was empty and now has
                                                        // entries, mirroring putNewDownload so the receiver
                                                        // is never registered twice.
                                                        if (wasEmpty && packDownloadArray.size() > 0) {
                                                            context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                                                        }
                                                    }
                                                }
                                            });

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                asyncWorkerHandler.post(parseTask);
                            }
                        },
                new Response.ErrorListener() {
                    // Without the catalogue no pending download can be matched, so their
                    // completions arrive with a null SKU.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // we do nothing, then we can't retrieve the downloads id
                    }
                });
        queue.add(jsonRequest);
    }

    /**
     * Pairs a sub-bank name with the pad position indexes whose samples it receives.
     */
    private static class PacksLineDesc {
        String lineName;
        int[] playersLinked;

        PacksLineDesc(String lineName, int[] linkedPlayerArray) {
            this.lineName = lineName;
            this.playersLinked = linkedPlayerArray;
        }
    }

    private DownloadListener downloadListener;
    private ImportListener importListener;

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public interface DownloadListener {
        void onDownloadDone(long downloadID, String sku, boolean isSuccess);
    }

    public interface ImportListener {
        void onTaskProgressInfo(Object obj);

        void onTaskFinished(boolean isSuccess);
    }

    /**
     * Returns the hidden .crdob folder under the app data directory: null when there is no data
     * directory, and an empty string when the folder can neither be found nor created.
     */
    public String getPrivateImportDir(Context application) {
        File samplesRootDir = FileUtils.getApplicationDataDir(application);
        if (samplesRootDir == null) {
            return null;
        }

        File bankSampleDir = new File(samplesRootDir, ".crdob");
        if (bankSampleDir.exists() || bankSampleDir.mkdirs()) {
            return bankSampleDir.getAbsolutePath();
        } else {
            return "";
        }
    }


    /**
     * Extracts into destDirPath/bankName and returns that folder. An empty bankName is taken from
     * the file name, with the text from the last dot removed only when the dot is not the first
     * character, so pack.zip gives pack and .pack keeps its full name.
     */
    private File unzip(File destDirPath, File fileToUnzip, String bankName) throws ZipException, IOException {
        int pointPosition = fileToUnzip.getName().lastIndexOf('.');
        if (TextUtils.isEmpty(bankName)) {
            if (pointPosition > 0) {
                bankName = fileToUnzip.getName().substring(0, pointPosition);
            } else {
                bankName = fileToUnzip.getName();
            }
        }

        File extractedFolder = new File(destDirPath, bankName);
        boolean success = true;
        if (!extractedFolder.exists()) {
            success = extractedFolder.mkdirs();
        }
        // Throwing an IOException subtype lets the receiver's existing catch report the failure.
        if (success == false) {
            throw new FileNotFoundException("Failed to ensure directory: " + extractedFolder.getAbsolutePath());
        }

        ZipFile zipFile = new ZipFile(fileToUnzip);
        zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
        // Entry names are decoded as UTF-8 and extractAll writes into the existing folder,
        // replacing files of the same name.
        zipFile.setFileNameCharset("UTF-8");
        zipFile.extractAll(extractedFolder.getPath());

        return extractedFolder;
    }

    /**
     * Accepts regular files ending in .zip or .rmxl, matched on the full path.
     */
    private static class ZipFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return !pathname.isDirectory() && (pathname.getPath().endsWith(".zip") || pathname.getPath().endsWith(".rmxl"));
        }
    }

    /**
     * Does nothing for a null callback; otherwise it delivers the result on the main looper,
     * whatever thread calls it.
     */
    private void postTaskFinishedOnMainThread(final ImportListener taskCallback, final boolean result) {
        if (taskCallback == null) return;
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                taskCallback.onTaskFinished(result);
            }
        });
    }

    private void postTaskProgressOnMainThread(final ImportListener taskCallback, final Object progressInfo) {
        if (taskCallback == null) return;
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                taskCallback.onTaskProgressInfo(progressInfo);
            }
        });
    }

    /**
     * Created and started in the constructor; both the catalogue parsing and the pending-download
     * query run on this thread.
     */
    private HandlerThread asyncImportThread;
    private Handler asyncWorkerHandler;

    /**
     * Reads every top-level .json file in folder. Files with a name key give the pack name and
     * product id, files with grids give the drum pad layout, and a later file of either kind
     * overrides an earlier one. It then rebuilds the pack as sub-banks and returns the pack name,
     * or null.
     */
    private String parseBSPack(File folder) throws IOException, JSONException {
        if (applicationContextRef.get() == null) return null;
        DjMixSamplesManager samplesManager = MixSession.getInstance().samplesManager(0);

        final File[] jsonFiles = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory() && file.getName().endsWith(".json");
            }
        });
        File samplesDir = new File(folder, "samples");

        SparseArray<String> padSampleAssociations = new SparseArray<>();

        String packName = null, productId = null;

        for (File jsonFile : jsonFiles) {
            JSONObject jsonObject = FileUtils.readJSONFile(jsonFile);
            if (jsonObject.has("name")) {
                // infos
                packName = jsonObject.getString("name");
                // Without a productId key, the pack name doubles as the product id.
                productId = jsonObject.optString("productId", packName);
            } else if (jsonObject.has("grids")) {
                // get samples array
                JSONArray grids = jsonObject.getJSONArray("grids");
                int nbGrids = grids.length();
                for (int i = 0; i < nbGrids; i++) {
                    JSONObject grid = grids.getJSONObject(i);
                    if (grid.getInt("grid_type") != GRID_DRUM_TYPE) continue;

                    JSONArray pads = grid.getJSONArray("pads");
                    int nbPads = pads.length();
                    for (int j = 0; j < nbPads; j++) {
                        JSONObject pad = pads.getJSONObject(j);
                        String sampleName = pad.getString("sampleName");
                        File padSampleFile = new File(samplesDir, sampleName);
                        // A pad is kept only if its sample resolves inside the samples folder and
                        // exists, so names containing .. cannot reach files elsewhere.
                        if (isInsideDir(samplesDir, padSampleFile) && padSampleFile.exists()) {
                            // we associate each sample to its position in the bank
                            int col = pad.getInt("col");
                            int line = pad.getInt("line");
                            padSampleAssociations.put(line * NUM_PLAYERS_BY_ROW + col, sampleName);
                        }
                    }
                }
            }
        }

        if (TextUtils.isEmpty(packName)) {
            return null;
        }

        // The pack name becomes a directory, so names resolving outside the bank root are
        // rejected.
        if (!isInsideDir(samplesManager.getSampleBankDir(null), samplesManager.getSampleBankDir(packName))) {
            return null;
        }

        // An installed bank with the same name is deleted first, so reinstalling replaces it.
        if (samplesManager.doesBankDirectoryExist(packName)) {
            samplesManager.deleteBank(packName, false);
        }

        for (PacksLineDesc packLine : packLines) {
            samplesManager.createSubBankDirectory(packName, packLine.lineName);
            String adaptedBankName = packName + "/" + packLine.lineName;
            JSONObject bankObject = new JSONObject();
            bankObject.put("parentId", productId);
            bankObject.put("parentName", packName);
            bankObject.put("name", packLine.lineName);
            bankObject.put("bankType",2);
            JSONArray samplesArray = new JSONArray();
            List<String> existingDisplayNames = new ArrayList<>();
            // Positions are visited in the array's order, and positions with no sample are
            // skipped.
            for (int channel : packLine.playersLinked) {
                String displayName = padSampleAssociations.get(channel);
                if (TextUtils.isEmpty(displayName)) continue;

                File sampleFile = new File(samplesDir, displayName);

                // A sidecar file with the same base name, such as kick.json for kick.wav, can
                // supply a display name.
                File sampleJSonFile = new File(samplesDir, displayName.substring(0, displayName.lastIndexOf(".")) + ".json");
                if (sampleJSonFile.exists()) {
                    JSONObject jsonObject = FileUtils.readJSONFile(sampleJSonFile);
                    String sampleName = jsonObject.optString("displayName", displayName.substring(0, displayName.lastIndexOf(".")));

                    String baseSampleName = sampleName;
                    int i = 2;
                    // Display names are made unique within one sub-bank: a second Kick becomes
                    // Kick 2, a third Kick 3.
                    while (existingDisplayNames.contains(sampleName)) {
                        sampleName = baseSampleName + " " + String.valueOf(i);
                        i++;
                    }
                    existingDisplayNames.add(sampleName);

                    // The original extension is kept, so Kick 2 plus .wav names the copied file.
                    displayName = sampleName + displayName.substring(displayName.lastIndexOf("."), displayName.length());
                }

                File bankDir = samplesManager.getSampleBankDir(adaptedBankName);
                File finalSampleFile = new File(bankDir, displayName);
                // Skips any display name that would place the copy outside the sub-bank folder.
                if (!isInsideDir(bankDir, finalSampleFile)) continue;
                // createNewFile returns false when the file already exists, and such a sample is
                // neither copied nor listed in the preset.
                if (finalSampleFile.createNewFile()) {
                    FileUtils.copyFile(new FileInputStream(sampleFile), new FileOutputStream(finalSampleFile));

                    JSONArray sampleArray = new JSONArray();
                    // Each preset entry is a pair of the file name and false.
                    sampleArray.put(0, displayName);
                    sampleArray.put(1, false);
                    samplesArray.put(sampleArray);
                }
            }
            bankObject.put("samples", samplesArray);
            bankObject.put("colors", new JSONArray());
            // The preset is written even when no sample made it into this sub-bank, so every entry
            // in packLines ends up with a preset.
            samplesManager.writePresetFile(adaptedBankName, bankObject);
        }

        return packName;
    }

    /**
     * Canonical paths resolve .. and symbolic links, and the trailing separator stops /banks/a2
     * from counting as inside /banks/a; a directory is not inside itself.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }


}
