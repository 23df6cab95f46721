/*
 * Carries a failure kind and its text to the native ad listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Why a native ad did not load or play.
 */
public class AdfurikunMovieError {
    public enum ErrorType { INVALID_AD_ID, ADNETWORK_DISABLED, NO_AD, PLAY_FAILED }

    private final ErrorType errorType;
    private final String message;

    /**
     * Package-private, so only this package creates errors.
     */
    AdfurikunMovieError(ErrorType errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }
}
