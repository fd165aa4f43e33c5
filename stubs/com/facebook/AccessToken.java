// Stand-in for the Facebook access token: nobody can sign in here, so there is no current token
// and a refresh fails.
package com.facebook;

import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final long expiresAtMillis;

    private AccessToken(String token, String userId, Set<String> permissions, long expiresAtMillis) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
        this.expiresAtMillis = expiresAtMillis;
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        StandIn.post(() -> callback.OnTokenRefreshFailed(new FacebookException(StandIn.UNAVAILABLE)));
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
