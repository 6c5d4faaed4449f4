package com.igaworks.adpopcorn.cores.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's campaign: one entry of the campaign list, read from its JSON object,
 * plus the auth, impression and completion state that the controller sets.
 */
public class ApCampaignModel {
    private final String campaignKey;
    private final String contentsId;
    private final int campaignType;
    private final int participationType;
    private final int integrationType;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String condition;
    private final String cta;
    private final int point;
    private final String landingUrl;
    private final String joinAuth;
    private final String customParam;
    private final List<String> clickTrackingUrls;
    private final List<String> impressionTrackingUrls;
    private String auth;
    private boolean impressed;
    private boolean completed;

    public ApCampaignModel(JSONObject json) {
        campaignKey = json.optString("CampaignKey", null);
        contentsId = json.optString("ContentsId", null);
        campaignType = json.optInt("CampaignType");
        participationType = json.optInt("ParticipationType");
        integrationType = json.optInt("IntegrationType");
        title = json.optString("Title", null);
        description = json.optString("Description", null);
        imageUrl = json.optString("ImageURL", null);
        condition = json.optString("Condition", null);
        cta = json.optString("CTA", null);
        point = json.optInt("Point");
        landingUrl = json.optString("LandingURL", null);
        joinAuth = json.optString("JoinAuth", null);
        customParam = json.optString("CustomParam", null);
        clickTrackingUrls = strings(json.optJSONArray("ClickTrackingURLs"));
        impressionTrackingUrls = strings(json.optJSONArray("ImpressionTrackingURLs"));
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public String getCampaignKey() { return campaignKey; }
    public String getContentsId() { return contentsId; }
    public int getCampaignType() { return campaignType; }
    public int getParticipationType() { return participationType; }
    public int getIntegrationType() { return integrationType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getCondition() { return condition; }
    public String getCta() { return cta; }
    public int getPoint() { return point; }
    public String getLandingUrl() { return landingUrl; }
    public String getJoinAuth() { return joinAuth; }
    public String getCustomParam() { return customParam; }
    public List<String> getClickTrackingUrls() { return clickTrackingUrls; }
    public List<String> getImpressionTrackingUrls() { return impressionTrackingUrls; }
    public String getAuth() { return auth; }
    public void setAuth(String auth) { this.auth = auth; }
    public boolean isImpressed() { return impressed; }
    public void setImpressed(boolean impressed) { this.impressed = impressed; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }
}
