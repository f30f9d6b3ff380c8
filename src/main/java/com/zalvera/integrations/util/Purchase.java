/*
 * Parses the purchase JSON once in the constructor and keeps both the parsed fields and the
 * original text. IabHelper builds a Purchase from each owned item and from a finished purchase,
 * and consume reads its token.
 */
package com.zalvera.integrations.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: the purchase JSON (orderId, productId,
 * purchaseTime, purchaseState, purchaseToken) and its signature.
 */
public class Purchase {
   private final String mOriginalJson;
   private final String mSignature;
   private final String mOrderId;
   private final String mSku;
   private final long mPurchaseTime;
   private final int mPurchaseState;
   private final String mToken;

   public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
      mOriginalJson = jsonPurchaseInfo;
      mSignature = signature;
      // Malformed JSON throws JSONException from this constructor. IabHelper turns that into a
      // bad-response result or throws it on.
      JSONObject o = new JSONObject(mOriginalJson);
      // Missing fields do not throw: optString gives an empty string, and optLong and optInt give
      // 0.
      mOrderId = o.optString("orderId");
      mSku = o.optString("productId");
      mPurchaseTime = o.optLong("purchaseTime");
      mPurchaseState = o.optInt("purchaseState");
      mToken = o.optString("purchaseToken");
   }

   public String getOrderId() {
      return mOrderId;
   }

   public String getSku() {
      return mSku;
   }

   public long getPurchaseTime() {
      return mPurchaseTime;
   }

   public int getPurchaseState() {
      return mPurchaseState;
   }

   public String getToken() {
      return mToken;
   }

   public String getOriginalJson() {
      return mOriginalJson;
   }

   public String getSignature() {
      return mSignature;
   }

   @Override
   public String toString() {
      return "PurchaseInfo:" + mOriginalJson;
   }
}
