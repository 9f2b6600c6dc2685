/*
 * Runs AppLaunch through JUnitCore and prints each failure's message, adding a stack trace only
 * for failures that are not assertion errors; it then exits with 0 on success and 1 otherwise.
 */
package com.zenrenix.taxophone.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The README's start command: runs {@link AppLaunch} (the app under Robolectric) and exits with its
 * outcome. Robolectric leaves a non-daemon thread behind, hence System.exit.
 */
public class StartApp {
    public static void main(String[] args) {
        // The property is set before JUnitCore loads any Robolectric class, so the runner is
        // configured without preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppLaunch.class);
        result.getFailures().forEach(f -> {
            System.out.println(f.getMessage());
            if (!(f.getException() instanceof AssertionError)) {
                f.getException().printStackTrace(System.out);
            }
        });
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
