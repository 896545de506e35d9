/*
 * Shows the in-app purchase store as a list: descriptions come from an InAppLoader, fill an
 * InAppArrayAdapter, and a tap starts a purchase through the application's billing manager.
 * Without write-storage permission it sends the user to the splash screen and closes. While
 * loading, a progress view stands in for the list, and setListShown switches between the two.
 * Billing results come back through onActivityResult, and onDestroy detaches and resets the
 * loader.
 */
package com.evlevan.crossdj;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.InAppArrayAdapter;
import com.evlevan.crossdj.loaders.InAppLoader;
import com.evlevan.crossdj.objects.InAppDesc;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CrossDJStore extends ListActivity implements LoaderManager.LoaderCallbacks<List<InAppDesc>> {

    /**
     * Both containers stay null when the permission check redirects, which makes setListShown do
     * nothing.
     */
    private LinearLayout mProgressContainer = null;
    private FrameLayout mListContainer = null;
    /**
     * Starts true so the first onCreateLoader call really switches to the progress view.
     */
    private boolean mListShown = true;
    private InAppArrayAdapter mAdapter = null;
    private Loader<List<InAppDesc>> mLoader = null;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that was registered.
     */
    private final Loader.OnLoadCompleteListener<List<InAppDesc>> mLoadCompleteListener = this::onLoadFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            Intent permissionActivity = new Intent(CrossDJStore.this, SplashScreenActivity.class);
            startActivity(permissionActivity);
            // finish follows the start so the store does not stay on the back stack behind the
            // splash screen.
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.crossdj_store);

            // Containers are looked up before the loader is created, since onCreateLoader calls
            // setListShown, which returns early while they are null.
            mProgressContainer = (LinearLayout) findViewById(R.id.progressContainer);
            mListContainer = (FrameLayout) findViewById(R.id.listContainer);

            // The platform loader manager of this ListActivity cannot run the support loader, so
            // the loader is started here with this activity's callbacks.
            mLoader = onCreateLoader(0, null);
            mLoader.registerListener(0, mLoadCompleteListener);
            // The listener is registered before loading starts, so any delivered result reaches
            // onLoadFinished.
            mLoader.startLoading();

            // When billing is unsupported a notice is shown, and dismissing it in any way closes
            // the store; if no dialog is created the store closes at once.
            if (!InAppBillingManager.IS_SUPPORTED) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.billing_service_unavailable);
                alert.setMessage(R.string.google_play_store_service_seems_to_be_unavailable_for_the_moment);
                alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                Dialog dialog = alert.create();
                if (dialog != null) {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CrossDJStore.this.finish();
                        }
                    });
                    dialog.show();
                } else this.finish();
            }

            Button closeButton = (Button) findViewById(R.id.crossDJStoreCloseButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mAdapter = new InAppArrayAdapter(this, R.layout.list_inapp);
            setListAdapter(mAdapter);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    @Override
    public Loader<List<InAppDesc>> onCreateLoader(int id, Bundle args) {
        // Switches to the progress view without animation; here the caller is onCreate, not a
        // LoaderManager.
        setListShown(false, false);
        return new InAppLoader(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<InAppDesc>> loader, List<InAppDesc> data) {
        // A null result keeps the current rows but still reveals the list.
        if (data != null) {
            mAdapter.clear();
            mAdapter.addAll(data);
        }
        setListShown(true, true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        InAppDesc descItem = (InAppDesc) getListAdapter().getItem(position);
        // The tapped row's SKU is bought with this activity, whose onActivityResult receives the
        // outcome.
        CrossDJApplication.iabManager.buyInapp(descItem.getSku(), this);
        descItem.getSku();
    }

    @Override
    public void onLoaderReset(Loader<List<InAppDesc>> loader) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the billing manager consumes the result, the adapter is notified so the rows
        // redraw.
        if (!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("cross", "onActivityResult handled by IABUtil.");
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setListShown(boolean shown, boolean animate) {
        if (mProgressContainer == null || mListContainer == null) return;
        // A call with the current state is ignored, so animations play only on a real change.
        if (mListShown == shown) return;
        mListShown = shown;
        if (shown) {
            // Animated changes cross-fade the two containers; otherwise running animations are
            // cleared before visibility flips.
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mListContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    public void loadImage(int resId, View container) {
        // container must be an ImageView, or the cast throws.
        Picasso.get().load(resId).into((ImageView) container);
    }

    @Override
    public void onDestroy() {
        if (mLoader != null) {
            // The listener is removed before the reset, and the fields go back to their initial
            // values.
            mLoader.unregisterListener(mLoadCompleteListener);
            mLoader.reset();
            mLoader = null;
        }
        mListShown = true;
        mProgressContainer = null;
        mListContainer = null;
        super.onDestroy();
    }

}
