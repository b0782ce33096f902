/*
 * Stand-in for Google sign-in's RevokeAccessRequest (play-services-auth): the account and the
 * scopes to revoke.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class RevokeAccessRequest {
    final Account account;
    final List<Scope> scopes;

    private RevokeAccessRequest(Builder builder) {
        account = builder.account;
        scopes = builder.scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Account account;
        private List<Scope> scopes;

        public Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public Builder setScopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public RevokeAccessRequest build() {
            return new RevokeAccessRequest(this);
        }
    }
}
