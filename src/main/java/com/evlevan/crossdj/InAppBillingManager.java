package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import billing.InAppBillingService;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.evlevan.crossdj.utils.iabTools.IabException;
import com.evlevan.crossdj.utils.iabTools.SkuDetails;

import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Talks to the store's billing service: which in-apps and sample packs the user owns, their
 * details and prices, and the purchase flow. Ownership is known once the inventory query is done;
 * until then, and whenever the service does not say otherwise, nothing is owned.
 */
public class InAppBillingManager {

    private static final String TAG = "InAppBillingManager";
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    /** Set by CrossDJApplication from the package name: only a package without "free" is full. */
    public static boolean FULL_APP = false;
    /** Whether the billing service supports in-app products; known after the setup. */
    public static boolean IS_SUPPORTED = false;

    /** In-app types: features and bundles; 0 asks for every in-app. */
    private static final int INAPP_TYPE_ALL = 0;
    private static final int INAPP_TYPE_FEATURE = 1;
    private static final int INAPP_TYPE_BUNDLE = 2;

    /** The in-apps the store sells, by SKU. */
    public static final Map<String, InAppDesc> inAppInformation = new LinkedHashMap<>();
    private static final Map<String, Integer> inAppTypes = new HashMap<>();
    /** What the feature pack bundles. */
    private static final List<String> FEATURE_PACK_CONTENT = Arrays.asList("automix", "key_lock",
            "advanced_audio", "sampler_edit_record", "fx_pack_delayfilter", "fx_pack_beat", "fx_pack_morphing");

    /** SKUs owned by the user, as the last inventory query or purchase told. */
    private static final Set<String> ownedSkus = Collections.synchronizedSet(new HashSet<String>());
    /** SKU of each preloaded pack, by the name of its bank folder. */
    private static final Map<String, String> preloadedBankSkus = Collections.synchronizedMap(new HashMap<String, String>());

    static {
        addInApp("feature_pack", INAPP_TYPE_BUNDLE, R.string.inapp_feature_pack_title, R.string.inapp_feature_pack_desc, 0);
        addInApp("automix", INAPP_TYPE_FEATURE, R.string.inapp_automix_title, R.string.inapp_automix_desc, 0);
        addInApp("key_lock", INAPP_TYPE_FEATURE, R.string.inapp_key_lock_title, R.string.inapp_key_lock_desc, 0);
        addInApp("advanced_audio", INAPP_TYPE_FEATURE, R.string.inapp_advanced_audio_title, R.string.inapp_advanced_audio_desc, 0);
        addInApp("sampler_edit_record", INAPP_TYPE_FEATURE, R.string.sampler_edit_and_record, R.string.sampler_edit_record_desc, R.drawable.picto_edit_sampler_off);
        addInApp("fx_pack_delayfilter", INAPP_TYPE_FEATURE, R.string.inapp_fx_pack_delayfilter_title, R.string.inapp_fx_pack_delayfilter_desc, R.drawable.picto_essential_fx);
        addInApp("fx_pack_beat", INAPP_TYPE_FEATURE, R.string.inapp_fx_pack_beat_title, R.string.inapp_fx_pack_beat_desc, R.drawable.picto_beats_fx);
        addInApp("fx_pack_morphing", INAPP_TYPE_FEATURE, R.string.inapp_fx_pack_morphing_title, R.string.inapp_fx_pack_morphing_desc, R.drawable.picto_morph_fx);
        addInApp("stop_pub", INAPP_TYPE_FEATURE, R.string.inapp_stop_pub_title, R.string.inapp_stop_pub_desc, 0);
        addInApp("sampler_essential_pack", INAPP_TYPE_BUNDLE, R.string.essentials, R.string.inapp_sampler_essential_pack_desc, 0);
    }

    private static void addInApp(String sku, int type, int titleResId, int descResId, int logoResId) {
        inAppInformation.put(sku, new InAppDesc(sku, titleResId, descResId, R.drawable.bg_folder_pack, logoResId, 0));
        inAppTypes.put(sku, type);
    }

