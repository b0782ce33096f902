package it.pelnoren.app;

final class GoogleAuthErrors {
    /**
     * Maps an ApiException status to the reported error code. -1 and unlisted statuses give
     * GOOGLE_AUTH_FAILED.
     */
    static String code(int statusCode) {
        if (statusCode == 10) {
            return "GOOGLE_APP_CONFIGURATION";
        }
        if (statusCode == 7) {
            return "GOOGLE_NETWORK";
        }
        if (statusCode == 12502) {
            return "GOOGLE_BUSY";
        }
        if (statusCode == 16 || statusCode == 12501) {
            return "GOOGLE_AUTH_NOT_COMPLETED";
        }
        return "GOOGLE_AUTH_FAILED";
    }
}
