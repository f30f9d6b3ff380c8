/*
 * Reports an in-app purchase to AppsFlyer: it sets the currency code globally, then sends the
 * event using BaseIntegration's activity.
 */
package com.zalvera.integrations;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

public class AppsFlyerIntegration {
    public static void trackIAP(String sID, String curCode, String curAmount) {
        Activity activity = BaseIntegration.getActivity();
        AppsFlyerLib.setCurrencyCode(curCode);
        AppsFlyerLib.sendTrackingWithEvent(activity, sID, curAmount);
    }
}
