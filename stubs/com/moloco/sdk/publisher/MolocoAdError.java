// Stand-in for the Moloco SDK's errors: a load or show error with its type (none when unknown), and the create errors.
package com.moloco.sdk.publisher;

public final class MolocoAdError {

    public static class ErrorType {
        public static final ErrorType SDK_INIT_NO_APP_KEY = new ErrorType(1001, "No app key to initialize with");
        public static final ErrorType AD_LOAD_NO_BID = new ErrorType(2001, "No bid payload to load");
        public static final ErrorType AD_LOAD_OTHER_AD_UNIT = new ErrorType(2002, "The bid payload is for another ad unit");
        public static final ErrorType AD_SHOW_NOT_LOADED = new ErrorType(3001, "The ad is not loaded");
        public static final ErrorType BID_TOKEN_FAILED = new ErrorType(4001, "A bid token needs an initialized SDK and a context");

        private final int errorCode;
        private final String description;

        ErrorType(int errorCode, String description) {
            this.errorCode = errorCode;
            this.description = description;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getDescription() {
            return description;
        }
    }

    /** Why no ad object was created. */
    public static final class AdCreateError extends ErrorType {
        public static final AdCreateError SDK_NOT_INITIALIZED = new AdCreateError(101, "The SDK is not initialized");
        public static final AdCreateError UNKNOWN_AD_UNIT = new AdCreateError(102, "Unknown ad unit for this ad format");

        AdCreateError(int errorCode, String description) {
            super(errorCode, description);
        }
    }

    private final ErrorType errorType;

    MolocoAdError(ErrorType errorType) {
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
