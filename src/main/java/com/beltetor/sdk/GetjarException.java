package com.beltetor.sdk;

/**
 * Simple implementation of a RuntimeException to indicate some sort of failure.
 */
public class GetjarException extends RuntimeException {
	/**
	 * Fixed so serialized instances stay readable; change it only if the serialized form changes.
	 */
	private static final long serialVersionUID = -127143903208982659L;
	
	public GetjarException() {
		super();
	}

	public GetjarException(String message) {
		super(message);
	}

	public GetjarException(String message, Throwable cause) {
		super(message, cause);
	}

	public GetjarException(Throwable cause) {
		super(cause);
	}
}
