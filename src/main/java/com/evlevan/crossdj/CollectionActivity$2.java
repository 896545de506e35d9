package com.evlevan.crossdj;

/**
 * Billing query listener bound to a CollectionActivity; onQueryDone ignores its result and does
 * nothing.
 */
class CollectionActivity$2
implements InAppBillingManager.QueryInAppBillingListener {
    final /* synthetic */ CollectionActivity this$0;

    CollectionActivity$2(CollectionActivity collectionActivity) {
        this.this$0 = collectionActivity;
    }

    @Override
    public void onQueryDone(boolean bl) {
    }
}
