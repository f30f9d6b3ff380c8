package com.beltetor.sdk;

/**
 * Interface that exposes the callback notifiers to let the caller know when
 * GetJar SDK is done connecting and initializing
 */
public interface GetjarConnectionCallbacks {
	/**
	 * Called when the Getjar SDK is done initializing and is ready to be used
	 */
	void onConnected();

	/**
	 * Called when the Getjar SDK is unable to initialize properly
	 * 
	 * @param result The result code
	 */
	void onConnectionFailed(GetjarConnectionResult result);
}
