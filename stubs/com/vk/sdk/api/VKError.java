// Stand-in for the VK SDK's error (code -102: cancelled).
package com.vk.sdk.api;

public class VKError {
    public int errorCode;
    public String errorMessage;
    public String errorReason;

    public VKError(int code, String message, String reason) {
        errorCode = code;
        errorMessage = message;
        errorReason = reason;
    }

    @Override
    public String toString() {
        return "VKError " + errorCode + " " + errorMessage + " (" + errorReason + ")";
    }
}
