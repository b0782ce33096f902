/*
 * Stand-in for Google sign-in's RevokeAccessRequest (play-services-auth). The sign-in stand-in
 * keeps no grants, so the request carries nothing it reads.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class RevokeAccessRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setAccount(Account account) {
            return this;
        }

        public Builder setScopes(List<Scope> scopes) {
            return this;
        }

        public RevokeAccessRequest build() {
            return new RevokeAccessRequest();
        }
    }
}
