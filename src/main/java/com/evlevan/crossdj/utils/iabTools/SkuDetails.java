/*
 * Parses one product-details JSON string in the constructor into fields that the getters return
 * unchanged; toString shows the raw JSON. Missing string keys become empty strings through
 * optString.
 */
package com.evlevan.crossdj.utils.iabTools;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    String mCurrency;
    double mPriceAmount;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // The one-argument form sets the item type to "inapp".
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // Throws JSONException if the text is not a JSON object; no field after mJson is set then.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // Converts micros to units, e.g. 1990000 gives 1.99; a missing key makes optDouble return
        // NaN, and the result stays NaN.
        mPriceAmount = o.optDouble("price_amount_micros")/1000000;
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getCurrency() {return mCurrency; }
    public double getPriceAmout() { return mPriceAmount; }
    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
