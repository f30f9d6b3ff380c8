/*
 * Plays the device's part for push. It idles the main looper so sent broadcasts reach the GCM
 * receiver. Then, for each start aimed at GCMIntentService, it creates a fresh service, runs
 * onHandleIntent synchronously and destroys the service.
 */
package com.zalvera.integrations.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The device's side of push: it runs GCMIntentService for each intent the GCM receiver started. */
public final class PushHost {
    private PushHost() {
    }

    /** Delivers the pending broadcasts, then runs each started push service; answers how many ran. */
    public static int runStarted(Application application) {
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        Intent started;
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            // Starts of other services are consumed and skipped, and they are not counted.
            if (started.getComponent() == null
                    || !started.getComponent().getClassName().equals(GCMIntentService.class.getName())) continue;
            ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create();
            service.get().onHandleIntent(started);
            service.destroy();
            n++;
        }
        // A second idle lets work posted by the handlers run before the count is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }
}
