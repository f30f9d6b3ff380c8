package com.scoreloop.client.android.core;

/**
 * Identifies APIs published for version 3.0.0 of the API.
 */
public @interface PublishedFor__3_0_0 {
}
