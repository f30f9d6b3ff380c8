/*
 * Parses one product entry from the details list, reading its productId and price, and keeps the
 * full JSON for toString.
 */
package com.zalvera.integrations.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service lists it (one entry of getSkuDetails' DETAILS_LIST).
 */
public class SkuDetails {
   private final String mJson;
   private final String mSku;
   private final String mPrice;

   public SkuDetails(String jsonSkuDetails) throws JSONException {
      mJson = jsonSkuDetails;
      JSONObject o = new JSONObject(mJson);
      // Fields that are absent become empty strings, and only malformed JSON throws.
      mSku = o.optString("productId");
      mPrice = o.optString("price");
   }

   public String getSku() {
      return mSku;
   }

   /** The price as the store shows it, with its currency, e.g. "$0.99" or "1 299,00 руб.". */
   public String getPrice() {
      return mPrice;
   }

   @Override
   public String toString() {
      return "SkuDetails:" + mJson;
   }
}
