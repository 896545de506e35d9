/*
 * Drives a store screen that lists downloadable sample packs, fetched as a JSON catalog over the
 * network with Volley. Once the billing inventory query has reported, the catalog is parsed into a
 * map keyed by SKU and passed through a Bundle to a restarted loader; onLoadFinished groups the
 * packs by genre, fills a banner list with the newest packs and fills the main list through the
 * shared category/date filter plus free-text search. One MediaPlayer plays pack previews: a
 * Handler polls its position every 200 ms, onStop releases it, and onStart or onCreateView
 * recreates it. A banner offers the essential pack purchase and swaps its price for a check mark
 * once bought.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dj.mixer.app.CrossDJStorePackDetailsActivity;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.utils.PackUtils;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.PackStoreAdapter;
import com.evlevan.crossdj.adapters.PackStoreBannerAdapter;
import com.evlevan.crossdj.loaders.StorePackLoader;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.evlevan.crossdj.samplepacks.CrossDJSamplePacksManager;
import com.mopub.volley.Request;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.Response;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.JsonObjectRequest;
import com.mopub.volley.toolbox.Volley;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrossDJStorePackFragment extends Fragment implements LoaderManager.LoaderCallbacks<Map<String, PackStoreDesc>>,
        InAppBillingManager.InAppBillingListener {

    /**
     * Search text applied on top of the category filter; null or empty means no text filtering. It
     * is saved in onSaveInstanceState and restored in onCreate, so onCreateView can reopen the
     * search view with it.
     */
    protected String filterSearchText = null;
    private static final String FILTER_SEARCH_KEY = "filterSearch";

    /**
     * Both callbacks go through manageTextChange. Submitting also moves focus to the fragment root
     * and clears it from the search view, which fires the focus listener set in onCreateView.
     */
    protected SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // True only when manageTextChange accepted the text as a real change.
            return manageTextChange(newText);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            manageTextChange(query);
            getView().requestFocus();
            filterSearchView.clearFocus();
            return true;
        }
    };

    /**
     * Bundle key under which parseInAppJSON hands the parsed map to onCreateLoader.
     */
    private static final String LOADER_PACKS_MAP_KEY = "packsMap";
    private View progressContainer;
    private View packsContainer;
    private RecyclerView recentRecyclerView;
    private RecyclerView filterRecyclerView;
    private TextView emptyView;
    private View essentialPackBanner;
    private TextView essentialPackPrice;
    private SearchView filterSearchView;
    private TextView filterPack;
    /**
     * currentFilter holds either one of these two sentinels or a genre category ID chosen from the
     * popup menu. getPacksByCategory tests the sentinels first, so a category whose ID equals -1
     * or -2 would be read as a sentinel.
     */
    private static int FILTER_ALL = -1;
    private static int FILTER_DATE = -2;
    /**
     * Most packs shown in the newest-first banner list.
     */
    private static int LIMIT_LATEST = 10;
    private int currentFilter = FILTER_ALL;
    /**
     * Every loaded pack, in the iteration order of the loader's map.
     */
    private List<PackStoreDesc> allPackStoreDescList = new ArrayList<>();
    /**
     * Packs grouped by genreCategoryID; SparseArray keeps its keys sorted, so the popup menu lists
     * categories in ascending ID order.
     */
    private SparseArray<List<PackStoreDesc>> packsByCategory = new SparseArray<>();
    /**
     * The same list instance the filter adapter holds; retrievePacksFiltered refills it in place,
     * then setPackStoreDescList is called to refresh the adapter.
     */
    private List<PackStoreDesc> currentPacksFiltered = new ArrayList<>();

    /**
     * Single player shared by all previews; it is null between onStop and the next onStart or
     * onCreateView.
     */
    private MediaPlayer previewPlayer = new MediaPlayer();
    /**
     * Banner adapter position whose preview is playing, or -1 when none is.
     */
    private int currentAdapterPositionPlaying = -1;
    private PackStoreAdapter filterPackStoreAdapter;
    private PackStoreBannerAdapter recentPackStoreAdapter;

    private Handler mainHandler = new Handler();
    /**
     * Reschedules itself every 200 ms only while the player is playing, so pausing, resetting or
     * releasing the player ends the polling.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
            if (previewPlayer != null && previewPlayer.isPlaying()) {
                mainHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * With no args the loader gets a null map; otherwise the cast expects the LinkedHashMap stored
     * by parseInAppJSON.
     */
    @Override
    @NonNull
    public Loader<Map<String, PackStoreDesc>> onCreateLoader(int id, @Nullable Bundle args) {

        if (args == null) {
            return new StorePackLoader(getActivity(), null);
        }

        return new StorePackLoader(getActivity(), (LinkedHashMap<String, PackStoreDesc>) args.getSerializable(LOADER_PACKS_MAP_KEY));
    }

    /** Shows the empty view in place of the progress and the packs. */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        packsContainer.setVisibility(View.GONE);
    }

    /**
     * Rebuilds all derived lists from the loader's map. A null or empty map shows the empty view
     * instead of the packs.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Map<String, PackStoreDesc>> loader, Map<String, PackStoreDesc> data) {
        if (data != null && data.size() != 0) {
            emptyView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            packsContainer.setVisibility(View.VISIBLE);

            // Lists are cleared first so that each reload replaces the data rather than adding to
            // it.
            allPackStoreDescList.clear();
            allPackStoreDescList.addAll(data.values());

            packsByCategory.clear();
            List<PackStoreDesc> categoryList;
            for (PackStoreDesc packStoreDesc : allPackStoreDescList) {
                categoryList = packsByCategory.get(packStoreDesc.genreCategoryID);
                if (categoryList == null) {
                    categoryList = new ArrayList<>();
                    packsByCategory.append(packStoreDesc.genreCategoryID, categoryList);
                }
                categoryList.add(packStoreDesc);
            }

            // The copy is sorted newest first and its head is taken: with 25 packs the banner gets
            // the 10 newest, with 4 packs it gets all 4.
            List<PackStoreDesc> dateSortPack = new ArrayList<>(allPackStoreDescList);
            List<PackStoreDesc> sublist = new ArrayList<>();
            int countAdded = 0;
            Collections.sort(dateSortPack, new Comparator<PackStoreDesc>() {
                @Override
                public int compare(PackStoreDesc lhs, PackStoreDesc rhs) {
                    // Comparing rhs to lhs reverses natural order, giving descending creation
                    // time.
                    return Long.compare(rhs.creationTimeInMs, lhs.creationTimeInMs);
                }
            });

            for (PackStoreDesc packStoreDesc : dateSortPack) {
                sublist.add(packStoreDesc);
                countAdded++;
                if(countAdded >= LIMIT_LATEST)
                    break;
            }
            // Runs before the adapters are touched, so the main list shows the current filter and
            // search text right away.
            retrievePacksFiltered();

            // Adapters are created on the first load and only given new lists on later loads.
            if (recentPackStoreAdapter == null) {
                recentPackStoreAdapter = new PackStoreBannerAdapter(sublist, onPackClickListener);
                recentRecyclerView.setAdapter(recentPackStoreAdapter);
            } else {
                recentPackStoreAdapter.setPackStoreDescList(sublist);
            }

            if (filterPackStoreAdapter == null) {
                filterPackStoreAdapter = new PackStoreAdapter(currentPacksFiltered, onPackClickListener, R.layout.card_pack_large);
                filterRecyclerView.setAdapter(filterPackStoreAdapter);
            } else {
                filterPackStoreAdapter.setPackStoreDescList(currentPacksFiltered);
            }
        } else {
            showEmptyView();
        }
    }

    /**
     * Only the essential pack purchase changes this screen: its price is hidden, the check mark
     * shown, and the bank list of samples manager 0 refreshed.
     */
    @Override
    public void onSuccessTransaction(String iabProductId) {
        if (TextUtils.equals(iabProductId, "sampler_essential_pack")) {
            essentialPackBanner.findViewById(R.id.inapp_price).setVisibility(View.GONE);
            essentialPackBanner.findViewById(R.id.inapp_check).setVisibility(View.VISIBLE);
            DjMixSession.instance.samplesManager(0).refreshBankList();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Map<String, PackStoreDesc>> loader) {
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_store_packs, container, false);

        // onStop may have released the player; it is recreated before the stream type is set.
        if (previewPlayer == null) {
            previewPlayer = new MediaPlayer();
        }
        previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        packsContainer = inflatedView.findViewById(R.id.packs_container);
        emptyView = (TextView) inflatedView.findViewById(android.R.id.empty);
        progressContainer = inflatedView.findViewById(R.id.progress_container);

        // Progress stays visible until onLoadFinished or a failure path shows the packs or the
        // empty view.
        emptyView.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        packsContainer.setVisibility(View.GONE);

        filterSearchView = (SearchView) inflatedView.findViewById(R.id.filter_packs_search);
        filterSearchView.setOnQueryTextListener(mOnQueryTextListener);
        // The view opens expanded when restored search text exists. If setQuery fires
        // onQueryTextChange, manageTextChange sees identical text and returns false, so no extra
        // filtering happens.
        filterSearchView.setIconifiedByDefault(TextUtils.isEmpty(filterSearchText));
        filterSearchView.setQuery(filterSearchText, false);
        // When the search field loses focus, the full-screen system UI flags are applied again to
        // the decor view; the activity check covers focus changes while detached.
        filterSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && getActivity() != null) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | 0x00001000);
                }
            }
        });

        recentRecyclerView = (RecyclerView) packsContainer.findViewById(R.id.new_packs_rv);
        // Nested scrolling is turned off so this list doesn't scroll on its own inside the outer
        // container.
        recentRecyclerView.setNestedScrollingEnabled(false);

        // After the view is recreated, adapters that already hold data are reattached.
        if (recentPackStoreAdapter != null) {
            recentRecyclerView.setAdapter(recentPackStoreAdapter);
        }

        filterRecyclerView = (RecyclerView) packsContainer.findViewById(R.id.filter_packs_rv);
        filterRecyclerView.setNestedScrollingEnabled(false);

        if (filterRecyclerView != null) {
            filterRecyclerView.setAdapter(filterPackStoreAdapter);
        }

        filterPack = (TextView) packsContainer.findViewById(R.id.filter_packs_btn);
        filterPack.setText(R.string.all);
        // The popup combines the static entries from the menu resource with one entry per category
        // in group 1, using the category ID as item ID and "name (count)" as title; a category
        // holding 5 packs shows as its name followed by "(5)".
        filterPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu sortMenu = new PopupMenu(getActivity(), v, Gravity.CENTER);
                sortMenu.getMenuInflater().inflate(R.menu.pack_store_filter_menu, sortMenu.getMenu());
                Menu subMenuGenre = sortMenu.getMenu();
                for (int indexCategory = 0; indexCategory < packsByCategory.size(); indexCategory++) {
                    int key = packsByCategory.keyAt(indexCategory);
                    int categoryCount = packsByCategory.valueAt(indexCategory).size();
                    subMenuGenre.add(1, key, 100,
                            getString(PackUtils.getCategoryResFromID(key)) + " (" + categoryCount + ")");
                }
                sortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        filterPack.setText(PackUtils.getCategoryResFromID(item.getItemId()));
                        if (filterPackStoreAdapter != null) {
                            filterPackStoreAdapter.setPackStoreDescList(packsByCategory.get(item.getItemId()));
                        }
                        return true;
                    }
                });
                // Items in group Menu.NONE are matched against the all and date entries, and any
                // other item of that group is not handled. Items in other groups are the category
                // entries, and their item ID becomes currentFilter.
                sortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getGroupId() == Menu.NONE) {
                            switch (item.getItemId()) {
                                case R.id.sort_all:
                                    currentFilter = FILTER_ALL;
                                    filterPack.setText(R.string.all);
                                    break;
                                case R.id.sort_date:
                                    currentFilter = FILTER_DATE;
                                    filterPack.setText(R.string.recent);
                                    break;
                                default:
                                    return false;
                            }
                        } else {
                            currentFilter = item.getItemId();
                            filterPack.setText(PackUtils.getCategoryResFromID(item.getItemId()));
                        }
                        // Recomputes the list with the search text still applied, then pushes it
                        // to the adapter.
                        retrievePacksFiltered();
                        if (filterPackStoreAdapter != null) {
                            filterPackStoreAdapter.setPackStoreDescList(currentPacksFiltered);
                        }
                        return true;
                    }
                });
                sortMenu.show();
            }
        });

        essentialPackBanner = inflatedView.findViewById(R.id.promo_content);
        essentialPackPrice = (TextView) inflatedView.findViewById(R.id.inapp_price);
        // In the full app the banner is hidden but still set up below.
        if (InAppBillingManager.FULL_APP) {
            essentialPackBanner.setVisibility(View.GONE);
        }
        if (InAppBillingManager.isInAppPurchased("sampler_essential_pack")) {
            essentialPackBanner.findViewById(R.id.inapp_price).setVisibility(View.GONE);
            essentialPackBanner.findViewById(R.id.inapp_check).setVisibility(View.VISIBLE);
        } else {
            // Both the banner and its price start the purchase; the activity check is needed
            // because the billing flow requires an activity.
            View.OnClickListener buyEssentialKit = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null) return;
                    CrossDJApplication.iabManager.buyInapp("sampler_essential_pack", getActivity());
                }
            };
            essentialPackBanner.setOnClickListener(buyEssentialKit);
            essentialPackPrice.setOnClickListener(buyEssentialKit);
            manageEssentialPackPrice();
        }

        // Starts a new catalog fetch each time the view is created.
        parseInAppJSON();

        return inflatedView;
    }

    /**
     * With no description for the essential pack, the price is hidden. Otherwise the text is set
     * once the billing inventory query reports: a failed query hides the price, and a successful
     * one shows the pack's total price struck through, followed by the pack's own price string.
     */
    private void manageEssentialPackPrice() {
        final InAppDesc inAppDesc = InAppBillingManager.getInappDesc("sampler_essential_pack");
        if (inAppDesc == null) {
            essentialPackPrice.setVisibility(View.GONE);
        } else {
            CrossDJApplication.iabManager.registerOrCallQueryInventoryListener(new InAppBillingManager.QueryInAppBillingListener() {

                @Override
                public void onQueryDone(boolean success) {
                    if (!success) {
                        essentialPackPrice.setVisibility(View.GONE);
                        return;
                    }
                    double essentialPrice = CrossDJApplication.iabManager.totalEssentialPackPrice;
                    String priceStr = null;
                    String currencyCode = CrossDJApplication.iabManager.getCurrency();
                    // With no currency code only the in-app price is shown, without strikethrough.
                    if (TextUtils.isEmpty(currencyCode)) {
                        essentialPackPrice.setText(inAppDesc.getInAppPrice());
                    } else {
                        Currency currency = Currency.getInstance(currencyCode);
                        try {
                            // Formats the total in the default locale with the billing currency;
                            // with a US locale and a total of 12.0 in USD this gives "$12.00".
                            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                            format.setCurrency(currency);
                            priceStr = format.format(essentialPrice);
                        } catch (Exception e) {
                            // Fallback truncates to an integer and appends the symbol, so 12.99
                            // with symbol "€" becomes "12€".
                            priceStr = String.valueOf((int) essentialPrice) + currency.getSymbol();
                        }
                        essentialPackPrice.setText(priceStr + "    " + inAppDesc.getInAppPrice(), TextView.BufferType.SPANNABLE);
                        Spannable spannable = (Spannable) essentialPackPrice.getText();
                        // The strikethrough spans only the total price's characters, leaving the
                        // spacing and the real price unmarked.
                        spannable.setSpan(new StrikethroughSpan(), 0, priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            });
        }
    }

    /**
     * ALL returns the shared list itself, which the caller copies; DATE returns a new newest-first
     * copy; any other value returns the stored list for that category ID.
     */
    private List<PackStoreDesc> getPacksByCategory() {
        if (currentFilter == FILTER_ALL) {
            return allPackStoreDescList;
        } else if (currentFilter == FILTER_DATE) {
            List<PackStoreDesc> dateSortPack = new ArrayList<>(allPackStoreDescList);
            Collections.sort(dateSortPack, new Comparator<PackStoreDesc>() {
                @Override
                public int compare(PackStoreDesc lhs, PackStoreDesc rhs) {
                    return Long.compare(rhs.creationTimeInMs, lhs.creationTimeInMs);
                }
            });
            return dateSortPack;
        } else {
            return packsByCategory.get(currentFilter);
        }
    }

    /**
     * Fills currentPacksFiltered from the current filter, then narrows it by search text when
     * there is any.
     */
    private void retrievePacksFiltered() {
        currentPacksFiltered.clear();
        currentPacksFiltered.addAll(getPacksByCategory());

        if (!TextUtils.isEmpty(filterSearchText)) {
            filterPacksBySearchText(filterSearchText, currentPacksFiltered);
        }
    }

    /**
     * Keeps a pack when the lowercased search text is a substring of its title, description,
     * localized category name or subcategory; the negated chain of "does not contain" tests is an
     * OR of matches. Null description or subcategory counts as no match. Searching "house" keeps a
     * pack whose category name contains "House". Survivors are written back into the same list in
     * their original order.
     */
    private void filterPacksBySearchText(@NonNull String searchText, @NonNull List<PackStoreDesc> filteredList) {
        List<PackStoreDesc> packStoreDescList = new ArrayList<>();
        searchText = searchText.toLowerCase();
        for (PackStoreDesc descToCompare : filteredList) {
            if (!(!descToCompare.packTitle.toLowerCase().contains(searchText)
                    && (descToCompare.packDescription == null || !descToCompare.packDescription.toLowerCase().contains(searchText))
                    && !getString(PackUtils.getCategoryResFromID(descToCompare.genreCategoryID)).toLowerCase().contains(searchText)
                    && (descToCompare.subCategory == null || !descToCompare.subCategory.toLowerCase().contains(searchText)))) {
                packStoreDescList.add(descToCompare);
            }
        }
        filteredList.clear();
        filteredList.addAll(packStoreDescList);
    }

    /**
     * With no active or connecting network the empty view is shown and nothing is requested.
     * Otherwise a new request queue is made for this one request and stopped when either callback
     * fires.
     */
    public void parseInAppJSON() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            showEmptyView();
            return;
        }

        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, System.getProperty("crossdj.packs.url", "https://resources.packstore.example/crossDJ/inapps/inapps2.json"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                queue.stop();
                Activity activity = getActivity();
                // The response is dropped once the activity is gone, since the loader and views
                // need it.
                if (activity == null || activity.isDestroyed()) {
                    return;
                }

                if (response == null) {
                    showEmptyView();
                    return;
                }

                // Parsing and the loader restart wait until the billing inventory query has
                // reported, whether it succeeded or not.
                CrossDJApplication.iabManager.registerOrCallQueryInventoryListener(new InAppBillingManager.QueryInAppBillingListener() {
                    @Override
                    public void onQueryDone(boolean success) {
                        try {
                            LinkedHashMap<String, PackStoreDesc> packStoreDescList = retrievePacksMap(response);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable(LOADER_PACKS_MAP_KEY, packStoreDescList);

                            // restartLoader replaces any earlier load with this map under loader
                            // id 0.
                            getLoaderManager().restartLoader(0, bundle, CrossDJStorePackFragment.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing required field anywhere in the catalog aborts the whole
                            // parse and leaves the empty view.
                            showEmptyView();
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                error.printStackTrace();
                showEmptyView();
            }
        });

        queue.add(jsonObjectRequest);
    }

    /**
     * Builds a map from SKU to pack in catalog order. A repeated SKU overwrites the earlier value
     * but keeps its first position. The fields read with getString or getInt are required: if one
     * is missing, a JSONException leaves this method.
     */
    public LinkedHashMap<String, PackStoreDesc> retrievePacksMap(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("inapp");
        int nbrResults = jsonArray.length();
        LinkedHashMap<String, PackStoreDesc> packStoreDescList = new LinkedHashMap<>();

        for (int i = 0; i < nbrResults; i++) {
            JSONObject jsonPackObject = jsonArray.getJSONObject(i);

            // Verify that the pack is active for android
            if (!jsonPackObject.optBoolean("inactive_android", false)) {
                String sku = jsonPackObject.getString("inapplink");
                PackStoreDesc packStoreDesc = new PackStoreDesc(sku);

                packStoreDesc.priceStr = "3.99 $"; // placeholder price
                packStoreDesc.packTitle = jsonPackObject.getString("title");
                packStoreDesc.packDescription = jsonPackObject.getString("short description");
                // Required integer; a missing or non-numeric value throws.
                packStoreDesc.priceDiscount = jsonPackObject.getInt("discount_android");

                //compute main category infos for grouping
                packStoreDesc.genreCategoryID = jsonPackObject.optInt("category", 26);
                // optString gives an empty string when the field is absent, so subCategory is
                // never null from this parser.
                packStoreDesc.subCategory = jsonPackObject.optString("subcategoryDescription");

                // Retrieve url
                packStoreDesc.artworkURL = jsonPackObject.getString("artwork_272").replace(" ", "%20");
                packStoreDesc.artworkHighURL = jsonPackObject.getString("artwork_652").replace(" ", "%20");
                packStoreDesc.cellArtworkURL = jsonPackObject.getString("cellartwork_652").replace(" ", "%20");
                packStoreDesc.previewURL = jsonPackObject.getString("preview").replace(" ", "%20");
                packStoreDesc.downloadURL = jsonPackObject.getString("resourcelink").replace(" ", "%20");

                //find out the pack type
                String optString = jsonPackObject.optString("type", "pack");
                // A "pack_crossdj" type gets 6 samples and type 1 or 0 depending on an exact "yes"
                // in "preload". Any other type, including a missing one, gets 24 samples and type
                // 2.
                if("pack_crossdj".equals(optString)) {
                    packStoreDesc.packNumSamples = 6;
                    optString = jsonPackObject.optString("preload", "no"); //case sensitive
                    if("yes".equals(optString)) {
                        //preloaded sample pack
                        packStoreDesc.packType = 1;
                    } else {
                        //non preloaded sample pack
                        packStoreDesc.packType = 0;
                    }
                } else {
                    packStoreDesc.packNumSamples = 24;
                    packStoreDesc.packType = 2;
                }

                String creationDate = "yyyy/MM/dd";
                // A missing date field yields an empty string, which fails to parse; the pack is
                // still kept with creationTimeInMs left at whatever PackStoreDesc set.
                SimpleDateFormat format = new SimpleDateFormat(creationDate, Locale.US);
                String theDate = jsonPackObject.optString("date creation");
                try {
                    Date date = format.parse(theDate);
                    packStoreDesc.creationTimeInMs = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                packStoreDescList.put(sku, packStoreDesc);
            }
        }
        return packStoreDescList;
    }

    /**
     * Recreates the player released in onStop when the fragment comes back without a new view.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (previewPlayer == null) {
            previewPlayer = new MediaPlayer();
            previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Releasing and nulling the player also ends updateTimeRunnable, which checks it for null. A
     * focused search view is collapsed so it doesn't reopen with focus.
     */
    @Override
    public void onStop() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }

        if (filterSearchView.hasFocus()) {
            filterSearchView.clearFocus();
            filterSearchView.setIconified(true);
        }

        super.onStop();
    }

    /**
     * Only the search text is saved; the category filter starts again at all.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FILTER_SEARCH_KEY, filterSearchText);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            filterSearchText = savedInstanceState.getString(FILTER_SEARCH_KEY);
        }
    }

    /**
     * Only a playing preview is stopped and reset here, clearing the playing marker in the banner
     * adapter.
     */
    @Override
    public void onPause() {
        //on pause stop preview
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.pause();
            previewPlayer.stop();
            previewPlayer.reset();
            currentAdapterPositionPlaying = -1;
            if (recentPackStoreAdapter != null)
                recentPackStoreAdapter.setCurrentPlayingInAppSku(null);
        }
        super.onPause();
    }

    /**
     * Clicks on the preview control toggle a preview; any other click opens the details activity
     * with the pack passed as an extra.
     */
    OnPackClickListener onPackClickListener = new OnPackClickListener() {
        @Override
        public void onPackClick(final PackStoreDesc packStoreDesc, View view, final RecyclerView.ViewHolder viewHolder, final int position) {
            if (view.getId() == R.id.pack_preview) {
                // The current preview is always stopped first, so clicking the same position again
                // only stops it.
                stopAndResetPreviewPlayer();

                if (currentAdapterPositionPlaying == position) {
                    recentPackStoreAdapter.setCurrentPlayingInAppSku(null);
                    currentAdapterPositionPlaying = -1;
                    return;
                }
                currentAdapterPositionPlaying = position;
                recentPackStoreAdapter.setCurrentPlayingInAppSku(packStoreDesc.productID);
                if (previewPlayer == null) return;
                // Listeners are set again on each preview. The player is prepared asynchronously
                // from the preview URL, and onPrepared starts it, sets the bar's maximum to the
                // duration and starts progress polling.
                previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (recentRecyclerView == null) return;
                        Activity activity = getActivity();
                        if (activity == null) return;
                        mp.start();
                        // The holder is looked up in the banner list, so progress is shown there;
                        // if the item is off screen it is skipped.
                        PackStoreBannerAdapter.PackViewHolder packViewHolder = (PackStoreBannerAdapter.PackViewHolder) recentRecyclerView.findViewHolderForAdapterPosition(currentAdapterPositionPlaying);
                        if (packViewHolder == null) return;
                        packViewHolder.packPreviewBar.setMax(mp.getDuration());
                        packViewHolder.packPreviewBar.setProgress(previewPlayer.getCurrentPosition());
                        mainHandler.postDelayed(updateTimeRunnable, 200);
                    }
                });
                // On completion the player returns to idle and the playing marker is cleared.
                previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        previewPlayer.reset();
                        currentAdapterPositionPlaying = -1;
                        if (recentPackStoreAdapter != null)
                            recentPackStoreAdapter.setCurrentPlayingInAppSku(null);
                    }
                });
                try {
                    previewPlayer.setDataSource(packStoreDesc.previewURL);
                    previewPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    currentAdapterPositionPlaying = -1;
                    recentPackStoreAdapter.setCurrentPlayingInAppSku(null);
                }
                return;
            }
            Intent intent = new Intent(getContext(), CrossDJStorePackDetailsActivity.class);
            intent.putExtra("pack_desc_key", packStoreDesc);
            startActivity(intent);
        }
    };

    /**
     * reset is called in every state so that setDataSource can be called on the player next.
     */
    private void stopAndResetPreviewPlayer() {
        if (previewPlayer != null) {
            if (previewPlayer.isPlaying()) {
                previewPlayer.pause();
                previewPlayer.stop();
            }
            previewPlayer.reset();
        }
    }

    /**
     * Does nothing when no preview is playing, the player is released or the playing item's holder
     * is not on screen.
     */
    private void updateProgressBar() {
        if (recentRecyclerView == null || currentAdapterPositionPlaying < 0 || previewPlayer == null)
            return;
        PackStoreBannerAdapter.PackViewHolder packViewHolder = (PackStoreBannerAdapter.PackViewHolder) recentRecyclerView.findViewHolderForAdapterPosition(currentAdapterPositionPlaying);
        if (packViewHolder == null) return;
        packViewHolder.packPreviewBar.setProgress(previewPlayer.getCurrentPosition());
    }

    /**
     * When the system download provider is disabled, a snackbar offers to open its app details,
     * falling back to the app list. Otherwise, given a non-empty import directory and mounted
     * external storage, it queues the pack's file under that directory, named after the last path
     * segment of its URL. The download ID is then registered with the product ID.
     */
    public void downloadPack(PackStoreDesc packStoreDesc) {
        int downloadSettings = getContext().getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

        boolean issueDownloadService = downloadSettings == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                downloadSettings == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                downloadSettings == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;

        if (issueDownloadService) {
            View.OnClickListener openDownloadSettings = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:com.android.providers.downloads"));
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        getContext().startActivity(intent);
                    }
                }
            };

            Snackbar.make(getView(), R.string.issue_download_service, Snackbar.LENGTH_LONG)
                    .setAction(getContext().getString(R.string.enable_it), openDownloadSettings).show();
            return;
        }

        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(packStoreDesc.downloadURL);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        request.setTitle(packStoreDesc.packTitle);

        String privateImportDir = CrossDJSamplePacksManager.getInstance().getPrivateImportDir(getContext());
        if (TextUtils.isEmpty(privateImportDir)) {
            Toast.makeText(getContext(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(getContext(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
            return;
        }
        request.setDestinationInExternalFilesDir(getContext(), privateImportDir, downloadUri.getLastPathSegment());
        // enqueue returns the ID the system reports on completion, which is why it is stored with
        // the product ID.
        final long longForQuery = downloadManager.enqueue(request);
        CrossDJSamplePacksManager.getInstance().putNewDownload(longForQuery, packStoreDesc.productID);
    }

    /**
     * Returns false with no refiltering when the activity is gone, the text is identical, or both
     * old and new are empty (null and "" count alike). Going from "ho" to "hou" stores the text
     * and refilters. Before the first load the text is only stored, and onLoadFinished applies it.
     */
    protected boolean manageTextChange(String newText) {
        if (getActivity() == null) return false;
        boolean changedTextFilter;
        changedTextFilter = TextUtils.isEmpty(filterSearchText) && TextUtils.isEmpty(newText);
        if (TextUtils.equals(newText, filterSearchText) || changedTextFilter) {
            return false;
        } else {
            filterSearchText = newText;
        }
        if (filterPackStoreAdapter == null) return true;
        retrievePacksFiltered();
        filterPackStoreAdapter.setPackStoreDescList(currentPacksFiltered);
        return true;
    }

    /**
     * Adapters report the clicked view as well as the pack, so the fragment can tell the preview
     * control from the rest of the card.
     */
    public interface OnPackClickListener {
        void onPackClick(PackStoreDesc packStoreDesc, View view, RecyclerView.ViewHolder viewHolder, int position);
    }
}
