/*
 * Runs GameRun through JUnit, prints the trace of each failure and exits with 0 on success or 1
 * otherwise.
 */
package com.zalvera.baliboo;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The program's start on this machine: runs GameRun under Robolectric, the Android host. An
 * optional argument becomes the run_params extra of the launch intent.
 */
public final class GameStart {
    public static void main(String[] args) {
        if (args.length > 0) {
            // GameRun reads this property as the run_params extra.
            System.setProperty("run_params", args[0]);
        }
        Result result = JUnitCore.runClasses(GameRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
