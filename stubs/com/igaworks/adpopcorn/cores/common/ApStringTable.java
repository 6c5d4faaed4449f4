package com.igaworks.adpopcorn.cores.common;

/** Stand-in for the ad SDK's message table. */
public class ApStringTable {
    private static ApStringTable instance;

    public String errorMessage;
    public String joinRejectedMessage;
    public String noResponseMessage;
    public String rewardCompleteMessage;
    public String completeRejectedMessage;
    public String parseErrorMessage;

    public static synchronized ApStringTable getInstance() {
        if (instance == null) {
            instance = new ApStringTable();
        }
        return instance;
    }

    public void loadStrings() {
        errorMessage = "An error occurred. Please try again later.";
        joinRejectedMessage = "You can no longer take part in this campaign.";
        noResponseMessage = "The server did not respond. Please try again later.";
        rewardCompleteMessage = "Your reward has been paid.";
        completeRejectedMessage = "This reward was already paid or cannot be paid.";
        parseErrorMessage = "The server's answer could not be read.";
    }
}
