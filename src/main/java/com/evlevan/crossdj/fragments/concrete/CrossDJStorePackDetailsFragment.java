/*
 * Shows one store sample pack from a PackStoreDesc and lets the user buy it, stream a preview and
 * download it. The descriptor arrives through the arguments or saved state and must be present
 * before onCreateView, which reads its fields straight away. checkCurrentPackState chooses between
 * the buy button, the download button and the owned check from the price, the ownership flag and
 * the content provider row. A preview plays through one MediaPlayer that onStop releases and
 * onStart recreates; a Handler polls its position every 200 ms. Downloads go through the system
 * DownloadManager and are polled every 400 ms, while the billing and download listener callbacks
 * refresh the state.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.utils.PackUtils;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.evlevan.crossdj.samplepacks.CrossDJSamplePacksManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public final class CrossDJStorePackDetailsFragment extends Fragment implements InAppBillingManager.InAppBillingListener, CrossDJSamplePacksManager.DownloadListener {
    public static final String PACK_DESC_KEY = "pack_desc_key";

    /**
     * Bound to the thread that constructs the fragment; both polling runnables and their re-posts
     * run here.
     */
    private Handler mainHandler = new Handler();

    private PackStoreDesc packStoreDesc;

    private ImageButton packDownloadBtn;
    private ProgressBar packDownloadProgress;
    private ImageView packOwnedCheck;
    private ImageView packCancelDownloadBtn;
    private Button packBuyBtn;
    private TextView packsNumSamples;

    private View packPreviewPlayBtn;
    private ProgressBar packPreviewProgressBar;
    private ProgressBar packPreviewLoading;

    /**
     * Keeps rescheduling itself only while the player is playing, so the loop stops by itself once
     * playback ends, is reset or the player is released.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
            if(previewPlayer != null && previewPlayer.isPlaying())
                mainHandler.postDelayed(this, 200);
        }
    };

    /**
     * Polls the download of this pack. A negative ID means no download is recorded, and the method
     * returns without re-posting, which ends the loop. It hides the buy and download buttons on
     * every pass so they stay hidden while progress is shown.
     */
    private Runnable updateDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            if(packStoreDesc == null || getActivity() == null)
                return;

            long downloadID = CrossDJSamplePacksManager.getInstance().getDownloadIDFromSku(packStoreDesc.productID);
            if(downloadID < 0) {
                return;
            }
            packDownloadBtn.setVisibility(View.GONE);
            packBuyBtn.setVisibility(View.INVISIBLE);
            checkDownloadStatus(downloadID);
            mainHandler.postDelayed(this, 400);
        }
    };

    /**
     * Created with the fragment; onStop releases it and sets it to null, and onStart creates a new
     * one.
     */
    private MediaPlayer previewPlayer = new MediaPlayer();
    /**
     * Set only once onPrepared starts playback, and cleared on completion, on pause and when
     * previewPack stops a running preview.
     */
    private boolean isPlaying;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            retrieveInfosFromBundle(savedInstanceState);
        }
        else if(getArguments() != null) {
            retrieveInfosFromBundle(getArguments());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the descriptor lets onCreate restore it when the fragment is recreated, without
        // going back to the arguments.
        outState.putParcelable(PACK_DESC_KEY, packStoreDesc);
    }

    @SuppressWarnings("CheckResult")
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_pack_details, container, false);

        packBuyBtn = (Button) rootView.findViewById(R.id.pack_buy);
        packBuyBtn.setText(packStoreDesc.priceStr);
        packBuyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrossDJApplication.iabManager.buyInapp(packStoreDesc.productID, getActivity());
            }
        });


        TextView packDescription = (TextView) rootView.findViewById(R.id.pack_desc);
        packDescription.setText(packStoreDesc.packDescription);
        TextView packTitleTV = (TextView) rootView.findViewById(R.id.pack_title);
        packTitleTV.setText(packStoreDesc.packTitle);

        ImageView packImageView = (ImageView) rootView.findViewById(R.id.pack_artwork);

        packPreviewProgressBar = (ProgressBar) rootView.findViewById(R.id.pack_preview_progress);
        packPreviewPlayBtn = rootView.findViewById(R.id.pack_preview);
        packPreviewLoading = (ProgressBar) rootView.findViewById(R.id.pack_preview_loading);

        packsNumSamples = (TextView) rootView.findViewById(R.id.num_samples_tv);
        // Formats the num_samples string resource with the pack's sample count.
        packsNumSamples.setText(getString(R.string.num_samples, packStoreDesc.packNumSamples));

        packPreviewPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewPack();
            }
        });

        Picasso.get().load(packStoreDesc.artworkHighURL).into(packImageView);

        int categoryResID = PackUtils.getCategoryResFromID(packStoreDesc.genreCategoryID);
        String categoryText = getContext().getString(categoryResID);

        // Draws the tag icon lower than the default span placement. The vertical offset is bottom
        // minus the drawable's bottom bound minus half the font descent; with bottom 60, bounds
        // bottom 40 and descent 10, the icon is translated down by 60 - 40 - 5 = 15.
        ImageSpan hashTagSpan = new ImageSpan(getActivity(), R.drawable.picto_tag, ImageSpan.ALIGN_BOTTOM) {
            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                Drawable drawable = getDrawable();
                canvas.save();
                int transY = bottom - drawable.getBounds().bottom - paint.getFontMetricsInt().descent / 2;
                canvas.translate(x, transY);
                drawable.draw(canvas);
                canvas.restore();
            }
        };

        // Builds a text that always starts with a space, which the icon span replaces. With
        // subcategory "House" and tags [a, b] the result is "   #House #a #b"; with no subcategory
        // it is "  #a #b"; with neither, no text is built and the tags view is left untouched.
        StringBuilder tagsSB = null;

        if(!TextUtils.isEmpty(packStoreDesc.subCategory)) {
            tagsSB = new StringBuilder();
            tagsSB.append("   #").append(packStoreDesc.subCategory);
        }

        if(packStoreDesc.tags != null) {
            if(tagsSB == null)
                tagsSB = new StringBuilder(" ");
            tagsSB.append(" ");
            for(String tag : packStoreDesc.tags)
                tagsSB.append("#").append(tag).append(" ");
            // Drops the trailing space after the last tag; when the tag list is empty it drops the
            // separator space appended above.
            tagsSB.deleteCharAt(tagsSB.length() - 1);
        }

        if(tagsSB != null) {
            TextView tagsTV = (TextView) rootView.findViewById(R.id.pack_tags);
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(tagsSB.toString());
            // The span covers only character 0, a space, so the icon replaces it and the following
            // text stays plain.
            spannable.setSpan(hashTagSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tagsTV.setText(spannable);
        }

        packDownloadBtn = (ImageButton) rootView.findViewById(R.id.pack_download_btn);
        packDownloadProgress = (ProgressBar) rootView.findViewById(R.id.pack_download_progress);
        packOwnedCheck = (ImageView) rootView.findViewById(R.id.pack_owned_check);
        packCancelDownloadBtn = (ImageView) rootView.findViewById(R.id.pack_download_cancel);

        // Restores the download button before cancelling, so the UI changes even when no download
        // ID is recorded and the cancel does nothing.
        packCancelDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                packDownloadBtn.setVisibility(View.VISIBLE);
                packDownloadProgress.setVisibility(View.GONE);
                packCancelDownloadBtn.setVisibility(View.GONE);
                cancelPackDownload();
            }
        });

        // Shows the progress bar at 0 right away; downloadPack then starts polling, which updates
        // it.
        packDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                packDownloadBtn.setVisibility(View.GONE);
                packDownloadProgress.setVisibility(View.VISIBLE);
                packDownloadProgress.setProgress(0);
                packCancelDownloadBtn.setVisibility(View.VISIBLE);
                downloadPack();
            }
        });

        checkCurrentPackState();

        return rootView;
    }

    /**
     * A pack that is not owned and not fully discounted (priceDiscount below 100) shows the buy
     * button. Otherwise, pack type 1 shows the owned check and returns without consulting the
     * provider, and other types show the download button. A provider row whose directory still
     * exists then overrides either choice with the owned check.
     */
    private void checkCurrentPackState() {
        boolean skuDownloaded = false;
        String productID = packStoreDesc.productID;
        // The projection holds only local_path, so column 0 below is that path.
        Cursor cursor = getActivity().getContentResolver().query(CrossMediaStore.SamplePacks.CONTENT_URI, new String[]{"local_path"}, "product_id=?", new String[]{productID}, null);
        boolean ownedByUser = packStoreDesc.ownedByUser;

        if(packStoreDesc.priceDiscount < 100 && !ownedByUser) {
            packBuyBtn.setVisibility(View.VISIBLE);
            packOwnedCheck.setVisibility(View.GONE);
            packDownloadBtn.setVisibility(View.GONE);
            packDownloadProgress.setVisibility(View.GONE);
        }
        else {
            if(packStoreDesc.packType == 1) {
                packBuyBtn.setVisibility(View.INVISIBLE);
                packOwnedCheck.setVisibility(View.VISIBLE);
                packDownloadBtn.setVisibility(View.GONE);
                packDownloadProgress.setVisibility(View.GONE);
                // The cursor is opened before the branch, so this early return must close it
                // itself.
                if(cursor != null)
                    cursor.close();
                return;
            }
            else {
                packBuyBtn.setVisibility(View.INVISIBLE);
                packOwnedCheck.setVisibility(View.GONE);
                packDownloadBtn.setVisibility(View.VISIBLE);
                packDownloadProgress.setVisibility(View.GONE);
            }
        }
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                String storedIntoDir = cursor.getString(0);
                File packDir = DjMixSession.instance.samplesManager(0).getSampleBankDir(storedIntoDir);
                if(packDir.exists()) {
                    skuDownloaded = true;
                }
                else {
                    ContentResolver contentResolver = getContext().getContentResolver();
                    // The directory behind the row is gone, so the row is deleted and the pack is
                    // left showing the download button.
                    contentResolver.delete(CrossMediaStore.SamplePacks.CONTENT_URI, "product_id=?", new String[]{productID});
                }
            }
            cursor.close();
        }
        if(skuDownloaded) {
            packBuyBtn.setVisibility(View.INVISIBLE);
            packOwnedCheck.setVisibility(View.VISIBLE);
            packDownloadBtn.setVisibility(View.GONE);
            packDownloadProgress.setVisibility(View.GONE);
        }
    }

    private void retrieveInfosFromBundle(@NonNull Bundle savedInstanceState) {
        // Leaves packStoreDesc null when the key is missing, while onCreateView and onStart both
        // read its fields.
        packStoreDesc = savedInstanceState.getParcelable(PACK_DESC_KEY);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replaces the player released in the previous onStop.
        if(previewPlayer == null)
            previewPlayer = new MediaPlayer();
        CrossDJSamplePacksManager.getInstance().setDownloadListener(this);

        long downloadID = CrossDJSamplePacksManager.getInstance().getDownloadIDFromSku(packStoreDesc.productID);
        // Picks up a download that was started earlier, for example before this fragment was
        // stopped, so its progress keeps showing.
        if(downloadID >= 0) {
            mainHandler.post(updateDownloadRunnable);
        }
        // Registered only between onStart and onStop, so purchase callbacks reach this fragment
        // only while it is started.
        CrossDJApplication.iabManager.registerInAppBillingListener(this);
    }

    @Override
    public void onStop() {
        CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
        if(previewPlayer != null) {
            previewPlayer.release();
            // With the field null, previewPack and updateProgressBar skip the player until onStart
            // creates a new one.
            previewPlayer = null;
        }

        CrossDJSamplePacksManager.getInstance().setDownloadListener(null);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Returns the player to idle and the controls to the play state, so no preview keeps
        // playing while the fragment is paused.
        if(previewPlayer != null) {
            if(previewPlayer.isPlaying()) {
                previewPlayer.pause();
                previewPlayer.stop();
            }
            previewPlayer.reset();
        }
        isPlaying = false;
        if(packPreviewPlayBtn != null) {
            packPreviewPlayBtn.setSelected(false);
            packPreviewPlayBtn.setVisibility(View.VISIBLE);
            packPreviewLoading.setVisibility(View.GONE);
            packPreviewProgressBar.setProgress(0);
        }
        super.onPause();
    }

    /**
     * Acts as a toggle. The player is always stopped and reset first. The play button's selected
     * state marks a preview that is loading or playing, so a tap while either is true only clears
     * the flags, and the reset above has already stopped the sound.
     */
    private void previewPack() {
        if(getActivity() == null || getActivity().isDestroyed() || previewPlayer == null)
            return;

        stopAndResetPreviewPlayer();
        if(!isPlaying && !packPreviewPlayBtn.isSelected()) {
            packPreviewPlayBtn.setSelected(true);
            packPreviewLoading.setVisibility(View.VISIBLE);
            packPreviewPlayBtn.setVisibility(View.INVISIBLE);
            previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Preparation is asynchronous and can finish after the activity is gone, so
                    // the views are not touched then.
                    if(getActivity() == null || getActivity().isDestroyed())
                        return;

                    packPreviewLoading.setVisibility(View.GONE);
                    packPreviewPlayBtn.setVisibility(View.VISIBLE);
                    mp.start();
                    isPlaying = true;
                    // Duration and position are both in milliseconds, so the bar's max and the
                    // values from updateProgressBar share one scale.
                    packPreviewProgressBar.setMax(mp.getDuration());
                    packPreviewProgressBar.setProgress(previewPlayer.getCurrentPosition());
                    mainHandler.postDelayed(updateTimeRunnable, 200);

                }
            });
            previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Returns the player to idle so the next previewPack can call setDataSource on
                    // it.
                    previewPlayer.reset();
                    isPlaying = false;
                    packPreviewPlayBtn.setSelected(false);
                    packPreviewProgressBar.setProgress(0);
                }
            });

            try {
                // setDataSource is only valid on an idle player, which the reset in
                // stopAndResetPreviewPlayer guarantees.
                previewPlayer.setDataSource(packStoreDesc.previewURL);
                previewPlayer.prepareAsync();
            } catch(IOException e) {
                e.printStackTrace();
                // On failure the loading spinner is swapped back for the play button and the
                // toggle is cleared, so the user can try again.
                packPreviewLoading.setVisibility(View.GONE);
                packPreviewPlayBtn.setVisibility(View.VISIBLE);
                packPreviewPlayBtn.setSelected(false);
            }
        }
        else {
            isPlaying = false;
            packPreviewPlayBtn.setSelected(false);
        }
    }

    private void stopAndResetPreviewPlayer() {
        if(previewPlayer != null) {
            if(previewPlayer.isPlaying()) {
                previewPlayer.pause();
                previewPlayer.stop();
            }
            previewPlayer.reset();
        }
        packPreviewProgressBar.setProgress(0);
    }

    private void updateProgressBar() {
        if(previewPlayer == null)
            return;
        long currentPos = previewPlayer.getCurrentPosition();
        packPreviewProgressBar.setProgress((int) currentPos);
    }

    /**
     * Reads one DownloadManager row by ID and sets the bar to the whole percentage done; 3,000,000
     * of 12,000,000 bytes gives 0.25, which becomes 25. A total of zero or less, which
     * DownloadManager reports while the size is unknown, leaves the bar as it is. When no row
     * exists, the stored mapping is removed and the download button is shown again.
     */
    private void checkDownloadStatus(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(query);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int bytesSoFar;
                int bytesTotal = cursor.getInt(bytesTotalIndex);
                if(bytesTotal <= 0) {
                    cursor.close();
                    return;
                }
                bytesSoFar = cursor.getInt(bytesSoFarIndex);
                float progression = (float) bytesSoFar / bytesTotal;
                int progressionInt = (int) (progression * 100);
                packDownloadProgress.setProgress(progressionInt);
            }
            else {
                CrossDJSamplePacksManager.getInstance().removeDownload(downloadId);
                packDownloadBtn.setVisibility(View.VISIBLE);
                packOwnedCheck.setVisibility(View.GONE);
            }
            cursor.close();
        }
    }

    /**
     * Needs a non-empty private import directory and mounted external storage; if either is
     * missing it shows an error toast and enqueues nothing. The file goes into that subfolder of
     * the app's external files directory, named after the URL's last path segment. The returned ID
     * is stored against the product ID so polling, cancelling and onStart can find it.
     */
    public void downloadPack() {
        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(packStoreDesc.downloadURL);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setTitle(packStoreDesc.packTitle);
        String privateImportDir = CrossDJSamplePacksManager.getInstance().getPrivateImportDir(getContext());

        if(TextUtils.isEmpty(privateImportDir)) {
            Toast.makeText(getContext(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
            return;
        }
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(getContext(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
            return;
        }

        request.setDestinationInExternalFilesDir(getContext(), privateImportDir, uri.getLastPathSegment());

        request.setTitle(packStoreDesc.packTitle);

        long downloadId = downloadManager.enqueue(request);

        CrossDJSamplePacksManager.getInstance().putNewDownload(downloadId, packStoreDesc.productID);
        mainHandler.post(updateDownloadRunnable);
    }

    private void cancelPackDownload() {
        CrossDJSamplePacksManager crossDJSamplePacksManager = CrossDJSamplePacksManager.getInstance();
        long downloadIDFromSku = crossDJSamplePacksManager.getDownloadIDFromSku(packStoreDesc.productID);
        // A negative ID means no download is recorded for this pack, so there is nothing to
        // cancel.
        if(downloadIDFromSku < 0)
            return;
        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Removes the download from the system, which stops it if it is still running, before the
        // local mapping is dropped.
        downloadManager.remove(downloadIDFromSku);

        crossDJSamplePacksManager.removeDownload(downloadIDFromSku);
        packDownloadBtn.setVisibility(View.VISIBLE);
        packOwnedCheck.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadDone(long downloadID, String localPath, boolean isReplacing) {
        if(getActivity() == null || getActivity().isDestroyed())
            return;

        // Progress and cancel controls are always hidden; isReplacing then decides between the
        // owned check and going back to the download button with an error toast.
        packDownloadProgress.setProgress(0);
        packDownloadProgress.setVisibility(View.GONE);
        packCancelDownloadBtn.setVisibility(View.GONE);
        packOwnedCheck.setVisibility(View.VISIBLE);

        if(!isReplacing) {
            packDownloadBtn.setVisibility(View.VISIBLE);
            packOwnedCheck.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.issue_download_pack), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onSuccessTransaction(String productId) {
        // Reacts only to a purchase of this pack's product; marking it owned makes
        // checkCurrentPackState switch from the buy button to the download button or the owned
        // check.
        if(TextUtils.equals(productId, packStoreDesc.productID)) {
            packStoreDesc.ownedByUser = true;
            checkCurrentPackState();
        }
    }
}
