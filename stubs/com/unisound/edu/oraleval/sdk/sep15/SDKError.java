/*
 * STAND-IN for the oral evaluation SDK's error, which no registry serves.
 */
package com.unisound.edu.oraleval.sdk.sep15;

/**
 * Holds an error's category, number, HTTP code and message; toString joins them with spaces.
 */
public class SDKError {
    public final String category;
    public final int errno;
    public final int httpResponseCode;
    public final String httpErrorMessage;

    public SDKError(String category, int errno, int httpResponseCode, String httpErrorMessage) {
        this.category = category;
        this.errno = errno;
        this.httpResponseCode = httpResponseCode;
        this.httpErrorMessage = httpErrorMessage;
    }

    @Override
    public String toString() {
        return category + " " + errno + " " + httpResponseCode + " " + httpErrorMessage;
    }
}
