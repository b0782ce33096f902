/*
 * Stand-in for Google sign-in's ClearTokenRequest (play-services-auth). The sign-in stand-in keeps
 * no token cache, so the request carries nothing it reads.
 */
package com.google.android.gms.auth.api.identity;

public class ClearTokenRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setToken(String token) {
            return this;
        }

        public ClearTokenRequest build() {
            return new ClearTokenRequest();
        }
    }
}
