package com.scoreloop.client.android.core;

/**
 * Identifies classes, methods and fields that are not part of the published API and should only be called directly
 * by tests.
 */
public @interface UsedByTests {
}
