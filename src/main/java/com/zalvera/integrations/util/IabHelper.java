/*
 * Wraps the Play billing service's binder calls for in-app products. startSetup must run first. It
 * binds the service and sets the setup flag only after the service confirms in-app billing. Every
 * other operation checks that flag and throws IllegalStateException when it is unset. A purchase
 * takes two steps: launchPurchaseFlow gets a buy intent, starts the store screen and keeps the
 * request code and listener; handleActivityResult later matches that code and turns the returned
 * extras into a Purchase. queryInventory and consume call the service on the caller's thread, and
 * their Async forms run them in an AsyncTask and report on the main thread.
 */
package com.zalvera.integrations.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API version 3) through the Play Store's billing service, which it
 * binds at setup: product details, owned purchases, the store's purchase screen and consumption.
 * Purchases are not verified here; the caller validates them with its server.
 */
public class IabHelper {
   private static final String TAG = "IabHelper";

   /**
    * This API version is sent with every service call.
    */
   private static final int API_VERSION = 3;
   private static final String ITEM_TYPE_INAPP = "inapp";
   private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
   private static final String STORE_PACKAGE = "com.android.vending";

   // Response codes of the billing service, and the helper's own (negative) codes
   private static final int BILLING_RESPONSE_RESULT_OK = 0;
   /**
    * The helper also uses this code for its own bind failures in startSetup.
    */
   private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
   /**
    * Negative codes mark failures the helper found itself; codes from the service are passed on in
    * IabResult exactly as received.
    */
   private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
   private static final int IABHELPER_BAD_RESPONSE = -1002;
   private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
   private static final int IABHELPER_USER_CANCELLED = -1005;
   private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
   private static final int IABHELPER_MISSING_TOKEN = -1007;
   private static final int IABHELPER_UNKNOWN_ERROR = -1008;

   public interface OnIabSetupFinishedListener {
      void onIabSetupFinished(IabResult result);
   }

   public interface OnIabPurchaseFinishedListener {
      void onIabPurchaseFinished(IabResult result, Purchase info);
   }

   public interface QueryInventoryFinishedListener {
      void onQueryInventoryFinished(IabResult result, Inventory inv);
   }

   public interface OnConsumeFinishedListener {
      void onConsumeFinished(Purchase purchase, IabResult result);
   }

   /**
    * The application context is kept so that the helper holds no activity and binds with a
    * long-lived context.
    */
   private final Context mContext;
   private boolean mDebugLog = false;
   /**
    * This flag is set only after isBillingSupported answers OK, and every operation except
    * startSetup checks it.
    */
   private boolean mSetupDone = false;
   /**
    * It is set when the service connects and cleared when the service disconnects.
    */
   private IInAppBillingService mService;
   private ServiceConnection mServiceConn;
   /**
    * These two fields describe the purchase in flight. handleActivityResult needs both, and a null
    * listener means no purchase is pending.
    */
   private int mRequestCode;
   private OnIabPurchaseFinishedListener mPurchaseListener;

   /**
    * The public key is the app's Google Play licence key; purchases are validated by the caller
    * (with AppMetr's server), so it is not used here.
    */
   public IabHelper(Context ctx, String base64PublicKey) {
      mContext = ctx.getApplicationContext();
   }

   public void enableDebugLogging(boolean enable) {
      mDebugLog = enable;
   }

