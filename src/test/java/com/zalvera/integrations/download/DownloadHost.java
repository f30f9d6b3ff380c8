/*
 * Plays the device's part for expansion downloads. prepare() creates a single
 * DownloaderServiceImpl and registers its binder, so the app's binds reach it. runStarted() later
 * runs each start the app requested on that same instance. prepare() must come before
 * runStarted(), which reads the service field.
 */
package com.zalvera.integrations.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's side of expansion downloads: one DownloaderServiceImpl that the game binds to, and
 * that runs the starts the app asks for.
 */
public final class DownloadHost {
    public static IntentServiceController<DownloaderServiceImpl> service;

    private DownloadHost() {
    }

    public static void prepare(Application application) {
        // A repeated prepare destroys the earlier service, so only one instance answers binds.
        if (service != null) {
            service.destroy();
        }
        Intent intent = new Intent(application, DownloaderServiceImpl.class);
        service = Robolectric.buildIntentService(DownloaderServiceImpl.class, intent).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                intent.getComponent(), service.get().onBind(intent));
    }

    /** Runs each start of the download service asked so far, as the device would. */
    public static void runStarted(Application application) {
        for (Intent started : shadowOf(application).getAllStartedServices()) {
            ComponentName component = started.getComponent();
            if (component != null && component.getClassName().equals(DownloaderServiceImpl.class.getName())) {
                // onHandleIntent is called reflectively and synchronously on the prepared instance
                // instead of a new service, so every start acts on the one bound service.
                ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, started));
            }
        }
        // Clearing afterwards means each start runs only once. Starts of other services are
        // dropped without being run.
        shadowOf(application).clearStartedServices();
    }
}
