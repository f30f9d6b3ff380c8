package com.scoreloop.client.android.core;

/**
 * Identifies APIs published for version 2.2.0 of the API.
 */
public @interface PublishedFor__2_2_0 {
}
