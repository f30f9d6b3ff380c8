package com.beltetor.sdk;

/**
 * The reason the Getjar SDK could not connect, as a GetjarConstants STATUS_ code.
 */
public class GetjarConnectionResult {
	private final int mErrorCode;

	public GetjarConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String toString() {
		return "GetjarConnectionResult(" + mErrorCode + ")";
	}
}
