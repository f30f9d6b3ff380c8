package com.beltetor.sdk;

/**
 * Class that holds all relevant constants for the GetJar SDK.
 */
public class GetjarConstants {
	/**
	 * Private so this constants holder is never instantiated. STATUS_ and RESULT_ codes share
	 * values, with 1 meaning both unknown failure and earn processing, so read a code only in the
	 * context it came from.
	 */
	private GetjarConstants() {
	}

	/**
	 * This is the key formatted value that will be shown in the name field of the account 
	 * that will be created on the device.
	 */
	public static final String ANDROID_ACCOUNT_PROVIDER_KEY = "getjar.android_account";

	/**
	 * The key in an intent that identifies that the intent to send is a GetJar-related intent.
	 */
	public static final String INTENT_KEY = "getjar";

	/**
	 * The type of operation that the GetJar SDK is executing for this particular intent
	 */
	public static final String INTENT_TYPE_KEY = "getjar.intent.type";

	/**
	 * The intent type value that indicates that we should automatically update the license for the user
	 */
	public static final String INTENT_TYPE_UPDATE_LICENSE = "update_license";
	
	/**
	 * The intent type value that indicates that the redeem voucher was called
	 */
	public static final String INTENT_TYPE_REDEEM_VOUCHER_VALUE = "redeem_voucher";
	
	/**
	 * Key that denotes the status of a particular operation in GetJar SDK 
	 */
	public static final String INTENT_OPERATION_STATUS_KEY = "getjar.operation_status";
	
	/**
	 * Success result code indicating that the operation yielded a successful result
	 */
	public static final int STATUS_OK = 0;
	
	/**
	 * Failure result code indicating that the operation failed for an unknown reason
	 */
	public static final int STATUS_UNKNOWN_FAILURE = 1;
	
	/**
	 * Failure result code indicating that there was a failure during device authentication
	 */
	public static final int STATUS_AUTH_FAILURE = 2;
	
	/**
	 * Failure result parameter that indicates that the given voucher has already been redeemed
	 */
	public static final int STATUS_ALREADY_REDEEMED_FAILURE = 3;
	
	/**
	 * This is the key type that denotes that it is a voucher that is coming through the intent
	 */
	public static final String INTENT_VOUCHER_TOKEN_KEY = "getjar.voucher_token";
	
	/**
	 * JSON voucher_token key used for parsing the voucher token
	 */
	public static final String JSON_VOUCHER_TOKEN_KEY = "voucher_token";
	
	/**
	 * The intent type value that indicates that we want to inform the user about the buy gold 
	 * notification
	 */
	public static final String INTENT_TYPE_BUY_GOLD_NOTIFICATION_VALUE = "buy_gold_notification";
	
	/**
	 * The intent type value that indicates that we want to inform the user about the award notification
	 */
	public static final String INTENT_TYPE_EARN_NOTIFICATION_VALUE = "earn_notification";
	
	/**
	 * Like the other getjar.-prefixed keys, these name intent extras; this one carries the SDK
	 * level.
	 */
	public static final String INTENT_SDK_LEVEL_KEY = "getjar.sdk_level";
	
	/**
	 * Intent extra for the currency key, distinct from the currency name under the next key.
	 */
	public static final String INTENT_CURRENCY_KEY_KEY = "getjar.currency_key";
	
	public static final String INTENT_CURRENCY_NAME_KEY = "getjar.currency_name";
	
	/**
	 * Intent extra for the currency type, kept apart from the key and name extras.
	 */
	public static final String INTENT_CURRENCY_TYPE_KEY = "getjar.currency_type";
	
	/**
	 * Function returned successfully, call still in progress will produce callback
	 */
	public static final int RESULT_EARN_PROCESSING = 1;

	/**
	 * Non-error: returned when there is no ad to display
	 */
	public static final int RESULT_NO_AD_DISPLAYED = 2;
}
