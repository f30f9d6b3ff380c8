/*
 * Stand-in for Scoreloop core's TermsOfServiceManager: asks the player once to accept Scoreloop's
 * terms of service (a dialog) and remembers the acceptance on the device.
 */
package com.scoreloop.client.android.core.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.scoreloop.client.android.core.model.Continuation;

public class TermsOfServiceManager {
    private final SharedPreferences store;
    private final Context context;

    public TermsOfServiceManager(Context context) {
        this.context = context;
        this.store = context.getSharedPreferences("com.scoreloop.terms", Context.MODE_PRIVATE);
    }

    /** Answers true if the player has accepted the terms, asking first if they have not yet. */
    public void checkAcceptance(final Continuation<Boolean> continuation) {
        if (store.getBoolean("accepted", false)) {
            continuation.withValue(Boolean.TRUE, null);
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Scoreloop")
                .setMessage("Do you accept Scoreloop's terms of service?")
                .setPositiveButton("Accept", (dialog, which) -> {
                    store.edit().putBoolean("accepted", true).commit();
                    continuation.withValue(Boolean.TRUE, null);
                })
                .setNegativeButton("Decline", (dialog, which) -> continuation.withValue(Boolean.FALSE, null))
                .setCancelable(false)
                .show();
    }
}
