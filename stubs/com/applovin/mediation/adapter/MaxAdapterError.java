// Stand-in for the AppLovin MAX custom-adapter API: the error a custom adapter reports to MAX.
package com.applovin.mediation.adapter;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

public class MaxAdapterError implements MaxError {
    private final int code;
    private final String message;

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxAdapterError{code=" + code + ", message=" + message + "}";
    }
}
