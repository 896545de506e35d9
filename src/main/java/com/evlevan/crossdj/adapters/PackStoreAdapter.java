/*
 * Shows store packs from a list of PackStoreDesc in a RecyclerView, with the row layout chosen by
 * the caller. Each bind fills title, subgenre, sample count, discount badge, price or owned check,
 * and artwork loaded with Picasso. Clicks are forwarded to
 * CrossDJStorePackFragment.OnPackClickListener along with the holder and its current adapter
 * position. setPackStoreDescList swaps the data and redraws every row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.concrete.CrossDJStorePackFragment;
import com.evlevan.crossdj.objects.PackStoreDesc;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class PackStoreAdapter extends RecyclerView.Adapter<PackStoreAdapter.PackViewHolder> {

    /**
     * Set by the caller so the same binding code can drive different row layouts. Each layout must
     * contain every view id that PackViewHolder looks up.
     */
    private final int layoutResId;
    /**
     * May be null, in which case getItemCount reports 0 and no bind runs.
     */
    private List<PackStoreDesc> packStoreDescList;
    private CrossDJStorePackFragment.OnPackClickListener onPackClickListener;


    public PackStoreAdapter(@Nullable List<PackStoreDesc> packStoreDescList,
                            @Nullable CrossDJStorePackFragment.OnPackClickListener onPackClickListener,
                            @LayoutRes int layoutResId) {
        this.packStoreDescList = packStoreDescList;
        this.onPackClickListener = onPackClickListener;
        this.layoutResId = layoutResId;
    }

    public void setPackStoreDescList(List<PackStoreDesc> packStoreDescList) {
        this.packStoreDescList = packStoreDescList;
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public PackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View rootView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new PackViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull final PackViewHolder holder, int position) {
        final PackStoreDesc packStoreDesc = packStoreDescList.get(position);
        final Context context = holder.itemView.getContext();

        // The click listener is set again on every bind so it captures this row's pack.
        // getAdapterPosition is read at click time, so the position is still current if rows have
        // moved since binding.
        if (onPackClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPackClickListener.onPackClick(packStoreDesc, v, holder, holder.getAdapterPosition());
                }
            });
        }

        holder.packTitle.setText(packStoreDesc.packTitle);
        holder.packSubgenre.setText(packStoreDesc.subCategory);

        // The badge shows only for discounts from 1 to 99. A value of 30 is formatted through
        // discount_text, while 0 or 100 hides the badge as INVISIBLE so its space stays in the
        // layout.
        if (packStoreDesc.priceDiscount > 0 && packStoreDesc.priceDiscount < 100) {
            holder.packDiscount.setVisibility(View.VISIBLE);
            holder.packDiscount.setText(context.getString(R.string.discount_text,
                    packStoreDesc.priceDiscount));
        } else {
            holder.packDiscount.setVisibility(View.INVISIBLE);
        }

        // Owned packs hide the price but keep its space and show the check. Unowned packs remove
        // the check from layout with GONE.
        if (packStoreDesc.ownedByUser) {
            holder.packPrice.setVisibility(View.INVISIBLE);
            holder.packOwnedCheck.setVisibility(View.VISIBLE);
        } else {
            holder.packPrice.setVisibility(View.VISIBLE);
            holder.packOwnedCheck.setVisibility(View.GONE);
        }

        holder.numSamples.setText(holder.itemView.getContext().getString(R.string.num_samples_short,
                packStoreDesc.packNumSamples));


        // With no artwork URL, any pending load into this recycled view is cancelled and the image
        // cleared, so the previous pack's art cannot appear.
        if (TextUtils.isEmpty(packStoreDesc.artworkURL)) {
            Picasso.get().cancelRequest(holder.packArtwork);
            holder.packArtwork.setImageBitmap(null);
        } else {
            Picasso.get().load(packStoreDesc.artworkURL).into(holder.packArtwork);
        }

        // The price text is set even when the price view is hidden for owned packs.
        holder.packPrice.setText(packStoreDesc.priceStr);
    }

    @Override
    public int getItemCount() {
        return packStoreDescList == null ? 0 : packStoreDescList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items shift.
        return position;
    }

    /**
     * Looks up the row's child views once, when the holder is created.
     */
    public static class PackViewHolder extends RecyclerView.ViewHolder {
        TextView packDiscount;
        TextView packTitle;
        TextView packSubgenre;
        TextView numSamples;
        ImageView packArtwork;
        TextView packPrice;
        ImageView packOwnedCheck;

        public PackViewHolder(View itemView) {
            super(itemView);
            packTitle = itemView.findViewById(R.id.pack_title);
            packArtwork = itemView.findViewById(R.id.pack_artwork);
            packOwnedCheck = itemView.findViewById(R.id.check_image_view);
            packDiscount = itemView.findViewById(R.id.pack_discount);
            packPrice = itemView.findViewById(R.id.pack_price);
            packSubgenre = itemView.findViewById(R.id.pack_subgenre);
            numSamples = itemView.findViewById(R.id.num_samples_tv);
        }
    }
}
