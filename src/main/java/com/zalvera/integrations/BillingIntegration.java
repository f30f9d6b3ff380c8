/*
 * Routes billing requests and lifecycle events to one store-specific implementation chosen by
 * IntegrationConfig flags. It also declares the native callbacks through which purchase outcomes
 * are reported. Every method returns at once when IS_PURE is set; otherwise the Samsung flag is
 * checked before the Amazon flag, and Google is used when neither is set. Some operations do work
 * only on the Google path or, for GetJar, only when that integration is enabled.
 */
package com.zalvera.integrations;

import android.content.Intent;
import android.util.Log;

import java.util.regex.Pattern;

public class BillingIntegration
{
	private static final Pattern pricePattern = Pattern.compile("[\\d\\s]+[\\.,]?\\d+");
    private static final String TAG = BillingIntegration.class.getSimpleName();
	/**
	 * Set after startBilling dispatches; it stays false when IS_PURE makes that method return
	 * early, and nothing here resets it.
	 */
	private static boolean billingStarted = false;

	public static boolean isBillingStarted()
	{
		return billingStarted;
	}

	public static void init()
	{
		if(IntegrationConfig.IS_PURE)
			return;

		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			BillingIntegrationSamsung.init();
		}
		else if(IntegrationConfig.IS_AMAZON_MARKET)
		{
			BillingIntegrationAmazonInApp.init();
		}
		else
		{
			BillingIntegrationGoogle.init();
		}
	}
	
	public static void done()
	{
		if(IntegrationConfig.IS_PURE)
			return;
		
		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			BillingIntegrationSamsung.done();
		}
		else if(IntegrationConfig.IS_AMAZON_MARKET)
		{
			BillingIntegrationAmazonInApp.done();
		}
		else
		{
			BillingIntegrationGoogle.done();
		}
	}
	
	public static void activityOnStart()
	{
		if(IntegrationConfig.IS_PURE)
			return;
		
		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			BillingIntegrationSamsung.activityOnStart();
		}
		else if(IntegrationConfig.IS_AMAZON_MARKET)
		{
			BillingIntegrationAmazonInApp.activityOnStart();
		}
		else
		{
			BillingIntegrationGoogle.activityOnStart();
		}
	}
	
	public static void activityOnStop()
	{
		if(IntegrationConfig.IS_PURE)
			return;
		
		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			BillingIntegrationSamsung.activityOnStop();
		}
		else if(IntegrationConfig.IS_AMAZON_MARKET)
		{
			BillingIntegrationAmazonInApp.activityOnStop();
		}
		else
		{
			BillingIntegrationGoogle.activityOnStop();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(IntegrationConfig.IS_PURE)
			return;
		
		// Any Throwable from a store or GetJar handler is logged here instead of reaching the
		// caller's activity callback.
		try {
			if(IntegrationConfig.IS_SAMSUNG_MARKET)
			{
				BillingIntegrationSamsung.onActivityResult(requestCode, resultCode, data);
			}
			else if(IntegrationConfig.IS_AMAZON_MARKET)
			{
				BillingIntegrationAmazonInApp.onActivityResult(requestCode, resultCode, data);
			}
			else
			{
				BillingIntegrationGoogle.onActivityResult(requestCode, resultCode, data);
			}
			
			// GetJar receives the same result after the store handler, whichever store is active.
			if(IntegrationConfig.mGetJarIntegrated){
				GetJarIntegration.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Throwable throwable) {
			Log.e(TAG, throwable.getMessage(), throwable);
		}
	}
	
	public static void purchasesNeedUpdateInfo()
	{
		if(IntegrationConfig.IS_PURE)
			return;
		
		// Only the Samsung store has a no-argument refresh; on other stores this call does
		// nothing.
		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			BillingIntegrationSamsung.purchasesNeedUpdateInfo();
		}
	}
	
	public static void purchasesNeedUpdateInfo( String[] typesStr )
	{
		if(IntegrationConfig.IS_PURE)
			return;
		
		// Samsung ignores the types, and Amazon builds fall through to the Google implementation
		// here.
		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			BillingIntegrationSamsung.purchasesNeedUpdateInfo();
		}
		else
		{
			BillingIntegrationGoogle.purchasesNeedUpdateInfo( typesStr );
		}
	}
	
	public static void startBilling()
	{
		if(IntegrationConfig.IS_PURE)
			return;
		
		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			BillingIntegrationSamsung.startBilling();
		}
		else if(IntegrationConfig.IS_AMAZON_MARKET)
		{
			BillingIntegrationAmazonInApp.startBilling();
		}
		else
		{
			BillingIntegrationGoogle.startBilling();
		}
		billingStarted = true;
	}

	public static void restoreTransactions()
	{
		if(IntegrationConfig.IS_PURE)
			return;
		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			BillingIntegrationSamsung.restoreTransactions();
		}
		else if(IntegrationConfig.IS_AMAZON_MARKET)
		{
			BillingIntegrationAmazonInApp.restoreTransactions();
		}
		else
		{
			BillingIntegrationGoogle.restoreTransactions();
		}
	}

	public static void requestPurchase(String productId, int billingSystem)
	{
		if(IntegrationConfig.IS_PURE)
			return;
		
		// billingSystem 1 means the active store and 2 means GetJar, used only when integrated;
		// any other value is ignored.
		if(billingSystem == 1) {
			if (IntegrationConfig.IS_SAMSUNG_MARKET) {
				BillingIntegrationSamsung.requestPurchase(productId);
			} else if (IntegrationConfig.IS_AMAZON_MARKET) {
				BillingIntegrationAmazonInApp.requestPurchase(productId);
			} else {
				BillingIntegrationGoogle.requestPurchase(productId);
			}
		} else if(billingSystem == 2 && IntegrationConfig.mGetJarIntegrated){
			//GetJar
			GetJarIntegration.requestPurchase(productId);
		}
	}

	public static void confirmPurchaseCompletedNotification(String purchaseId, String notifyId,
			String transactionId, boolean isVerified)
	{
		if(IntegrationConfig.IS_PURE)
			return;
		// Only the Google path needs the confirmation; Samsung and Amazon builds drop it.
		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			// nothing to do for this market
		}
		else if(IntegrationConfig.IS_AMAZON_MARKET)
		{
			// nothing to do for this market
		}
		else
		{
			BillingIntegrationGoogle.confirmPurchaseCompletedNotification(purchaseId, notifyId,
					transactionId, isVerified);
		}
	}

	public static void EraseAllItems(  String[] consumables  )
	{
		if(IntegrationConfig.IS_PURE)
			return;
		// Consumables are erased only on the Google path.
		if(IntegrationConfig.IS_SAMSUNG_MARKET)
		{
			// nothing to do for this market
		}
		else if(IntegrationConfig.IS_AMAZON_MARKET)
		{
			// nothing to do for this market
		}
		else
		{
			BillingIntegrationGoogle.EraseAllItems( consumables );
		}
	}


	/**
	 * These are implemented in native code through JNI; the library must be loaded before any of
	 * them is called, or UnsatisfiedLinkError is thrown.
	 */
	public native static void purchaseCompleted(String productId , String notifyId, long price, String currency);
	public native static void purchaseFailed(String productId);
	public native static void purchaseCancelled(String productId);
	public native static void purchaseUpdateInfo(String productId, boolean enabled, float price, int currencyId, String currencyStr);
	public native static void purchaseItemUnavailable( String item, boolean isUnavailable );
	public native static void purchaseInterrupted(String productId, boolean noItem);
	public native static void purchaseBillingUnavailable(String productId);
}
