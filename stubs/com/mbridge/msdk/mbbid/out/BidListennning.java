// Stand-in for the Mintegral SDK bid listener (the SDK's own spelling).
package com.mbridge.msdk.mbbid.out;

public interface BidListennning {
    void onFailed(String reason);

    void onSuccessed(BidResponsed response);
}
