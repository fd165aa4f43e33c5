package app.facebook;

/**
 * Another name of Analytics2 (the Firebase and Adjust side of analytics), under which some
 * callers reach it; it adds nothing.
 */
public final class EventLogger extends Analytics2 {
    private EventLogger() {
    }
}
