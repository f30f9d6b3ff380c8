/*
 * Stand-in for Scoreloop core's Formats: the date form of an RSS item's pubDate (RFC 822).
 */
package com.scoreloop.client.android.core.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class Formats {
    public static final DateFormat PUB_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    private Formats() {
    }
}
