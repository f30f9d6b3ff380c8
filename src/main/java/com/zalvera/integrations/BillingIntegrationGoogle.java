/*
 * Connects in-app billing through IabHelper to BillingIntegration. activityOnStart creates the
 * helper and starts asynchronous setup, which sets mBillingSupported on success.
 * purchasesNeedUpdateInfo, requestPurchase and EraseAllItems check that flag, then post helper
 * work to the UI thread. Purchases from the purchase and inventory listeners go through
 * ValidateTask, which verifies them off the main thread and only then reports purchaseCompleted;
 * confirmPurchaseCompletedNotification consumes a purchase afterwards. The activity must forward
 * onActivityResult so the helper can finish a launched purchase flow.
 */
package com.zalvera.integrations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zalvera.integrations.util.IabHelper;
import com.zalvera.integrations.util.IabResult;
import com.zalvera.integrations.util.Inventory;
import com.zalvera.integrations.util.Purchase;
import com.zalvera.integrations.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingIntegrationGoogle {
   private static final String TAG = "BALIBOO.Billing";

   private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoACq5Xk5bto8Iln072LyBz8Qm95iGLWuqrRuF+vrHvTZqz9sDrHP+5glDTCsf8MPa5axcrlJ2hpEvsS1HgiquorVtguLa4C2VHeiFkaCTIsZR2iwIUESkjbSDCr3PP5S6K9C5kTJmLBwhUEEXrd9mq3GY7N05GnDBdz1o/kglrJ5VKqGy3mRAXqsiV4G5ctP6YqCgKoOcNMnOiNSf6bTWJvgQHuGaPDpkQJo0iADflifm4cF6gJmqx49JuZkrIXD5RmpD0gr24LNlb0Y1nvfM2OtrdAYYF/CSir2W0BZ67lc7a6ljGSfghqt9MKvgqur2RsqyiPVjMIvpJim6MNFDQIDAQAB";

   private static class PriceData {
      public Float value;
      public String currency;

      @Override
      public String toString() {
         // Prints the value followed by the currency, for example 1.99 with "USD" gives "1.99USD".
         // Both fields must be set, which holds for every object extractPrice returns.
         return value.toString() + currency;
      }
   }

   /**
    * Matches digits that may be grouped by whitespace, then an optional dot or comma, then digits.
    * For example, in "1 234,50 €" it matches "1 234,50".
    */
   private static final Pattern pricePattern = Pattern.compile("[\\d\\s]+[\\.,]?\\d+");

   /**
    * Set only by the setup callback and never cleared. While false, requestPurchase reports
    * billing unavailable and the inventory methods do nothing.
    */
   private static boolean mBillingSupported = false;
   private static IabHelper mHelper = null;

   public static void init() {
      Log.v(TAG, "init");
   }

   public static void done() {
      Log.v(TAG, "done");
   }

   public static void activityOnStart() {
      Log.v(TAG, "activityOnStart");
      // The helper is recreated on every start. Setup finishes later, so calls made before then
      // see mBillingSupported as false, or as left by an earlier start.
      Context context = BaseIntegration.getActivity();
      // Initialize the SDK
      mHelper = new IabHelper(context, base64EncodedPublicKey);

      // Enable debug logs (set to false for production apps)
      mHelper.enableDebugLogging(IntegrationConfig.IS_DEBUG);

      // Start setup. This is asynchronous and the specified listener
      // will be called once setup completes.
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
         public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "Setup finished");
            if (!result.isSuccess()) {
               Log.d(TAG, "Problem setting up in-app billing: " + result);
               return;
            }

            mBillingSupported = true;

            Log.d(TAG, "Setup successful");
         }
      });
   }

   public static void activityOnStop() {
      Log.v(TAG, "activityOnStop");
   }

   private static void onPurchaseFinished() {
      Log.v(TAG, "onPurchaseFinished");
      // Used by the purchase-failure path and by ValidateTask to dismiss the dialog that
      // requestPurchase shows.
      CommonUtilites.hideCancellableProgressDailog();
   }

   /**
    * The first match, with whitespace removed and a comma turned into a dot, becomes the value.
    * The rest of the string, with every match removed, becomes the currency. For example, "1
    * 234,50 €" gives 1234.5 and " €" with its leading space. Returns null when nothing matches.
    */
   private static PriceData extractPrice(String priceString) {
      PriceData res = new PriceData();
      Matcher priceMatcher = pricePattern.matcher(priceString);
      if (priceMatcher.find()) {
         String priceValue = priceMatcher.group(0).replaceAll("\\s", "");
         String priceCurrency = priceMatcher.replaceAll("");

         res.value = Float.parseFloat(priceValue.replace(',', '.'));
         res.currency = priceCurrency;
      } else {
         Log.e(TAG, "price parsing failure. " + priceString);
         res = null;
      }
      return res;
   }

   public static void purchasesNeedUpdateInfo(String[] ids) {
      Log.v(TAG, "purchasesNeedUpdateInfo");
      if (mBillingSupported) {
         final List<String> skus = new ArrayList<String>(ids.length);

         for (String id : ids) {
            skus.add(id);
         }

         Activity activity = BaseIntegration.getActivity();
         // Results arrive in refreshListener. An IllegalStateException is logged as a warning and
         // other exceptions as errors; in neither case is anything reported to BillingIntegration.
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               try {
                  mHelper.queryInventoryAsync(true, skus, refreshListener);
               } catch (IllegalStateException e) {
                  Log.w(TAG, "purchasesNeedUpdateInfo illegal state", e);
               } catch (Exception e) {
                  Log.e(TAG, "purchasesNeedUpdateInfo failure", e);
               }
            }

         });
      }
   }

   public static void startBilling() {
   }

   public static void restoreTransactions() {
   }

   public static void requestPurchase(final String purchase) {
      Log.v(TAG, "requestPurchase: " + purchase);
      // Without billing support the failure is reported at once. Otherwise the progress dialog is
      // shown, and every outcome must hide it: the catch below, onPurchaseFinished on failure, or
      // ValidateTask after verification.
      if (!mBillingSupported) {
         BillingIntegration.purchaseBillingUnavailable(purchase);
      } else {
         CommonUtilites.showCancellableProgressDailog();
         Activity activity = BaseIntegration.getActivity();
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               try {
                  // PURCHASE_REQUEST_CODE tags this flow's activity result, which comes back
                  // through onActivityResult.
                  mHelper.launchPurchaseFlow(BaseIntegration.getActivity(), purchase, PURCHASE_REQUEST_CODE,
                        mPurchaseFinishedListener);
               } catch (Exception e) {
                  Log.e(TAG, "requestPurchase", e);
                  CommonUtilites.hideCancellableProgressDailog();
               }
            }
         });

      }
   }

   // Callback for when a purchase is finished
   private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
      public void onIabPurchaseFinished(IabResult result, Purchase p) {
         Log.d(TAG, "Query mPurchaseFinishedListener finished: " + result);
         Log.d(TAG, "Purchase: " + p);
         if (result.isFailure()) {
            onPurchaseFinished();

            // Cancel codes and "already owned" report a cancel, 3 reports billing unavailable, and
            // anything else reports a failure. Every branch passes an empty sku.
            switch (result.getResponse()) {
            case -1005: // user cancelled (helper)
            case 1: // user cancelled
            case 7: // item already owned
               BillingIntegration.purchaseCancelled("");
               break;
            case 3: // billing unavailable
               BillingIntegration.purchaseBillingUnavailable("");
               break;
            default:
               Log.e(TAG, "Failed to query mPurchaseFinishedListener: " + result);
               BillingIntegration.purchaseFailed("");
               break;
            }
         } else {
            try {
               // Success is not reported here. ValidateTask reports it after verification and
               // hides the dialog, because hasGui is true.
               new ValidateTask().validate(p, true);
            } catch (Exception e) {
               Log.e(TAG, "purchaseCompleted failure", e);
            }
         }
      }
   };

   /**
    * Rebuilds a Purchase from payloadString with an empty signature and consumes it on the UI
    * thread. purchaseId, orderId and alreadyPurchased are not read.
    */
   public static void confirmPurchaseCompletedNotification(final String purchaseId,
         String orderId, final String payloadString, final boolean alreadyPurchased) {
      Activity activity = BaseIntegration.getActivity();
      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {
            try {
               Purchase purchase = new Purchase(payloadString, "");
               mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (Exception e) {
               CommonUtilites.hideCancellableProgressDailog();
               Log.e(TAG, "Cannot consume product!", e);
            }
         }

      });
   }

   // Called when consumption is complete
   private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
      // Only logs the outcome; a failed consume is neither retried nor reported.
      public void onConsumeFinished(Purchase purchase, IabResult result) {
         if (result.isSuccess()) {
            Log.d(TAG, "mConsumeFinishedListener, SUCCESS: " + purchase + ", RES: " + result);
         } else {
            Log.d(TAG, "mConsumeFinishedListener, FAILURE: " + purchase + ", RES: " + result);
         }
      }
   };

   private static final int PURCHASE_REQUEST_CODE = 524056;

   /**
    * mHelper is null until the first activityOnStart, so results arriving before then are only
    * logged.
    */
   public static void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Pass on the activity result to the helper for handling
      if (mHelper == null)
         Log.d(TAG, "onActivityResult called, but mHelper is null");
      else
         mHelper.handleActivityResult(requestCode, resultCode, data);
   }

   /**
    * For each SKU with details, parses the price and reports it, with -1 as the fourth argument.
    * SKUs whose price fails to parse are skipped. Every owned purchase is then validated again
    * without GUI, so the dialog is left alone and each verified purchase is reported through
    * purchaseCompleted again. Any Throwable ends both loops and is logged.
    */
   private static IabHelper.QueryInventoryFinishedListener refreshListener = new IabHelper.QueryInventoryFinishedListener() {

      @Override
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
         Log.d(TAG, "Query refreshListener finished");

         if (result.isFailure()) {
            Log.e(TAG, "Failed to query refreshListener: " + result);
            return;
         } else {
            try {
               Log.d(TAG, "Query refreshListener was successful");

               for (String sku : inventory.getAllSkus()) {
                  SkuDetails d = inventory.getSkuDetails(sku);
                  PriceData price = extractPrice(d.getPrice());
                  if (price == null)
                     continue;

                  Log.d(TAG, "Sku: [" + d.getSku() + "][" + price + "]");

                  BillingIntegration.purchaseUpdateInfo(sku, true, price.value, -1, price.currency);
               }

               for (Purchase p : inventory.getAllPurchases()) {
                  Log.d(TAG, "Purchase: " + p.getSku() + " ["
                        + p.getPurchaseState() + "] ");

                  new ValidateTask().validate(p, false);
               }

            } catch (Throwable e) {
               Log.e(TAG, "refreshListener FAILURE", e);
            }
         }
      }
   };

   /**
    * Queries the given SKUs synchronously on the UI thread and consumes every owned purchase among
    * them. The first exception stops consumption and hides the progress dialog.
    */
   public static void EraseAllItems(String[] ids) {
      Log.v(TAG, "EraseAllItems");
      if (mBillingSupported) {

         final List<String> skus = new ArrayList<String>(ids.length);
         for (String id : ids) {
            skus.add(id);
         }

         Activity activity = BaseIntegration.getActivity();
         activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               try {
                  Inventory inventory = mHelper.queryInventory(false, skus);

                  List<Purchase> purchases = inventory.getAllPurchases();

                  for (Purchase p : purchases) {
                     mHelper.consume(p);
                  }
               } catch (Exception e) {
                  CommonUtilites.hideCancellableProgressDailog();
                  Log.e(TAG, "Cannot consume product!", e);
               }
            }

         });
      }
   }

   /**
    * Verifies one purchase per instance. validate stores the purchase and starts the task;
    * doInBackground calls BalibooAppMetr.verifyPayment and treats any exception as unverified.
    * onPostExecute runs on the main thread, hides the dialog if asked, and reports
    * purchaseCompleted only when verified; a failed verification reports nothing. An AsyncTask
    * runs once, so callers create a new instance per purchase.
    */
   private static class ValidateTask extends AsyncTask<Integer, Integer, Boolean> {
      /**
       * Chosen by IntegrationConfig.IS_DEBUG and passed to verifyPayment together with the
       * purchase JSON and signature.
       */
      private static final String kPrivateKey = IntegrationConfig.IS_DEBUG
            ? "YOUR_DEBUG_PRIVATE_KEY" : "YOUR_RELEASE_PRIVATE_KEY";
      public Purchase purchase;
      public boolean hideProgressDlg;

      public void validate(Purchase p, boolean hasGui) {
         // Null is rejected before execute because both doInBackground and onPostExecute
         // dereference purchase.
         if (p == null) {
            throw new IllegalArgumentException("Purchase must be not null");
         }

         hideProgressDlg = hasGui;
         purchase = p;
         execute(new Integer[] { 0 });
      }

      @Override
      protected Boolean doInBackground(Integer... unused) {
         boolean verified = false;
         try {
            verified = BalibooAppMetr.verifyPayment(purchase.getOriginalJson(),
                  purchase.getSignature(), kPrivateKey);
         } catch (Exception e) {
            Log.e(TAG, "verifyPayment failrue", e);
         }
         return Boolean.valueOf(verified);
      }

      @Override
      protected void onPostExecute(Boolean result) {
         if (hideProgressDlg) {
            onPurchaseFinished();
         }
         if (result) {
            Log.d(TAG, "Purchase:" + purchase.getOriginalJson());

            Log.d(TAG, "Signature:" + purchase.getSignature());
            BillingIntegration
                  .purchaseCompleted(purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(),
                       purchase.getOriginalJson());
         }
      }

   };

}
