// Stand-in for the Amazon APS error.
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode {
        NO_FILL, REQUEST_ERROR
    }

    private final String message;

    public AdError(ErrorCode code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
