package com.scoreloop.client.android.core;

/**
 * Identifies APIs published for version 1.0.0 of the API.
 */
public @interface PublishedFor__1_0_0 {
}
