/*
 * Adds the error_code and error_message keys to the base point's fields, beside its category and
 * ids.
 */
package com.sigmob.sdk.common.mta;

/**
 * A point that reports an error, with its code and message.
 */
public class PointEntitySigmobError extends PointEntitySigmob {

    public void setError_code(int errorCode) {
        fields.put("error_code", errorCode);
    }

    public void setError_message(String errorMessage) {
        fields.put("error_message", errorMessage);
    }
}
