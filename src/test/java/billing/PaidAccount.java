package billing;

import java.util.Collections;

/** Tests only: makes the billing stand-in's account own products, and empties it again. */
public final class PaidAccount {
    private PaidAccount() {
    }

    public static void own(String... productIds) {
        Collections.addAll(InAppBillingService.sOwnedProducts, productIds);
    }

    public static void clear() {
        InAppBillingService.sOwnedProducts.clear();
    }
}
