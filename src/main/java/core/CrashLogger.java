package core;

import app.facebook.Analytics2;

/**
 * Another name of Analytics2, under which the push service starts crash reporting and records
 * exceptions; it adds nothing.
 */
public final class CrashLogger extends Analytics2 {
    private CrashLogger() {
    }
}
