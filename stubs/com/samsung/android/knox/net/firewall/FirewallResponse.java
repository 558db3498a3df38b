// Stand-in for the device SDK's FirewallResponse: the result of one firewall change.
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum Result { SUCCESS, FAILED, NO_CHANGES }

    /**
     * Only NO_ERROR exists in this stub, because every response it builds is a success; the SDK's
     * ErrorCode also has failure codes.
     */
    public enum ErrorCode { NO_ERROR }

    private final Result result;
    private final ErrorCode errorCode;
    private final String message;

    FirewallResponse(Result result, ErrorCode errorCode, String message) {
        this.result = result;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Result getResult() {
        return result;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
