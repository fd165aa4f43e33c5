// Stand-in for the DT Exchange SDK unit controller base and its display error.
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController {
    public static class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }

    private InneractiveAdSpot adSpot;

    void attachSpot(InneractiveAdSpot spot) {
        this.adSpot = spot;
    }

    InneractiveAdSpot getAdSpot() {
        return adSpot;
    }

    public void destroy() {
        adSpot = null;
    }
}
