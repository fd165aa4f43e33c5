// Stand-in for InMobi's ad request status (the reason of a failed load).
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String message;

    public InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "InMobiAdRequestStatus{" + message + "}";
    }
}
