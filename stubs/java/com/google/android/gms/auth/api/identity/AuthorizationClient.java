/*
 * Stand-in for Google sign-in's AuthorizationClient (play-services-auth). It authorizes the
 * requested account, or, when the request lets the user choose, the first com.google account on
 * the device, granting the requested scopes with an access token that names the account. An
 * account that is not on the device fails as a cancelled sign-in does (status 12501).
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AuthorizationClient {
    /** The prefix of every access token the stand-in issues; the account's name follows it. */
    public static final String TOKEN_PREFIX = "stand-in:";
    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String name = request.account != null ? request.account.name : null;
        if (request.prompt != 0) {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            name = accounts.length > 0 ? accounts[0].name : null;
        }
        try {
            return Tasks.forResult(grant(name, request.scopes));
        } catch (ApiException cancelled) {
            return Tasks.forException(cancelled);
        }
    }

    /**
     * The stand-in shows no sign-in screen, so a screen's result is never one it started: it
     * reads as a sign-in that was not completed.
     */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        throw new ApiException(new Status(12501));
    }

    public Task<Void> clearToken(ClearTokenRequest request) {
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess(RevokeAccessRequest request) {
        return Tasks.forResult(null);
    }

    private AuthorizationResult grant(String name, List<Scope> scopes) throws ApiException {
        if (name == null || !Arrays.asList(AccountManager.get(context).getAccountsByType("com.google"))
            .contains(new Account(name, "com.google"))) {
            throw new ApiException(new Status(12501));
        }
        List<String> granted = new ArrayList<>();
        for (Scope scope : scopes) {
            granted.add(scope.getScopeUri());
        }
        return new AuthorizationResult(TOKEN_PREFIX + name + ":" + UUID.randomUUID(), granted);
    }
}
