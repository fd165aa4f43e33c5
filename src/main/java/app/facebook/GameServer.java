package app.facebook;

/**
 * The game server's address. The host the code names is a placeholder; the system property
 * "game.server.url" points the app elsewhere (a run or a test serves it on this machine).
 */
public final class GameServer {
    public static final String DEFAULT_URL = "https://prod.game-server.example";

    private GameServer() {
    }

    /** The server's address followed by path, e.g. "/login/rest". */
    public static String url(String path) {
        return System.getProperty("game.server.url", DEFAULT_URL) + path;
    }
}
