/*
 * Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), over the
 * stand-in store server (standin.StoreServer); see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/** A position in the user's list of receipts. */
public final class Offset {
    public static final Offset BEGINNING = new Offset(0);

    private final int position;

    Offset(int position) {
        this.position = position;
    }

    int position() {
        return position;
    }

    @Override
    public String toString() {
        return String.valueOf(position);
    }
}
