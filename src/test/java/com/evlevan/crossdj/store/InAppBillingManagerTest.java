/*
 * Checks the static purchase gates of the in-app billing manager against the test billing account
 * `PaidAccount`. Each test first sets which products the account owns, then builds a manager,
 * because building one queries the account and fills the static owned state that
 * `isInAppPurchased`, `getInappDesc` and the pack lookups read. A listener records every sku
 * reported as a successful transaction, so a test can tell a real purchase from a flow that only
 * ran. The teardown empties the account and builds one more manager so the next test starts with
 * nothing owned.
 */
package com.evlevan.crossdj.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.objects.PackStoreDesc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import billing.PaidAccount;

/** The purchase gates: unpaid by default, a purchase flow buys nothing, owned products unlock. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingManagerTest {
    /**
     * Every gated sku that the first test buys and then checks is still locked, one by one.
     */
    private static final String[] GATED = {"automix", "key_lock", "advanced_audio", "sampler_edit_record",
            "sampler_essential_pack", "feature_pack", "fx_pack_delayfilter", "fx_pack_beat", "fx_pack_morphing", "stop_pub"};

    /**
     * A new list per test, because JUnit makes a new instance for each test method; it holds the
     * skus that reached onSuccessTransaction, in order.
     */
    private final List<String> transactions = new ArrayList<>();

    @After
    public void tearDown() {
        PaidAccount.clear();
        // The owned products are static: a manager that queries the empty account resets them.
        new InAppBillingManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a manager whose success listener appends to transactions, so a test can assert which
     * buys, if any, completed.
     */
    private InAppBillingManager newManager() {
        InAppBillingManager manager = new InAppBillingManager(RuntimeEnvironment.getApplication());
        manager.registerInAppBillingListener(new InAppBillingManager.InAppBillingListener() {
            @Override
            public void onSuccessTransaction(String sku) {
                transactions.add(sku);
            }
        });
        return manager;
    }

    @Test
    public void everyGateIsClosedAndBuyingStaysUnpaid() {
        InAppBillingManager manager = newManager();
        // A one-element array lets the anonymous listener write its result; the assertion right
        // after registering shows the callback has already run by then.
        final boolean[] queried = {false};
        manager.registerOrCallQueryInventoryListener(new InAppBillingManager.QueryInAppBillingListener() {
            @Override
            public void onQueryDone(boolean success) {
                queried[0] = success;
            }
        });
        assertTrue(queried[0]);
        assertTrue(InAppBillingManager.IS_SUPPORTED);

        // buyInapp needs a started Activity, so Robolectric builds and sets one up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String sku : GATED) {
            manager.buyInapp(sku, activity);
            assertFalse(sku, InAppBillingManager.isInAppPurchased(sku));
            assertFalse(sku, InAppBillingManager.getInappDesc(sku).isOwnedByUser());
        }
        // No buy reached the success listener, so starting a purchase flow alone never reports a
        // transaction.
        assertTrue(transactions.isEmpty());
        assertTrue(InAppBillingManager.shouldDisplayAds());
        assertFalse(manager.shouldGrantRecord());
    }

    @Test
    public void ownedFeaturePackUnlocksWhatItBundles() {
        // Ownership is set before the manager is built, since building it is what reads the
        // account.
        PaidAccount.own("feature_pack");
        InAppBillingManager manager = newManager();

        assertTrue(InAppBillingManager.isInAppPurchased("automix"));
        assertTrue(InAppBillingManager.isInAppPurchased("fx_pack_morphing"));
        assertTrue(InAppBillingManager.getInappDesc("key_lock").isOwnedByUser());
        // The feature pack leaves the sampler pack and ad removal locked, so ads stay on.
        assertFalse(InAppBillingManager.isInAppPurchased("sampler_essential_pack"));
        assertFalse(InAppBillingManager.isInAppPurchased("stop_pub"));
        assertFalse(manager.shouldGrantRecord());

        // Buying a product that is already owned reports it once as a successful transaction.
        manager.buyInapp("feature_pack", Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("[feature_pack]", transactions.toString());
    }

    @Test
    public void packsGetOwnershipAndKeepTheStorePrice() throws Exception {
        PaidAccount.own("pack_owned");
        InAppBillingManager manager = newManager();
        Map<String, PackStoreDesc> packs = new LinkedHashMap<>();
        for (String sku : new String[]{"pack_owned", "pack_preloaded", "pack_other"}) {
            PackStoreDesc pack = new PackStoreDesc(sku);
            pack.packTitle = sku + " title";
            pack.priceStr = "3.99 $";
            packs.put(sku, pack);
        }
        // Only this pack is preloaded, so only its title maps back to a sku below.
        packs.get("pack_preloaded").packType = PackStoreDesc.PACK_TYPE_PRELOADED_ONELINE;

        manager.retrievePacksDetailsSync(packs);

        assertTrue(packs.get("pack_owned").ownedByUser);
        assertFalse(packs.get("pack_preloaded").ownedByUser);
        assertFalse(packs.get("pack_other").ownedByUser);
        // The price string set before the sync stays as it was.
        assertEquals("3.99 $", packs.get("pack_other").priceStr);
        // The lookup matches "Samples/" followed by the pack title, and only for the preloaded
        // pack; the other pack gives null.
        assertEquals("pack_preloaded", InAppBillingManager.getSkuFromPreloadedBank("Samples/pack_preloaded title"));
        assertNull(InAppBillingManager.getSkuFromPreloadedBank("Samples/pack_other title"));
    }
}
