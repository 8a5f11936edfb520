/*
 * Maps each error to a code from 600100 to 600106. AdsRequest uses the request code when the load
 * body can't be built, and the network code when the fetch or its parsing fails.
 */
package com.sigmob.sdk.common.models;

/**
 * The errors that reach the app's listener, each with its own code.
 */
public enum SigmobError {
    ERROR_SIGMOB_REQUEST(600100),
    ERROR_SIGMOB_NETWORK(600101),
    ERROR_SIGMOB_INFORMATION_LOSE(600102),
    ERROR_SIGMOB_FILE_DOWNLOAD(600103),
    ERROR_SIGMOB_AD_DB_INSERT(600104),
    ERROR_SIGMOB_AD_PLAY_CHECK_FAIL(600105),
    ERROR_SIGMOB_AD_PLAY(600106);

    private final int errorCode;

    SigmobError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
