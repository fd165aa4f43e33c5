package app.mediation.model;

/**
 * One placement of the external waterfall: a network's placement id at the fixed CPM it is bought
 * at. The custom-adapter config lists these per format; the external adapters load them and offer
 * the best loaded one to MAX. A Java class, so Kotlin callers can read both {@code placementId}
 * and {@code getPlacementId()}.
 */
public final class PlacementInfo {
    private final String placementId;
    private final String networkName;
    private final double cpm;

    public PlacementInfo(String placementId, String networkName, double cpm) {
        this.placementId = placementId == null ? "" : placementId;
        this.networkName = networkName == null ? "" : networkName;
        this.cpm = cpm;
    }

    public String getPlacementId() {
        return placementId;
    }

    /** Lowercase network key: "bidmachine", "fyber", "ironsource", "unity", "verve", "inmobi", "vungle", "gam", "chartboost". */
    public String getNetworkName() {
        return networkName;
    }

    public double getCpm() {
        return cpm;
    }

    @Override
    public String toString() {
        return networkName + ":" + placementId + "@" + cpm;
    }
}
