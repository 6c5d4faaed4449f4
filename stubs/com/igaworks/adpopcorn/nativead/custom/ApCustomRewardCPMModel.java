package com.igaworks.adpopcorn.nativead.custom;

/** Stand-in for the ad SDK's Reward CPM campaign as the page sees it. */
public class ApCustomRewardCPMModel {
    private final String imageURL;
    private final String title;
    private final String description;
    private final String condition;
    private final String cta;
    private final String id;
    private final int reward;

    public ApCustomRewardCPMModel(String imageURL, String title, String description,
            String condition, String cta, String id, int reward) {
        this.imageURL = imageURL;
        this.title = title;
        this.description = description;
        this.condition = condition;
        this.cta = cta;
        this.id = id;
        this.reward = reward;
    }

    public String getImageURL() { return imageURL; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getCondition() { return condition; }
    public String getCta() { return cta; }
    public String getId() { return id; }
    public int getReward() { return reward; }
}
