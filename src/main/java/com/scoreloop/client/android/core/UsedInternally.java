package com.scoreloop.client.android.core;

/**
 * Identifies classes, methods and fields that are not part of the published API and used internally.
 */
public @interface UsedInternally {
}
