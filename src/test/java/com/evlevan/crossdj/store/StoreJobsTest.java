/*
 * Drives the store screens end to end against a local pack server that serves a pack list and one
 * pack zip from a temporary folder. The class setup points the store at that list through a system
 * property, and each test opens a store activity with a tab extra, then runs the main looper until
 * loaders and network work show up in the views. Tests cover the pack list and its search, failing
 * to load it, pack details and buying them without payment, and downloading an owned pack through
 * a faked `DownloadManager` result. They also cover taking back a download that is still running
 * and the two in-app lists. The teardown empties the billing account and resets the shadow
 * download manager so tests do not see each other's requests.
 */
package com.evlevan.crossdj.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dj.mixer.app.CrossDJStoreActivity;
import com.dj.mixer.app.CrossDJStorePackDetailsActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackFragment;
import com.evlevan.crossdj.samplepacks.CrossDJSamplePacksManager;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.objects.SoundBankDesc;

import com.squareup.picasso.PicassoProvider;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import billing.PaidAccount;
import packserver.PackServer;

/**
 * The store's jobs from the deck screen's entry points: the sample packs served by the local
 * pack server, a pack's details, buying (unpaid), the download of an owned pack, the in-app lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
    /**
     * Static because it starts once for the class; pack() reads its URLs, so it must exist before
     * the list is built.
     */
    private static PackServer server;
    /**
     * The music service, only for tests that need the deck engine; tearDown destroys it when it
     * was created.
     */
    private ServiceController<MusicService> engine;
    /**
     * The folder the server serves, also used to copy the pack zip in place of a real download.
     */
    private static File served;

    @BeforeClass
    public static void startPackServer() throws Exception {
        served = Files.createTempDirectory("packserver").toFile();
        server = new PackServer(served);
        // Three packs, the last marked inactive so the list should show only two.
        JSONArray packs = new JSONArray()
                .put(pack("pack_house", "House Grooves", "Deep house loops", "2020/01/02", "house.zip"))
                .put(pack("pack_techno", "Techno Tools", "Warehouse drums", "2021/05/06", "techno.zip"))
                .put(pack("pack_gone", "Gone Pack", "No longer sold", "2019/01/01", "gone.zip").put("inactive_android", true));
        // The pack list the store reads, under the name the URL property points to.
        Files.write(new File(served, "inapps2.json").toPath(),
                new JSONObject().put("inapp", packs).toString().getBytes(StandardCharsets.UTF_8));
        // Only the house pack has a zip, since it is the only one downloaded.
        makePackZip(new File(served, "house.zip"), "House Grooves", "pack_house");
        // Set after the files exist, so the first store to load finds them.
        System.setProperty(PackServer.URL_PROPERTY, server.url("inapps2.json"));
    }

    @AfterClass
    public static void stopPackServer() {
        // Cleared before stopping, so nothing after this class reads a dead server's URL.
        System.clearProperty(PackServer.URL_PROPERTY);
        server.stop();
    }

    @Before
    public void createPicassoProvider() {
        // The platform creates the manifest's providers when the process starts; Robolectric only
        // on first use, and nothing uses Picasso's before Picasso.get().
        Robolectric.setupContentProvider(PicassoProvider.class, "com.abc.xxx.free.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        if (engine != null) engine.destroy();
        PaidAccount.clear();
        // Drops the requests enqueued by this test so the next test's download ids and requests
        // start fresh.
        ShadowDownloadManager.reset();
    }

    /**
     * Every field the store parser needs, with URLs built from the running server.
     */
    private static JSONObject pack(String sku, String title, String description, String date, String zip) throws Exception {
        return new JSONObject().put("inapplink", sku).put("title", title).put("short description", description)
                .put("discount_android", 0).put("category", 1).put("subcategoryDescription", "Loops")
                .put("artwork_272", server.url("art.png")).put("artwork_652", server.url("art.png"))
                .put("cellartwork_652", server.url("art.png")).put("preview", server.url("preview.mp3"))
                .put("resourcelink", server.url(zip)).put("date creation", date);
    }

    /** A pack as the server ships it: its info, its pad grid and one drum sample. */
    private static void makePackZip(File zip, String name, String productId) throws Exception {
        // The zip holds info.json and grids.json at its root and a samples folder with a 64-byte
        // kick.wav.
        File dir = Files.createTempDirectory("pack").toFile();
        File info = new File(dir, "info.json");
        Files.write(info.toPath(), new JSONObject().put("name", name).put("productId", productId).toString().getBytes(StandardCharsets.UTF_8));
        File grids = new File(dir, "grids.json");
        JSONObject pad = new JSONObject().put("sampleName", "kick.wav").put("col", 0).put("line", 3);
        Files.write(grids.toPath(), new JSONObject().put("grids", new JSONArray()
                .put(new JSONObject().put("grid_type", 1).put("pads", new JSONArray().put(pad)))).toString().getBytes(StandardCharsets.UTF_8));
        File samples = new File(dir, "samples");
        samples.mkdirs();
        Files.write(new File(samples, "kick.wav").toPath(), new byte[64]);
        ArrayList<File> files = new ArrayList<>();
        files.add(info);
        files.add(grids);
        ZipFile zipFile = new ZipFile(zip);
        // Files are added at the zip root; the folder is added next so its entries keep the
        // samples/ prefix.
        zipFile.addFiles(files, new ZipParameters());
        zipFile.addFolder(samples, new ZipParameters());
    }

    /** Runs the main looper until the condition holds (network and loaders work on other threads). */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of about 20 ms, about ten seconds, before the wait fails.
        for (int i = 0; i < 500; i++) {
            // Runs posted main-thread work so results from other threads reach the views before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * The tab extra picks the page: 1 is the packs page and -1 the in-app list.
     */
    private static Activity openStore(int tab) {
        return Robolectric.buildActivity(CrossDJStoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CrossDJStoreActivity.class).putExtra(CrossDJStoreActivity.TAB_KEY, tab))
                .setup().get();
    }

    /**
     * Waits until the list is there and its adapter has at least one pack, then returns it.
     */
    private static RecyclerView packList(final Activity store) throws Exception {
        final RecyclerView[] list = {null};
        waitFor("the pack list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list[0] = (RecyclerView) store.findViewById(R.id.filter_packs_rv);
                return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0;
            }
        });
        return list[0];
    }

    private static Activity openPackDetails(Activity store, RecyclerView list, int position) {
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only asks to start the details screen; the shadow holds that intent, which is
        // then used to build the details activity.
        Intent details = shadowOf(store).getNextStartedActivity();
        assertEquals(CrossDJStorePackDetailsActivity.class.getName(), details.getComponent().getClassName());
        return Robolectric.buildActivity(CrossDJStorePackDetailsActivity.class, details).setup().get();
    }

    @Test
    public void samplerOpensThePacksTabWithTheServedPacks() throws Exception {
        Activity store = openStore(1);
        RecyclerView list = packList(store);
        // the inactive pack is left out
        assertEquals(2, list.getAdapter().getItemCount());
        SearchView search = (SearchView) store.findViewById(R.id.filter_packs_search);
        // "warehouse" matches only the techno pack's description, "Warehouse drums", so the match
        // ignores case.
        search.setQuery("warehouse", false);
        assertEquals(1, list.getAdapter().getItemCount());
        // An empty query brings back both active packs.
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getItemCount());

        // the free app offers the essential pack, and buying it stays unpaid
        assertFalse(InAppBillingManager.FULL_APP);
        View essentialPack = store.findViewById(R.id.promo_content);
        assertEquals(View.VISIBLE, essentialPack.getVisibility());
        essentialPack.performClick();
        assertFalse(InAppBillingManager.isInAppPurchased("sampler_essential_pack"));
    }

    @Test
    public void aPackListThatFailsToLoadShowsTheEmptyView() throws Exception {
        // Points the store at a file the server does not have; the finally restores the real list
        // for later tests.
        System.setProperty(PackServer.URL_PROPERTY, server.url("missing.json"));
        try {
            FragmentActivity store = (FragmentActivity) openStore(1);
            View packs = null;
            // The packs page is found among the activity's fragments to read its own views.
            for (Fragment fragment : store.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CrossDJStorePackFragment) packs = fragment.getView();
            }
            final View empty = packs.findViewById(android.R.id.empty);
            waitFor("the empty view", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return empty.getVisibility() == View.VISIBLE;
                }
            });
            // Once the empty view shows, the progress area is hidden as well.
            assertEquals(View.GONE, packs.findViewById(R.id.progress_container).getVisibility());
        } finally {
            System.setProperty(PackServer.URL_PROPERTY, server.url("inapps2.json"));
        }
    }

    @Test
    public void aPackOpensItsDetailsAndBuyingItStaysUnpaid() throws Exception {
        Activity store = openStore(1);
        // Position 0 is the house pack, the first in the served list.
        Activity details = openPackDetails(store, packList(store), 0);
        assertEquals("House Grooves", ((TextView) details.findViewById(R.id.pack_title)).getText().toString());
        View buy = details.findViewById(R.id.pack_buy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        // The buy flow runs, but nothing is bought: the buy button stays and the download button
        // stays hidden.
        buy.performClick();
        assertFalse(InAppBillingManager.isInAppPurchased("pack_house"));
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.pack_download_btn).getVisibility());
    }

    @Test
    public void anOwnedPackDownloadsAndIsRecorded() throws Exception {
        // Storage is marked mounted for the download and the pack files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the deck screen's engine, which the sampler's banks live in
        engine = Robolectric.buildService(MusicService.class).create();
        // The house pack is owned before a new manager replaces the application's, so the store
        // reads it as owned.
        PaidAccount.own("pack_house");
        Context app = RuntimeEnvironment.getApplication();
        CrossDJApplication.iabManager = new InAppBillingManager(app);
        Activity store = openStore(1);
        Activity details = openPackDetails(store, packList(store), 0);
        View download = details.findViewById(R.id.pack_download_btn);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();

        // The platform's part: DownloadManager fetches the file to where the request says.
        long id = CrossDJSamplePacksManager.getInstance().getDownloadIDFromSku("pack_house");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        // The request fetches the resourcelink from the served list.
        assertEquals(server.url("house.zip"), shadowRequest.getUri().toString());
        File destination = new File(shadowRequest.getDestination().getPath());
        // Copies the served zip to the request's destination, as the platform would, then marks
        // the request successful before the completion broadcast.
        destination.getParentFile().mkdirs();
        Files.copy(new File(served, "house.zip").toPath(), destination.toPath());
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Delivers the broadcast so the receiver can unpack the pack and record it.
        shadowOf(Looper.getMainLooper()).idle();

        // The recorded local_path for the pack is its name from info.json.
        Cursor packs = app.getContentResolver().query(CrossMediaStore.SamplePacks.CONTENT_URI,
                new String[]{"local_path"}, "product_id=?", new String[]{"pack_house"}, null);
        assertNotNull(packs);
        assertTrue(packs.moveToFirst());
        assertEquals("House Grooves", packs.getString(0));
        packs.close();
        assertEquals(View.VISIBLE, details.findViewById(R.id.pack_owned_check).getVisibility());
        // Collects the banks of deck 0's sampler whose parentId is this pack, sorted so the order
        // does not matter.
        List<String> samplerBanks = new ArrayList<>();
        for (SoundBankDesc bank : MixSession.getInstance().samplesManager(0).getBankList()) {
            if ("pack_house".equals(bank.parentId)) samplerBanks.add(bank.name);
        }
        Collections.sort(samplerBanks);
        assertEquals("[Drum1, Drum2, Lead1, Lead2]", samplerBanks.toString());
    }

    @Test
    public void theStartTakesBackAPackDownloadStillRunning() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueued before the sample packs manager exists, with the house pack's download URL.
        final long id = downloads.enqueue(new DownloadManager.Request(Uri.parse(server.url("house.zip"))));

        // Creating the manager must find the running download and map it back to pack_house under
        // the same id.
        CrossDJSamplePacksManager.createInstance(app);

        waitFor("the running download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CrossDJSamplePacksManager.getInstance().getDownloadIDFromSku("pack_house") == id;
            }
        });
    }

    @Test
    public void theMorePanelOpensTheInAppsWithTheirGates() throws Exception {
        // Tab -1 opens the in-app list instead of packs.
        final Activity store = openStore(-1);
        final RecyclerView[] list = {null};
        waitFor("the in-app list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list[0] = (RecyclerView) store.findViewById(R.id.recycler_view);
                // More than one item, so the list has filled past its first row.
                return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 1;
            }
        });
        // the feature pack heads the features
        assertEquals(9, list[0].getAdapter().getItemCount());
        list[0].measure(0, 0);
        list[0].layout(0, 0, 1000, 6000);
        // Clicks the second row, then the first; neither starts a paid purchase.
        list[0].findViewHolderForAdapterPosition(1).itemView.performClick();
        list[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(InAppBillingManager.isInAppPurchased("automix"));
        assertFalse(InAppBillingManager.isInAppPurchased("feature_pack"));
    }

    @Test
    public void theOlderStoreListsEveryInApp() throws Exception {
        // The older store is given storage permission before its list loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Activity store = Robolectric.buildActivity(CrossDJStore.class).setup().get();
        final ListView list = (ListView) store.findViewById(android.R.id.list);
        waitFor("the in-app list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // The older store shows one row per entry in the manager's in-app table.
        assertEquals(InAppBillingManager.inAppInformation.size(), list.getAdapter().getCount());
        assertEquals(View.VISIBLE, store.findViewById(R.id.listContainer).getVisibility());
    }
}
