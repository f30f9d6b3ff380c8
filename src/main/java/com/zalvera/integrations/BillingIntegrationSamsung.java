/*
 * Connects the in-app purchase helper to the shared billing layer. init obtains the helper in test
 * or production mode, and purchasesNeedUpdateInfo sends the user through account certification
 * first. A successful certification result binds the service, and the bind callback starts
 * InitTask. InitTask initializes the helper in the background, sets inited under the shared lock,
 * wakes any waiting ListTask and starts a new ListTask. ListTask fills the two-way SKU/item-id
 * maps and reports prices; requestPurchase and onActivityResult translate through those maps.
 */
package com.zalvera.integrations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.mobitale.integrations.samsung.ErrorVO;
import org.mobitale.integrations.samsung.IAPHelper;

public class BillingIntegrationSamsung {

	private static final String TAG = BillingIntegrationSamsung.class.getSimpleName();

	/**
	 * Filled by ListTask from each item's mItemId and mReserved1; onActivityResult uses it to turn
	 * a purchased item id back into a SKU, giving null for an id no list has returned yet.
	 */
	private static Map<String, String> mappingId2Sku = new HashMap<String, String>();
	/**
	 * Reverse of mappingId2Sku, read by requestPurchase; a SKU requested before any list completes
	 * passes a null item id to startPurchase.
	 */
	private static Map<String, String> mappingSku2Id = new HashMap<String, String>();	

	/**
	 * Upper bound passed to getItemList with start index 1, so one list fetches at most this many
	 * items.
	 */
	private static final int ITEMS_LIMIT = 12;
	private static final String ITEM_GROUP_ID = "100000103428";
	private static IAPHelper helper = null;
	private static final Lock lock = new ReentrantLock();
	/**
	 * Only one task of each kind is tracked; safeInit and safeList cancel an unfinished one before
	 * replacing it.
	 */
	private static InitTask initTask = null;
	private static ListTask listTask = null;
	/**
	 * Written and read only while synchronized on lock; ListTask waits on lock while this is
	 * false.
	 */
	private static Boolean inited = false;
	/**
	 * Set only when the certification request returns RESULT_OK; until then
	 * purchasesNeedUpdateInfo opens the account activity instead of listing items.
	 */
	private static boolean authorized = false;

	/**
	 * Must run before every other method here, since they all dereference helper.
	 */
	public static void init() {
		// 1 = test mode, 0 = production mode
		helper = IAPHelper.getInstance(BaseIntegration.getContext(),
				IntegrationConfig.IS_DEBUG ? 1 : 0);
	}

	public static void done() {
		if (helper != null) {
			helper.dispose();
		}
		if (initTask != null && initTask.getStatus() != AsyncTask.Status.FINISHED) {
			initTask.cancel(true);
		}
		if (listTask != null && listTask.getStatus() != AsyncTask.Status.FINISHED) {
			listTask.cancel(true);
		}
	}

	public static void activityOnStart() {
	};

	public static void activityOnStop() {
	};

	public static void startBilling() {};
	
	public static void restoreTransactions() {};

	/**
	 * When already authorized it only refreshes the list, because initialization was already
	 * started after certification.
	 */
	public static void purchasesNeedUpdateInfo() {
		BaseIntegration.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "purchasesNeedUpdateInfo");

