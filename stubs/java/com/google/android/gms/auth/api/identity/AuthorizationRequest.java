/*
 * Stand-in for Google sign-in's AuthorizationRequest (play-services-auth): the scopes, the account
 * and whether the user may choose one.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationRequest {
    final List<Scope> scopes;
    final Account account;
    final int prompt;

    private AuthorizationRequest(Builder builder) {
        scopes = builder.scopes;
        account = builder.account;
        prompt = builder.prompt;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<Scope> scopes = new ArrayList<>();
        private Account account;
        private int prompt;

        public Builder setRequestedScopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        /**
         * The flag is dropped, so requests built by this stub never carry it, unlike the library's
         * builder, which keeps it in the request.
         */
        public Builder setOptOutIncludingGrantedScopes(boolean optOut) {
            return this;
        }

        public Builder setPrompt(int prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(this);
        }
    }
}
