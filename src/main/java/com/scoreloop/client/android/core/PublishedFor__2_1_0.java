package com.scoreloop.client.android.core;

/**
 * Identifies APIs published for version 2.1.0 of the API.
 */
public @interface PublishedFor__2_1_0 {
}
