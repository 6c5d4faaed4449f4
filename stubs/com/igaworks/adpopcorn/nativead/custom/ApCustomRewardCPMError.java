package com.igaworks.adpopcorn.nativead.custom;

/** Stand-in for the ad SDK's Reward CPM load error: a result code and its message. */
public class ApCustomRewardCPMError {
    private final int errorCode;
    private final String errorMessage;

    public ApCustomRewardCPMError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
}
