/*
 * Shows a recycler list of in-app products of one type and starts a purchase when an item is
 * tapped. onCreate reads the product type, onCreateView restarts the loader, and onCreateLoader
 * builds an InAppLoader for that type. onLoadFinished creates the adapter on the first result,
 * then hands every later result to the same adapter. Purchases go through the shared billing
 * manager and are skipped for anything already bought.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.CrossDJStoreInAppsAdapter;
import com.evlevan.crossdj.loaders.InAppLoader;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.List;

public final class CrossDJStoreInAppsFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<List<InAppDesc>> {
    public static final String INAPP_TYPE_KEY = "inapp_type";
    private CrossDJStoreInAppsAdapter crossDJStoreInAppsAdapter = null;
    /**
     * Default product type; a bundle value replaces it only when the bundle holds INAPP_TYPE_KEY.
     */
    private int inappType = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the creation arguments; with neither, the type stays at its
        // default of 1.
        if(savedInstanceState != null) {
            retrieveInfoFromBundle(savedInstanceState);
        }
        else if(getArguments() != null) {
            retrieveInfoFromBundle(getArguments());
        }
    }

    @SuppressWarnings("ConstantConditions")
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restarting rather than initialising the loader makes each new view trigger a fresh load
        // that uses the current inappType.
        getLoaderManager().restartLoader(R.id.loader_content, null, this);

        View rootView = inflater.inflate(R.layout.fragment_store_inapps, container, false);

        View emptyView = rootView.findViewById(android.R.id.empty);
        // Starts hidden so the empty view is not shown before the first load result arrives.
        emptyView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public
    @NonNull
    Loader<List<InAppDesc>> onCreateLoader(int id, Bundle args) {
        return new InAppLoader(getActivity(), inappType);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<InAppDesc>> loader, List<InAppDesc> data) {
        Activity activity = getActivity();
        // A result can arrive after the host activity has begun closing; building an adapter
        // against that activity is skipped.
        if(activity == null || activity.isFinishing() || activity.isDestroyed())
            return;

        if(crossDJStoreInAppsAdapter == null) {
            // Goes through the overridden setRecyclerAdapter, which also stores the typed
            // reference used on the next line.
            setRecyclerAdapter(new CrossDJStoreInAppsAdapter(activity));
        }
        crossDJStoreInAppsAdapter.setInAppDescList(data);
        // Passes true for both a null and a zero-size result, so a failed load and an empty
        // catalogue look the same.
        manageEmptyView(data == null || data.size() == 0);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View view) {
        super.onRecyclerItemClick(holder, position, view);

        if(getActivity() == null)
            return;

        // Position 0 always buys the "feature_pack" product, whatever the adapter holds there;
        // every other position uses the SKU of the item at that position.
        if(position == 0) {
            if(InAppBillingManager.isInAppPurchased("feature_pack"))
                return;
            CrossDJApplication.iabManager.buyInapp("feature_pack", getActivity());
        }
        else {
            String sku = crossDJStoreInAppsAdapter.getInappDescAt(position).getSku();
            if(InAppBillingManager.isInAppPurchased(sku))
                return;
            CrossDJApplication.iabManager.buyInapp(sku, getActivity());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<InAppDesc>> loader) {
        // Nothing to clear when no load has finished yet, since the adapter is only created in
        // onLoadFinished.
        if(crossDJStoreInAppsAdapter == null)
            return;

        crossDJStoreInAppsAdapter.setInAppDescList(null);
    }

    @Override
    protected void setRecyclerAdapter(RecyclerViewAdapter<?> recyclerAdapter) {
        super.setRecyclerAdapter(recyclerAdapter);
        // The cast requires every adapter given to this fragment to be a
        // CrossDJStoreInAppsAdapter; any other type throws ClassCastException.
        crossDJStoreInAppsAdapter = (CrossDJStoreInAppsAdapter) recyclerAdapter;
    }

    private void retrieveInfoFromBundle(@NonNull Bundle b) {
        inappType = b.getInt(INAPP_TYPE_KEY, inappType);
    }
}