    private final Context context;
    private final List<InAppBillingListener> billingListeners = new ArrayList<>();
    private boolean serviceBound = false;
    private boolean setupDone = false;
    private boolean querySuccess = false;

    /** Price of each listed product, in whole currency units, and the currency of those prices. */
    private final Map<String, Double> prices = Collections.synchronizedMap(new HashMap<String, Double>());
    private String currency = null;
    /** What the preloaded packs cost one by one, against which the essential pack is priced. */
    public double totalEssentialPackPrice = 0;

    public InAppBillingManager(Context context) {
        this.context = context.getApplicationContext();
        startSetup();
    }

    private void startSetup() {
        serviceBound = true;
        setupDone = InAppBillingService.isBillingSupported(context);
        IS_SUPPORTED = setupDone;
        if (setupDone) {
            List<String> purchases = InAppBillingService.getPurchases(context);
            synchronized (ownedSkus) {
                ownedSkus.clear();
                ownedSkus.addAll(purchases);
            }
            for (InAppDesc inAppDesc : inAppInformation.values()) {
                inAppDesc.setOwnedByUser(isInAppPurchased(inAppDesc.getSku()));
            }
        } else {
            Log.w(TAG, "In-app billing is not supported");
        }
        querySuccess = setupDone;
    }

    public static boolean isInAppPurchased(String sku) {
        if (ownedSkus.contains(sku))
            return true;
        // The feature pack owns what it bundles.
        return FEATURE_PACK_CONTENT.contains(sku) && ownedSkus.contains("feature_pack");
    }

    public static InAppDesc getInappDesc(String sku) {
        return inAppInformation.get(sku);
    }

    /** SKU of the preloaded pack whose bank lies at bankPath, or null for any other bank. */
    public static String getSkuFromPreloadedBank(String bankPath) {
        if (bankPath == null)
            return null;
        return preloadedBankSkus.get(new File(bankPath).getName());
    }

    public static boolean shouldDisplayAds() {
        return !isInAppPurchased("stop_pub");
    }

    /** A mix may be recorded without watching an ad first only once the ads are bought off. */
    public boolean shouldGrantRecord() {
        return !shouldDisplayAds();
    }

    public boolean isPlayStoreServiceBound() {
        return serviceBound;
    }

    public boolean isIabSetupDone() {
        return setupDone;
    }

    public void buyInapp(String sku, Activity activity) {
        if (!setupDone) {
            Log.w(TAG, "Billing is not set up, cannot buy " + sku);
            return;
        }
        int response = InAppBillingService.purchase(activity, sku);
        if (response != InAppBillingService.RESULT_OK && response != InAppBillingService.RESULT_ITEM_ALREADY_OWNED) {
            Log.d(TAG, "Purchase of " + sku + " ended without a purchase, response " + response);
            return;
        }
        ownedSkus.add(sku);
        for (InAppDesc inAppDesc : inAppInformation.values()) {
            inAppDesc.setOwnedByUser(isInAppPurchased(inAppDesc.getSku()));
        }
        final List<InAppBillingListener> toCall;
        synchronized (billingListeners) {
            toCall = new ArrayList<>(billingListeners);
        }
        for (InAppBillingListener listener : toCall) {
            listener.onSuccessTransaction(sku);
        }
    }

    /**
     * The billing service's purchase flow ends within buyInapp, so no activity result belongs to
     * it: the result is left to the activity.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Currency of the listed prices, or null when the service listed none. */
    public String getCurrency() {
        return currency;
    }

    /** What the feature pack's content costs bought one by one. */
    public double getTotalPrice() {
        double total = 0;
        for (String sku : FEATURE_PACK_CONTENT) {
            Double price = prices.get(sku);
            if (price != null)
                total += price;
        }
        return total;
    }

