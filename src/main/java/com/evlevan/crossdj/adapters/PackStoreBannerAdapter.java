/*
 * Shows store packs as banner rows, each with a preview button and progress bar, in a
 * RecyclerView. Taps on the row and on the preview button both go to the same OnPackClickListener
 * callback. The sku of the pack being previewed is held in currentPlayingInAppSku and matched
 * against each pack's productID during bind to set the preview button's selected state. Calls to
 * setPackStoreDescList or setCurrentPlayingInAppSku redraw every row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackFragment;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class PackStoreBannerAdapter extends RecyclerView.Adapter<PackStoreBannerAdapter.PackViewHolder> {

    private List<PackStoreDesc> packStoreDescList;
    private CrossDJStorePackFragment.OnPackClickListener onPackClickListener;
    /**
     * Product id of the pack whose preview is playing. Null when nothing has been set.
     */
    protected String currentPlayingInAppSku;

    public PackStoreBannerAdapter(@Nullable List<PackStoreDesc> packStoreDescList,
                                  @Nullable CrossDJStorePackFragment.OnPackClickListener onPackClickListener) {
        this.packStoreDescList = packStoreDescList;
        this.onPackClickListener = onPackClickListener;
    }

    public void setPackStoreDescList(List<PackStoreDesc> packStoreDescList) {
        this.packStoreDescList = packStoreDescList;
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public PackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_banner_pack, parent, false);
        return new PackViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull final PackViewHolder holder, int position) {
        final PackStoreDesc packStoreDesc = packStoreDescList.get(position);
        final Context context = holder.itemView.getContext();

        // Both listeners pass the clicked view v, so the callback can tell a row tap from a
        // preview-button tap.
        if (onPackClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPackClickListener.onPackClick(packStoreDesc, v, holder, holder.getAdapterPosition());
                }
            });
            holder.packPreviewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPackClickListener.onPackClick(packStoreDesc, v, holder, holder.getAdapterPosition());
                }
            });
        }

        holder.packTitle.setText(packStoreDesc.packTitle);

        // The discount badge follows the same rule as the other pack adapter: visible only for
        // values from 1 to 99, and kept in layout as INVISIBLE otherwise.
        if (packStoreDesc.priceDiscount > 0 && packStoreDesc.priceDiscount < 100) {
            holder.packDiscount.setVisibility(View.VISIBLE);
            holder.packDiscount.setText(context.getString(R.string.discount_text,
                    packStoreDesc.priceDiscount));
        } else {
            holder.packDiscount.setVisibility(View.INVISIBLE);
        }

        // TextUtils.equals treats two nulls as equal, so while no sku is set, a pack whose
        // productID is null also counts as playing.
        final boolean isCurrentlyPlaying = TextUtils.equals(currentPlayingInAppSku, packStoreDesc.productID);
        if (isCurrentlyPlaying) {
            holder.packPreviewBtn.setSelected(true);
        } else {
            holder.packPreviewBtn.setSelected(false);
            // Progress is reset only on rows that are not playing, so the playing row keeps
            // whatever progress was last set on its bar.
            holder.packPreviewBar.setProgress(0);
        }

        // The row shows cellArtworkURL, but only when artworkURL is non-empty. Otherwise any
        // pending load is cancelled and the image cleared.
        if (TextUtils.isEmpty(packStoreDesc.artworkURL)) {
            Picasso.get().cancelRequest(holder.packArtwork);
            holder.packArtwork.setImageBitmap(null);
        } else {
            Picasso.get().load(packStoreDesc.cellArtworkURL).into(holder.packArtwork);
        }

        holder.packPrice.setText(packStoreDesc.priceStr);
    }

    /**
     * A full redraw is used so that the row that stopped playing and the row that started both
     * rebind.
     */
    public void setCurrentPlayingInAppSku(String currentPlayingInAppSku) {
        this.currentPlayingInAppSku = currentPlayingInAppSku;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return packStoreDescList == null ? 0 : packStoreDescList.size();
    }

    @Override
    public long getItemId(int position) {
        // Position-based ids change whenever the list changes.
        return position;
    }

    public static class PackViewHolder extends RecyclerView.ViewHolder {
        TextView packDiscount;
        TextView packTitle;
        ImageView packArtwork;
        TextView packPrice;
        public
        @NonNull
        ProgressBar packPreviewBar;
        ImageButton packPreviewBtn;
        ImageView packOwnedCheck;

        /**
         * Looks up child views once per holder. The constructor is package-private, so holders are
         * created only from this package.
         */
        PackViewHolder(View itemView) {
            super(itemView);
            packTitle = itemView.findViewById(R.id.pack_title);
            packArtwork = itemView.findViewById(R.id.pack_artwork);
            packOwnedCheck = itemView.findViewById(R.id.check_image_view);
            packDiscount = itemView.findViewById(R.id.pack_discount);
            packPrice = itemView.findViewById(R.id.pack_price);
            packPreviewBar = itemView.findViewById(R.id.pack_preview_progress);
            packPreviewBtn = itemView.findViewById(R.id.pack_preview);
        }
    }
}
