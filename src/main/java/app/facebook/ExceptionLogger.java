package app.facebook;

/**
 * Another name of Analytics2 (the Firebase and Adjust side of analytics), under which some
 * callers reach it; it adds nothing.
 */
public final class ExceptionLogger extends Analytics2 {
    private ExceptionLogger() {
    }
}
