package game;

import app.admon.AppHelper;

/**
 * Another name of AppHelper, under which the mini-games relay sends its JS callbacks; it adds
 * nothing.
 */
public final class JsBridge extends AppHelper {
    private JsBridge() {
    }
}
