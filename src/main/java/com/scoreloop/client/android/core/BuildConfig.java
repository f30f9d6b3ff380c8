package com.scoreloop.client.android.core;

public final class BuildConfig {
}
