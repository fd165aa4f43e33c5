// Stand-in for BidMachine's price floors of a request (CPM values).
package io.bidmachine;

public class PriceFloorParams {
    private double highestFloor = 0.0;

    public PriceFloorParams addPriceFloor(double price) {
        highestFloor = Math.max(highestFloor, price);
        return this;
    }

    /** The highest floor added (0.0 with none). */
    public double getHighestFloor() {
        return highestFloor;
    }
}
