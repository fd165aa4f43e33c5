// Stand-in for a Facebook Graph request: no Graph server is reached, so every request completes
// with an empty response.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        if (callback != null) {
            StandIn.post(() -> callback.onCompleted(new GraphResponse(null)));
        }
    }
}
