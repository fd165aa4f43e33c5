// Stand-in for the Chartboost SDK cache (load) error.
package com.chartboost.sdk.events;

public class CacheError {
    public enum Code {
        NETWORK_FAILURE,
        NO_AD_FOUND,
        SESSION_NOT_STARTED
    }

    private final Code code;

    public CacheError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
