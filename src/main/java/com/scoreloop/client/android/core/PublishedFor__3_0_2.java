package com.scoreloop.client.android.core;

/**
 * Identifies APIs published for version 3.0.2 of the API.
 */
public @interface PublishedFor__3_0_2 {
}
