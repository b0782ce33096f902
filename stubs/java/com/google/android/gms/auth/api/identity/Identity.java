/*
 * Stand-in for Google sign-in's Identity API (play-services-auth), which needs the Play services
 * app and Google's servers: it hands out the stand-in AuthorizationClient.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context);
    }
}
