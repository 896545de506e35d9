/*
 * Fills a caller-supplied map of pack descriptions from the billing manager, after waiting for the
 * manager's inventory query to finish. The wait polls a volatile flag that a query listener
 * clears. The map is then passed to retrievePacksDetailsSync and returned. An unbound store
 * service, unfinished setup, an IabException or an interrupt each give null instead.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.evlevan.crossdj.utils.iabTools.IabException;

import java.util.Map;

public final class StorePackLoader extends AsyncTaskLoader<Map<String, PackStoreDesc>> {

    /**
     * volatile so the loading thread sees the listener's write when the callback runs on another
     * thread.
     */
    private volatile boolean waitingForInAppManagerQuerying = false;
    private final Map<String, PackStoreDesc> inappsByProductID;

    public StorePackLoader(@NonNull Context context, Map<String, PackStoreDesc> inappsByProductID) {
        super(context);
        this.inappsByProductID = inappsByProductID;
    }

    @Nullable
    @Override
    public Map<String, PackStoreDesc> loadInBackground() {

        if (inappsByProductID == null)
            return null;

        try {
            if (!CrossDJApplication.iabManager.isPlayStoreServiceBound())
                return null;

            // Set before the listener is registered, so a callback made during registration is not
            // overwritten.
            waitingForInAppManagerQuerying = true;
            CrossDJApplication.iabManager.registerOrCallQueryInventoryListener(
                    new InAppBillingManager.QueryInAppBillingListener() {
                        @Override
                        public void onQueryDone(boolean success) {
                            waitingForInAppManagerQuerying = false;
                        }
                    });

            // Polls every 200 ms; the loop ends only when onQueryDone has run or the sleep is
            // interrupted.
            while (waitingForInAppManagerQuerying) {
                // waiting for iabManager running its Query Inventory
                Thread.sleep(200);
            }

            if (!CrossDJApplication.iabManager.isIabSetupDone())
                return null;

            CrossDJApplication.iabManager.retrievePacksDetailsSync(inappsByProductID);

        } catch (IabException e) {
            e.printStackTrace();
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }

        return inappsByProductID;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        forceLoad();
    }


    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        cancelLoad();
    }


}
