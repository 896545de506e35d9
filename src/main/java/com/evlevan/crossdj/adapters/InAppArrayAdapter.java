/*
 * Fills a ListView-style list of in-app purchase entries, one InAppDesc per row, through
 * ArrayAdapter. getView recycles rows through a tagged ViewHolder and then sets title,
 * description, logo, price and background from the item. Items the user already owns are disabled
 * for selection and show an "owned" badge in place of a price. The "feature_pack" item reads a
 * total price and currency from CrossDJApplication.iabManager and shows that total struck through
 * before its own price.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.objects.InAppDesc;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class InAppArrayAdapter extends ArrayAdapter<InAppDesc> {

    public InAppArrayAdapter(Context context) {
        super(context, 0);
    }

    public InAppArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public InAppArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public InAppArrayAdapter(Context context, int textViewResourceId, InAppDesc[] objects) {
        super(context, textViewResourceId, objects);
    }

    public InAppArrayAdapter(Context context, int textViewResourceId, List<InAppDesc> objects) {
        super(context, textViewResourceId, objects);
    }

    public InAppArrayAdapter(Context context, int resource, int textViewResourceId, InAppDesc[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public InAppArrayAdapter(Context context, int resource, int textViewResourceId, List<InAppDesc> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    protected static class ViewHolder {
        public TextView title;
        public TextView description;
        public TextView price;
        public ImageView bgImage;
        public ImageView logo;
    }

    /**
     * A row can be selected only while its item exists and is not owned, so purchased items ignore
     * clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        final InAppDesc item = getItem(position);
        if (item != null && !item.isOwnedByUser())
            return true;
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must return false so the list asks isEnabled for each position rather than treating
        // every row as enabled.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        View row = convertView;
        // A new row is inflated when there is nothing to recycle, or when the recycled view
        // carries no ViewHolder tag.
        if (convertView == null || convertView.getTag() == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_inapp, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) row.findViewById(R.id.InAppTitleTextView);
            holder.description = (TextView) row.findViewById(R.id.InAppDescTextView);
            holder.price = (TextView) row.findViewById(R.id.InAppPriceTextView);
            holder.logo = (ImageView) row.findViewById(R.id.InAppLogoImageView);
            holder.bgImage = (ImageView) row.findViewById(R.id.InAppImageBg);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final InAppDesc item = getItem(position);
        // Title and description are resource ids resolved here and rendered as HTML, so the
        // strings may carry markup.
        String itemTitle = getContext().getResources().getString(item.getInAppTitleResourceId());
        String itemDesc = getContext().getResources().getString(item.getInAppDescResourceId());

        if (itemTitle == null) itemTitle = "";
        if (itemDesc == null) itemDesc = "";

        holder.title.setText(Html.fromHtml(itemTitle));
        holder.description.setText(Html.fromHtml(itemDesc));
        // A logo id of 0 means no logo. The drawable is cleared so a recycled row does not keep
        // the previous item's logo.
        if(item.getInAppLogoResourceId() != 0) {
            holder.logo.setImageResource(item.getInAppLogoResourceId());
        }else {
            holder.logo.setImageDrawable(null);
        }
        if (item.isOwnedByUser()) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setBackgroundResource(R.drawable.inapp_owned_btn);
            holder.price.setText("");
        } else {
            if (item.getInAppPrice() != null && !item.getInAppPrice().isEmpty()) {
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setBackgroundResource(R.drawable.btn_store_price_bg);
                // For the feature pack, the total price is formatted in the default locale with
                // the billing currency. That text goes first, followed by four spaces and the
                // item's own price.
                if("feature_pack".equals(item.getSku())) {
                    try {
                        final String currency = CrossDJApplication.iabManager.getCurrency();

                        double totalPrice = CrossDJApplication.iabManager.getTotalPrice();

                        Currency localCurrency = Currency.getInstance(currency);

                        String totalPriceStr;

                        try {
                            NumberFormat localCurrencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
                            localCurrencyFormat.setCurrency(localCurrency);
                            totalPriceStr = localCurrencyFormat.format(totalPrice);
                        } catch (Exception e) {
                            totalPriceStr = ((int) totalPrice) + localCurrency.getSymbol();
                        }

                        holder.price.setText(totalPriceStr + "    " + item.getInAppPrice(), TextView.BufferType.SPANNABLE);

                        // The strikethrough covers only the first totalPriceStr.length()
                        // characters. In "$12.00    $5.99" it covers just "$12.00". The cast needs
                        // the SPANNABLE buffer type set on the line above.
                        Spannable spannable = (Spannable) holder.price.getText();
                        spannable.setSpan(new StrikethroughSpan(), 0, totalPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        holder.price.setText(item.getInAppPrice());
                    }
                }else {
                    holder.price.setText(item.getInAppPrice());
                }

            } else {
                // An unowned item with a null or empty price hides the price view entirely.
                holder.price.setVisibility(View.GONE);
            }
        }
        // The "stop_pub" row gets a fixed solid colour. Other rows are made transparent and given
        // their background image, but only when the context is the CrossDJStore screen.
        if ("stop_pub".equals(item.getSku())) {
            //hardcoded advertisement color
            row.setBackgroundColor(Color.argb(255, 0, 119, 186));
        } else if (getContext() instanceof CrossDJStore) {
            row.setBackgroundColor(Color.TRANSPARENT);
            holder.bgImage.setImageDrawable(getContext().getResources().getDrawable(item.getInAppBackgroundResourceId()));
        }

        return row;
    }

    private int mImageWidth;
    private int mImageHeight;

    /**
     * Stores the size and reports whether it changed. With a stored 0x0, a call with (100, 50)
     * returns true, and repeating it returns false.
     */
    public boolean setItemSizes(int width, int height) {
        if (height != mImageHeight || width != mImageWidth) {
            mImageHeight = height;
            mImageWidth = width;
            return true;
        }
        return false;
    }
}
