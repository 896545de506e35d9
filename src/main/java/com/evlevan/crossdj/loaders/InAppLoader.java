/*
 * Fetches descriptions of one type of in-app product from the application's shared billing manager
 * on a background thread, returning null while that manager is absent.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.List;

public class InAppLoader extends AsyncTaskLoader<List<InAppDesc>> {

    private final int inAppType;

    public InAppLoader(Context context) {
        super(context);
        // Type 0 when none is given.
        inAppType = 0;
    }

    public InAppLoader(Context context, int inAppType) {
        super(context);
        this.inAppType = inAppType;
    }

    @Override
    public List<InAppDesc> loadInBackground() {
        InAppBillingManager iabManager = CrossDJApplication.iabManager;

        if (iabManager == null) {
            return null;
        }

        return iabManager.getInAppDetailsSync(inAppType);
    }


    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Each start triggers a new load instead of reusing an earlier result.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {

        cancelLoad();
    }
}