				if (!authorized) {
					helper.startAccountActivity(BaseIntegration.getActivity());
				} else {
					safeList();
				}
			}
		});
	}

	public static void requestPurchase(final String sku) {
		Log.d(TAG, "requestPurchase: " + sku + "," + mappingSku2Id.get(sku));
		if (mappingSku2Id.get(sku) == null) {
			Log.d(TAG, "requestPurchase: " + sku + "," + mappingSku2Id.get(sku));
		}
		BaseIntegration.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				helper.startPurchase(BaseIntegration.getActivity(), 1, ITEM_GROUP_ID, mappingSku2Id.get(sku));
			}
		});
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) throws JSONException {
		switch (requestCode) {
		// payment request
		case 1: {
			if (data != null) {
				Bundle bundle = data.getExtras();
				// A missing bundle or an absent or empty RESULT_OBJECT is shown as a payment error
				// dialog, and BillingIntegration is not notified.
				if ((bundle == null) || (data.getExtras().getString("RESULT_OBJECT") == null) || (data.getExtras().getString("RESULT_OBJECT").isEmpty())) {
					showResultDialog(ResourceUtils.loadString("dlg_title_payment_error"), ResourceUtils.loadString("msg_payment_was_not_processed_successfully"));
				} else {
					// Bundle.getInt returns 0 when STATUS_CODE is absent, which the branch below
					// treats as a successful payment.
					int statusCode = bundle.getInt("STATUS_CODE");
					// Parsed before resultCode is checked, so a RESULT_OBJECT without mPaymentId
					// throws JSONException out of this method even for a cancelled result.
					String txId = new JSONObject(data.getExtras().getString("RESULT_OBJECT")).getString("mPaymentId");

					if (Activity.RESULT_OK == resultCode) {
						String string = bundle.getString("RESULT_OBJECT");
						JSONObject item = new JSONObject(string);
						String id = item.getString("mItemId");
						// Null when no ListTask has mapped this item id.
						String sku = mappingId2Sku.get(id);
						// 0 = payment succeeded, 1 = payment canceled
						if (statusCode == 0) {
							Log.d(TAG, "Purchased item: " + item);
							BillingIntegration.purchaseCompleted(sku, txId, Long.parseLong(item.getString("mPurchaseDate")), string);
						} else if (statusCode == 1) {
							Log.d(TAG, "Purchase canceled! " + item);
							BillingIntegration.purchaseCancelled("");
						} else {
							BillingIntegration.purchaseFailed("");
						}
					}
					// RESULT_OK and RESULT_CANCELED are distinct values, so at most one of these
					// two branches reports to BillingIntegration.
					if (resultCode == Activity.RESULT_CANCELED) {
						Log.d(TAG, "Purchase canceled by status code");
						BillingIntegration.purchaseCancelled("");
					}
				}
			}
			break;
		}
		// account certification request
		case 2: {
			Log.d(TAG, "REQUEST_CODE_IS_ACCOUNT_CERTIFICATION   resultCode = " + resultCode);
			if (Activity.RESULT_OK == resultCode) {
				// Binding happens only after certification; the listener's onSuccess then starts
				// initialization.
				authorized = true;
				SetupFinishedListener listener = new SetupFinishedListener() {
					@Override
					public void onSuccess() {
						safeInit();
					}
				};
				helper.bindIapService(listener);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A declined certification is reported as a failed purchase.
				BillingIntegration.purchaseFailed("");
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Reduces the bind result to one callback: only IAP_ERROR_NONE reaches onSuccess, and any
	 * other code shows a bind-failure dialog, so InitTask never starts.
	 */
	static abstract class SetupFinishedListener implements IAPHelper.OnIapBindListener {
		public void onBindIapFinished(int error_code) {
			if (error_code == IAPHelper.IAP_ERROR_NONE) {
				onSuccess();
			} else {
				showResultDialog(ResourceUtils.loadString("in_app_purchase"), ResourceUtils.loadString("msg_iap_service_bind_failed"));
			}

		}

		public abstract void onSuccess();
	}

	private static String getString(int res) {
		return BaseIntegration.getActivity().getString(res);
	}

	private static void showResultDialog(String _title, String _message) {
		showResultDialog(_title, _message, false, null);
	}

	private static void showResultDialog(String _title, String _message, Runnable okBtnRunnable) {
		showResultDialog(_title, _message, false, okBtnRunnable);
	}

	/**
	 * The callback runs before the dialog is dismissed; with finish true the activity is closed
	 * afterwards.
	 */
	private static void showResultDialog(String _title, String _message, final boolean finish, final Runnable callback) {
		new AlertDialog.Builder(BaseIntegration.getActivity()).setTitle(_title).setMessage(_message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.run();
				}
				dialog.dismiss();
				if (finish) {
					BaseIntegration.getActivity().finish();
				}
			}
		}).show();
	}

	/**
	 * Posts to the UI thread so the task is created and executed there, whichever thread delivers
	 * the bind callback.
	 */
	private static void safeInit() {
		BaseIntegration.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (initTask != null && initTask.getStatus() != AsyncTask.Status.FINISHED) {
						initTask.cancel(true);
					}
					initTask = new InitTask();
					initTask.execute();
				} catch (RejectedExecutionException e) {
					Log.d(TAG, "safeInitTask() " + e.toString());
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "safeInitTask() " + e.toString(), e);
				}
			}
		});
	}

	/**
	 * Not posted like safeInit; its callers already run on the UI thread.
	 */
	private static void safeList() {
		try {
			if (listTask != null && listTask.getStatus() != AsyncTask.Status.FINISHED) {
				listTask.cancel(true);
			}
			listTask = new ListTask();
			listTask.execute();
		} catch (RejectedExecutionException e) {
			Log.d(TAG, "safeList() " + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "safeList() " + e.toString(), e);
		}
	}

	private static class ListTask extends AsyncTask<String, Object, Boolean> {
		private Bundle bundle = null;

		/**
		 * Blocks until InitTask notifies; since InitTask notifies after every outcome, the wait
		 * also ends when initialization failed, and the list is requested anyway.
		 */
		protected Boolean doInBackground(String... params) {
			Boolean res;
			try {
				// wait until the IAP service has been initialized
				synchronized (lock) {
					if (!inited)
						lock.wait();
				}
				bundle = helper.getItemList(ITEM_GROUP_ID, 1, ITEMS_LIMIT, "10");
				res = true;
			} catch (InterruptedException e) {
				// Reached when cancel(true) from safeList or done interrupts the wait.
				res = false;
			} catch (Throwable t) {
				Log.w(TAG, "List task background failure", t);
				res = false;
			}
			return res;
		}

		/**
		 * The bundle is read only on success; a non-zero STATUS_CODE just logs ERROR_STRING.
		 */
		protected void onPostExecute(final Boolean success) {
			if (!success) {
				Log.d(TAG, "List task bad result :(");
			} else {
				Log.d(TAG, "List task finished");
				String errorString = null;
				int statusCode = bundle.getInt("STATUS_CODE");
				switch (statusCode) {
				case IAPHelper.IAP_ERROR_NONE:
					ArrayList<String> resultList = bundle.getStringArrayList("RESULT_LIST");
					if (resultList == null) {
						Log.d(TAG, "Bundle Value 'RESULT_LIST' is null.\n");
					} else {
						for (String item : resultList) {
							try {
								JSONObject json = new JSONObject(item);
								// The item's mReserved1 field serves as the SKU, and mItemId is
								// the id sent to startPurchase.
								String sku = json.getString("mReserved1"); 
								Float price = Float.parseFloat(json.getString("mItemPrice"));
								mappingSku2Id.put(sku, json.getString("mItemId"));
								mappingId2Sku.put(json.getString("mItemId"), sku);
								BillingIntegration.purchaseUpdateInfo(sku, true, price, -1, json.getString("mCurrencyUnit"));
							} catch (JSONException e) {
								// One malformed item is skipped; the remaining items are still
								// mapped and reported.
								Log.e(TAG, "Can't parse item !!!");
							}
						}
					}
					break;
				default: {
					errorString = bundle.getString("ERROR_STRING");
					Log.d(TAG, "ListTask IAPError: " + errorString);
					break;
				}
				}
			}
		}
	}

	private static class InitTask extends AsyncTask<String, Object, Boolean> {
		private ErrorVO error;

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The returned ErrorVO is examined in onPostExecute on the UI thread.
				error = helper.init();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
			return true;
		}

		protected void onPostExecute(final Boolean success) {
			if (!success) {
				Log.e(TAG, "initTask false...");
			}
			// Set under lock so a ListTask waiting in doInBackground sees it once notified.
			if (error.getErrorCode() == IAPHelper.IAP_ERROR_NONE) {
				synchronized (lock) {
					inited = true;
				}
			} else if (error.getErrorCode() == -1001) {
				// an upgrade of the IAP application is required
				Runnable onOK = new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						// The error's extra string is used as the URI opened when the user
						// confirms the upgrade dialog.
						intent.setData(Uri.parse(error.getExtraString()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							BaseIntegration.getActivity().startActivity(intent);
						} catch (ActivityNotFoundException anfe) {
							anfe.printStackTrace();
						}
					}
				};
				showResultDialog(ResourceUtils.loadString("in_app_purchase"), ResourceUtils.loadString("msg_iap_upgrade_is_requred") + "\n\n"
						+ error.getErrorString(), false, onOK);
				Log.e(TAG, error.getErrorString());
			} else {
				Log.e(TAG, error.getErrorString());
			}
			// Notifies after every outcome, so a waiting ListTask never blocks indefinitely.
			synchronized (lock) {
				lock.notifyAll();
			}
			// Starts a list after every initialization; an unfinished ListTask still waiting is
			// cancelled and replaced.
			safeList();
		}
	}

}
