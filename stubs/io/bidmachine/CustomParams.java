// Stand-in for BidMachine's custom request parameters.
package io.bidmachine;

public class CustomParams {
    public CustomParams addParam(String key, String value) {
        return this;
    }
}
