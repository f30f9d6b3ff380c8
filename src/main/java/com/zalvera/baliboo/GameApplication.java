/*
 * Application subclass that hands process creation and termination to BaseIntegration, each time
 * after the framework's own super call.
 */
package com.zalvera.baliboo;

import android.app.Application;

import com.zalvera.integrations.BaseIntegration;

public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BaseIntegration.applicationOnCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        BaseIntegration.applicationOnTerminate(this);
    }
}
