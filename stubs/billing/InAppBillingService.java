package billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. It answers as a
 * store account that owns nothing: billing is reachable, no product is owned, it lists no product
 * details (prices stay the store's own), and a purchase flow ends without a purchase. Nothing in
 * the app adds an owned product; only a test may, through its own code.
 */
public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** Products the account owns: empty unless a test fills it. */
    static final Set<String> sOwnedProducts = Collections.synchronizedSet(new LinkedHashSet<String>());

    private InAppBillingService() {
    }

    /** The service is reachable and supports in-app products. */
    public static boolean isBillingSupported(Context context) {
        return true;
    }

    /** The product ids the account owns. */
    public static List<String> getPurchases(Context context) {
        synchronized (sOwnedProducts) {
            return new ArrayList<>(sOwnedProducts);
        }
    }

    /** Product details (SkuDetails JSON) of the listed products among productIds: none is listed. */
    public static List<String> getSkuDetails(Context context, List<String> productIds) {
        return new ArrayList<>();
    }

    /** Runs a purchase flow for productId; no payment can be made, so it ends without a purchase. */
    public static int purchase(Activity activity, String productId) {
        return sOwnedProducts.contains(productId) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED;
    }
}
