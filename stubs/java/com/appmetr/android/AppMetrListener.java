// Stand-in for the AppMetr Android SDK's AppMetrListener: receives the server commands that
// AppMetr.pullCommands hands out.
package com.appmetr.android;

import org.json.JSONObject;

public interface AppMetrListener {
    void executeCommand(JSONObject command) throws Throwable;
}
