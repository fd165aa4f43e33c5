package rc;

/**
 * Whether a Flutter module screen of its own is open over the app. While it is, coming back to the
 * app's activity is not a resume of the app (NativeBridge.isActualAppResume). The game runs in
 * MainActivity itself, so nothing opens such a screen and it stays false.
 */
public final class FlutterState {
    public static boolean moduleOpen = false;

    private FlutterState() {
    }
}
