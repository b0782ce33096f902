/*
 * Stand-in for Google sign-in's ClearTokenRequest (play-services-auth): the token to drop.
 */
package com.google.android.gms.auth.api.identity;

public class ClearTokenRequest {
    final String token;

    private ClearTokenRequest(String token) {
        this.token = token;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String token;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public ClearTokenRequest build() {
            return new ClearTokenRequest(token);
        }
    }
}
