/*
 * Drives the in-app store list. Adapter position 0 is a header for the "feature_pack" item, and
 * every later position shows one InAppDesc from the list passed to setInAppDescList. Each price
 * view shows one of three things: an owned badge, the item's price, or, for the feature pack, a
 * struck-through total from the billing manager followed by the item's price. The base adapter
 * gets the two view-type ids and asks getItemCountFor for each type. getPositionForContent turns
 * adapter positions into list indexes by subtracting one for the header.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.objects.InAppDesc;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public final class CrossDJStoreInAppsAdapter extends RecyclerViewAdapter<CrossDJStoreInAppsAdapter.StoreFeatureViewHolder> {
	private List<InAppDesc> inAppDescList;
	/**
	 * Fixed item id returned for the header row. Content rows use their position minus one as id.
	 */
	static public int VALUE_PACK_ID = 1000;

	public CrossDJStoreInAppsAdapter(Context context) {
		super(context, new int[]{R.id.media_header, R.id.media_content});
	}


    @Override
	public void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads) {
		final CrossDJStoreInAppsAdapter.StoreFeatureViewHolder storeHolder = (CrossDJStoreInAppsAdapter.StoreFeatureViewHolder) holder;
		if(viewType == R.id.media_header){
			// The header is always filled from the "feature_pack" description, whether or not the
			// list has been set.
			InAppDesc inappDesc = InAppBillingManager.getInappDesc("feature_pack");

			if (inappDesc.isOwnedByUser()) {
				storeHolder.price.setVisibility(View.VISIBLE);
				storeHolder.price.setBackgroundResource(R.drawable.inapp_owned_btn);
				storeHolder.price.setText("");
			} else {
				// An unknown currency code makes Currency.getInstance throw, and the outer catch
				// then shows only the item's own price.
				try {
					final String currency = CrossDJApplication.iabManager.getCurrency();
					final double totalPrice = CrossDJApplication.iabManager.getTotalPrice();
					final Currency cur = Currency.getInstance(currency);

					String priceStr="";
					try {
						NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
						currencyFormat.setCurrency(cur);
						priceStr = currencyFormat.format(totalPrice);
					} catch (Exception e) {
						// If locale formatting fails, the integer part is followed by the currency
						// symbol, so a total of 12.99 shows as 12 and the symbol.
						priceStr = String.valueOf((int)totalPrice)+cur.getSymbol();
					}

					// BufferType.SPANNABLE makes getText return a Spannable, so the strike can
					// cover just the first priceStr.length() characters. The four spaces and the
					// item's price stay unstruck.
					storeHolder.price.setText(priceStr + "    " + inappDesc.getInAppPrice(), TextView.BufferType.SPANNABLE);
					Spannable spannable = (Spannable) storeHolder.price.getText();
					spannable.setSpan(new StrikethroughSpan(), 0, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (Exception e) {
					storeHolder.price.setText(inappDesc.getInAppPrice());
				}
			}

		} else {
			// Until a list is supplied, content rows are left unbound. The item count is also 0
			// then, so none should be requested.
			if(inAppDescList == null){
				return;
			}
			// Adapter position 3 maps to list index 2.
			position = getPositionForContent(position);
			InAppDesc desc = inAppDescList.get(position);
			final Context context = storeHolder.itemView.getContext();
			final String title = desc.inappStoreTitle;
			final String details = desc.inappStoreDesc;

			// Fall back to empty strings when title or description are missing
			String titleHtml = TextUtils.isEmpty(title) ? "" : title;
			String detailsHtml = TextUtils.isEmpty(details) ? "" : details;

			// Html.fromHtml renders any markup in the store title and description.
			storeHolder.title.setText(Html.fromHtml(titleHtml));
			storeHolder.description.setText(Html.fromHtml(detailsHtml));

			// Keep the logo as a drawable if it's available
			if (desc.getInAppLogoResourceId() != 0) {
				storeHolder.logo.setImageResource(desc.getInAppLogoResourceId());
			} else {
				storeHolder.logo.setImageDrawable(null);
			}


			// Ownership is checked before price, so an owned item shows the badge even without a
			// price. A null or empty price hides the price view entirely.
			if (desc.isOwnedByUser()) {
				storeHolder.price.setVisibility(View.VISIBLE);
				storeHolder.price.setBackgroundResource(R.drawable.inapp_owned_btn);
				storeHolder.price.setText("");
			} else if (desc.getInAppPrice() == null || desc.getInAppPrice().isEmpty()) {
				// Hide the price field when no price is available
				storeHolder.price.setVisibility(View.GONE);
			} else {
				storeHolder.price.setVisibility(View.VISIBLE);
				storeHolder.price.setBackgroundResource(R.drawable.btn_store_price_bg);

				// A feature pack entry in the list gets the same struck-through total and
				// fallbacks as the header.
				if ("feature_pack".equals(desc.getSku())) {
					try {
						final String currency = CrossDJApplication.iabManager.getCurrency();
						final double totalPrice = CrossDJApplication.iabManager.getTotalPrice();
						final Currency cur = Currency.getInstance(currency);

						String priceStr="";
						try {
							NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
							currencyFormat.setCurrency(cur);
							priceStr = currencyFormat.format(totalPrice);
						} catch (Exception e) {
							priceStr = String.valueOf((int)totalPrice)+cur.getSymbol();
						}

						storeHolder.price.setText(priceStr + "    " + desc.getInAppPrice(), TextView.BufferType.SPANNABLE);
						Spannable spannable = (Spannable) storeHolder.price.getText();
						spannable.setSpan(new StrikethroughSpan(), 0, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (Exception e) {
						storeHolder.price.setText(desc.getInAppPrice());
					}
				}



				else {
					storeHolder.price.setText(desc.getInAppPrice());
				}
			}

			// Each branch resets what the other sets, a background color and a background image,
			// so recycled rows never mix the two looks.
			if ("stop_pub".equals(desc.getSku())) { //Si c'est le item stopUblicity -> background blue
				storeHolder.itemView.setBackgroundColor(Color.argb(255,0,119,186));
				storeHolder.bgImage.setImageDrawable(null);
			}
			else {
				storeHolder.itemView.setBackgroundColor(Color.argb(0,0,0,0)); //Background clear
				storeHolder.bgImage.setImageDrawable(context.getResources().getDrawable(desc.getInAppBackgroundResourceId()));
			}
		}



	}


	@Override
	public long getItemIdForViewType(int position, int viewType) {
		if(viewType == R.id.media_header){
			return VALUE_PACK_ID;
		}
		return (position-1);
	}

	@Override
	public int getPositionForContent(int position) {
		int viewType = getItemViewType(position);

		switch (viewType) {
			case R.id.media_header:
				return 0;
			default:
				return (position-1);
		}
	}

	/**
	 * Because the header also maps to 0, asking for position 0 returns the first list entry.
	 */
	public InAppDesc getInappDescAt(int position) {
		position = getPositionForContent(position);
		return inAppDescList.get(position);
	}

	@Override
	public CrossDJStoreInAppsAdapter.StoreFeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		if(viewType == R.id.media_header){
			View storePack = inflater.inflate(R.layout.content_promo_feature_pack, parent, false);
			return new CrossDJStoreInAppsAdapter.StoreFeatureViewHolder(storePack, this);
		} else {
			//If not first it is a inapp
			View inApp = inflater.inflate(R.layout.row_store_inapp, parent, false);
			return new CrossDJStoreInAppsAdapter.StoreFeatureViewHolder(inApp, this);
		}
	}

	@Override
	public int getItemCountFor(int viewType) {
		// The header counts as exactly one row. Content counts as 0 until a list is set.
		if(viewType == R.id.media_header){
			return 1; //only one feature pack in header
		} else {
			return inAppDescList == null ? 0 : inAppDescList.size();
		}

	}

	public void setInAppDescList(List<InAppDesc> inAppDescList) {
		// The list is kept by reference, and every row is rebound from it.
		this.inAppDescList = inAppDescList;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// The view type depends only on position, which is what getPositionForContent and
		// getItemIdForViewType rely on.
		if (position == 0) {
			return R.id.media_header;
		} else {
			return R.id.media_content;
		}
	}

	final static public class StoreFeatureViewHolder extends ClickableViewHolder {

		public TextView title;
		public TextView description;
		public TextView price;
		public ImageView logo;
		ImageView bgImage;


		/**
		 * Both layouts share this holder. findViewById leaves null any view absent from the
		 * inflated layout, and header binding touches only price.
		 */
		StoreFeatureViewHolder(View itemView, OnViewHolderClickListener listener) {
			super(itemView, listener);

			title = (TextView) itemView.findViewById(R.id.inapp_title);
			description = (TextView) itemView.findViewById(R.id.inapp_desc);
			price = (TextView) itemView.findViewById(R.id.inapp_price);
			logo = (ImageView) itemView.findViewById(R.id.inapp_logo);
			bgImage = (ImageView) itemView.findViewById(R.id.inapp_image_bg);
		}
	}

}