    /**
     * The in-apps of the given type (0 for all), with the service's details where it lists them
     * and the store's own title and description otherwise.
     */
    public List<InAppDesc> getInAppDetailsSync(int type) {
        List<InAppDesc> result = new ArrayList<>();
        for (InAppDesc inAppDesc : inAppInformation.values()) {
            if (type == INAPP_TYPE_ALL || inAppTypes.get(inAppDesc.getSku()) == type)
                result.add(inAppDesc);
        }
        List<String> skus = new ArrayList<>();
        for (InAppDesc inAppDesc : result) {
            skus.add(inAppDesc.getSku());
            inAppDesc.inappStoreTitle = context.getString(inAppDesc.getInAppTitleResourceId());
            inAppDesc.inappStoreDesc = context.getString(inAppDesc.getInAppDescResourceId());
            inAppDesc.setOwnedByUser(isInAppPurchased(inAppDesc.getSku()));
        }
        if (!setupDone)
            return result;
        for (SkuDetails details : querySkuDetails(skus)) {
            InAppDesc inAppDesc = inAppInformation.get(details.getSku());
            if (inAppDesc == null)
                continue;
            inAppDesc.setInAppPrice(details.getPrice());
            inAppDesc.inappStoreTitle = details.getTitle();
            inAppDesc.inappStoreDesc = details.getDescription();
        }
        return result;
    }

    /**
     * Completes the packs with the service's prices and the user's ownership, and prices the
     * essential pack against the preloaded packs.
     */
    public void retrievePacksDetailsSync(Map<String, PackStoreDesc> packsByProductId) throws IabException {
        if (!setupDone)
            throw new IabException(RESPONSE_BILLING_UNAVAILABLE, "Billing is not set up");
        for (SkuDetails details : querySkuDetails(new ArrayList<>(packsByProductId.keySet()))) {
            PackStoreDesc pack = packsByProductId.get(details.getSku());
            if (pack == null)
                continue;
            pack.priceStr = details.getPrice();
            pack.priceInMicro = (long) (details.getPriceAmout() * 1000000);
            pack.priceCurrency = details.getCurrency();
        }
        double essentialTotal = 0;
        for (PackStoreDesc pack : packsByProductId.values()) {
            pack.ownedByUser = isInAppPurchased(pack.productID);
            if (pack.packType == PackStoreDesc.PACK_TYPE_PRELOADED_ONELINE) {
                preloadedBankSkus.put(pack.packTitle, pack.productID);
                essentialTotal += pack.priceInMicro / 1000000d;
            }
        }
        totalEssentialPackPrice = essentialTotal;
    }

    /** Asks the service for the details of skus, keeping the prices and their currency. */
    private List<SkuDetails> querySkuDetails(List<String> skus) {
        List<SkuDetails> result = new ArrayList<>();
        for (String json : InAppBillingService.getSkuDetails(context, skus)) {
            try {
                SkuDetails details = new SkuDetails(json);
                result.add(details);
                prices.put(details.getSku(), details.getPriceAmout());
                currency = details.getCurrency();
            } catch (JSONException e) {
                Log.w(TAG, "Bad product details: " + json, e);
            }
        }
        return result;
    }

    public void registerInAppBillingListener(InAppBillingListener listener) {
        synchronized (billingListeners) {
            if (!billingListeners.contains(listener))
                billingListeners.add(listener);
        }
    }

    public void unRegisterInAppBillingListener(InAppBillingListener listener) {
        synchronized (billingListeners) {
            billingListeners.remove(listener);
        }
    }

    /** The inventory query ends within the constructor, so the listener is called at once. */
    public void registerOrCallQueryInventoryListener(QueryInAppBillingListener listener) {
        listener.onQueryDone(querySuccess);
    }

    public interface InAppBillingListener {
        void onSuccessTransaction(String sku);
    }

    public interface QueryInAppBillingListener {
        void onQueryDone(boolean success);
    }
}
