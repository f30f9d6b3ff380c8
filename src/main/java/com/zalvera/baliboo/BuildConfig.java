package com.zalvera.baliboo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
