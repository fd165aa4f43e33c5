package app.admon;

/**
 * Another name of GameBridge, under which the ad bridge and GameBridge2 reach its local storage
 * and consent relay; it adds nothing.
 */
public final class ConsentBridge extends GameBridge {
    private ConsentBridge() {
    }
}
