/*
 * Maps a Play services status code to the string error code GoogleDrive reports; unmatched codes,
 * including the -1 that GoogleDrive passes for non-API failures, give GOOGLE_AUTH_FAILED.
 */
package it.pelnoren.app;

import com.google.android.gms.common.api.CommonStatusCodes;

final class GoogleAuthErrors {
    static String code(int statusCode) {
        if (statusCode == CommonStatusCodes.DEVELOPER_ERROR) {
            return "GOOGLE_APP_CONFIGURATION";
        }
        if (statusCode == CommonStatusCodes.NETWORK_ERROR) {
            return "GOOGLE_NETWORK";
        }
        if (statusCode == 12502) {
            return "GOOGLE_BUSY";
        }
        if (statusCode == CommonStatusCodes.CANCELED || statusCode == 12501) {
            return "GOOGLE_AUTH_NOT_COMPLETED";
        }
        return "GOOGLE_AUTH_FAILED";
    }
}