   /**
    * Binds the Play Store's billing service and checks that it bills in-app products. The
    * listener hears the outcome: billing unavailable where no such service can be bound.
    */
   public void startSetup(final OnIabSetupFinishedListener listener) {
      logDebug("Starting in-app billing setup.");
      // Connection callbacks run on the main thread, and each path through onServiceConnected ends
      // in exactly one call to the setup listener.
      mServiceConn = new ServiceConnection() {
         @Override
         public void onServiceDisconnected(ComponentName name) {
            logDebug("Billing service disconnected.");
            mService = null;
         }

         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // asInterface gives null only for a null binder, and that case is reported the same
            // way as a service that cannot be bound.
            if (mService == null) {
               listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                     "Billing service unavailable on device."));
               return;
            }
            try {
               // A non-OK answer, such as 3 when billing is unavailable, goes to the listener
               // unchanged and leaves setup undone.
               int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
               if (response != BILLING_RESPONSE_RESULT_OK) {
                  listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                  return;
               }
            } catch (RemoteException e) {
               listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                     "RemoteException while setting up in-app billing."));
               return;
            }
            // The flag is set before the listener runs, so the listener can start other operations
            // straight away.
            mSetupDone = true;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
         }
      };

      // The explicit package makes this an explicit intent, because recent Android versions refuse
      // to bind implicit service intents.
      Intent serviceIntent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
      // A false result means no matching service exists, so the listener hears at once and
      // onServiceConnected never runs.
      if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
         listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
               "Billing service unavailable on device."));
      }
   }

   /**
    * Starts the store's purchase screen for sku; its answer comes back through
    * handleActivityResult with the same request code, and then reaches the listener.
    */
   public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
      // Before setup this throws IllegalStateException to the caller, and the listener is not
      // called.
      checkSetupDone("launchPurchaseFlow");
      try {
         logDebug("Constructing buy intent for " + sku);
         Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
         // Bundle.getInt returns 0, which is OK, when the key is missing.
         int response = buyIntentBundle.getInt("RESPONSE_CODE");
         if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
         }
         PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
         // Both fields are stored only once a buy intent exists, just before the screen starts, so
         // that the screen's result can be matched later.
         mRequestCode = requestCode;
         mPurchaseListener = listener;
         // The screen's answer arrives in the activity's onActivityResult, which must pass it on
         // to handleActivityResult.
         act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
      } catch (SendIntentException e) {
         // The screen never started, so no result will come back; clearing the listener stops a
         // later result with this code from being taken.
         mPurchaseListener = null;
         listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
      } catch (RemoteException e) {
         listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
               "Remote exception while starting purchase flow"), null);
      }
   }

   /**
    * Takes the purchase screen's answer; false when the result is not for the purchase flow.
    */
   public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
      // A different request code, or no pending purchase, leaves the result to the activity's
      // other handlers.
      if (requestCode != mRequestCode || mPurchaseListener == null) {
         return false;
      }
      OnIabPurchaseFinishedListener listener = mPurchaseListener;
      // The listener is cleared before any callback, so a repeated result with the same code
      // returns false.
      mPurchaseListener = null;

      if (data == null) {
         listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
         return true;
      }
      // A missing response code counts as OK, and success then depends on resultCode alone.
      int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
      logDebug("Purchase result: " + resultCode + ", response " + responseCode);

      // For example, RESULT_OK with response 0 parses the purchase, and RESULT_OK with response 7
      // reports code 7. RESULT_CANCELED reports -1005 whatever the response was, and any other
      // resultCode reports -1006.
      if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
         String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
         String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
         // Both extras are required, and either one being missing fails the whole purchase.
         if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                  "IAB returned null purchaseData or dataSignature"), null);
            return true;
         }
         Purchase purchase;
         try {
            purchase = new Purchase(purchaseData, dataSignature);
         } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
         }
         listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
      } else if (resultCode == Activity.RESULT_OK) {
         listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
      } else if (resultCode == Activity.RESULT_CANCELED) {
         listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
      } else {
         listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
               "Unknown purchase response."), null);
      }
      return true;
   }

   /**
    * The owned purchases and, when querySkuDetails, the details of moreSkus and of the owned
    * products. A failure answer of the service is thrown as a RemoteException.
    */
   public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException {
      // The binder calls below run on the calling thread, and queryInventoryAsync moves them off
      // the main thread.
      checkSetupDone("queryInventory");
      String packageName = mContext.getPackageName();
      Inventory inv = new Inventory();

      // The null argument is the continuation token, so the list of owned purchases is asked from
      // its start.
      Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
      // A non-OK code ends the query here, as a RemoteException that carries the code.
      checkResponse(owned, "Error refreshing inventory (querying owned items).");
      ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // The two lists run in parallel: signature i belongs to purchase data i.
      for (int i = 0; i < purchaseDataList.size(); i++) {
         inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
      }

      if (querySkuDetails) {
         // For example, moreSkus [a, b] and owned purchases of b and c give [a, b, c], and each
         // sku is asked for once.
         ArrayList<String> skuList = new ArrayList<String>();
         if (moreSkus != null) {
            skuList.addAll(moreSkus);
         }
         for (Purchase p : inv.getAllPurchases()) {
            if (!skuList.contains(p.getSku())) {
               skuList.add(p.getSku());
            }
         }
         // With no skus the details call is skipped, and the inventory then holds purchases only.
         if (!skuList.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
            checkResponse(details, "Error refreshing inventory (querying prices of items).");
            // Each JSON entry becomes a SkuDetails, keyed in the inventory by its productId.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
               inv.addSkuDetails(new SkuDetails(json));
            }
         }
      }
      return inv;
   }

   /** queryInventory off the main thread; the listener hears the outcome on the main thread. */
   public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
         final QueryInventoryFinishedListener listener) {
      // The check runs on the calling thread, so a call before setup throws at once instead of
      // reaching the listener.
      checkSetupDone("queryInventory");
      new AsyncTask<Void, Void, Inventory>() {
         // The result starts as success and is replaced only when the query throws; in that case
         // the listener gets the new result with a null inventory.
         private IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");

         @Override
         protected Inventory doInBackground(Void... unused) {
            try {
               return queryInventory(querySkuDetails, moreSkus);
            } catch (RemoteException e) {
               // For a failure answer from the service, this message is the IabResult text that
               // checkResponse built.
               result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.getMessage());
            } catch (JSONException e) {
               result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            return null;
         }

         @Override
         protected void onPostExecute(Inventory inv) {
            // onPostExecute runs on the main thread.
            listener.onQueryInventoryFinished(result, inv);
         }
      }.execute();
   }

   /** Consumes an owned purchase, so that it can be bought again. */
   public IabResult consume(Purchase itemInfo) throws RemoteException {
      checkSetupDone("consume");
      String token = itemInfo.getToken();
      // A token missing from the JSON is empty after optString, so it is caught here without
      // calling the service.
      if (token == null || token.isEmpty()) {
         return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.getSku());
      }
      // Response 0 means the purchase was consumed, and any other code comes back as a failed
      // result rather than an exception.
      int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
      logDebug("Consume " + itemInfo.getSku() + ": response " + response);
      return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
            : "Error consuming sku ") + itemInfo.getSku());
   }

   /** consume off the main thread; the listener hears the outcome on the main thread. */
   public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
      // The check runs on the calling thread, as in queryInventoryAsync.
      checkSetupDone("consume");
      new AsyncTask<Void, Void, IabResult>() {
         @Override
         protected IabResult doInBackground(Void... unused) {
            try {
               return consume(purchase);
            } catch (RemoteException e) {
               // A RemoteException becomes code -1001, so the listener still gets a result.
               return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
            }
         }

         @Override
         protected void onPostExecute(IabResult result) {
            listener.onConsumeFinished(purchase, result);
         }
      }.execute();
   }

   private void checkSetupDone(String operation) {
      if (!mSetupDone) {
         throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
      }
   }

   /**
    * For example, a Bundle with RESPONSE_CODE 6 throws a RemoteException whose message ends in
    * "(response: 6)". A missing code reads as 0 and passes.
    */
   private static void checkResponse(Bundle answer, String message) throws RemoteException {
      int response = answer.getInt("RESPONSE_CODE");
      if (response != BILLING_RESPONSE_RESULT_OK) {
         throw new RemoteException(new IabResult(response, message).toString());
      }
   }

   private void logDebug(String msg) {
      if (mDebugLog) {
         Log.d(TAG, msg);
      }
   }
}
