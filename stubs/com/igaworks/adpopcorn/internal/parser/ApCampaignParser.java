package com.igaworks.adpopcorn.internal.parser;

import com.igaworks.adpopcorn.cores.model.ApCampaignModel;
import com.igaworks.adpopcorn.nativead.custom.ApCustomRewardCPMModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ad SDK's parser of the campaign list response (its "Campaigns" array). */
public class ApCampaignParser {
    /** The campaigns of the given CampaignType (-1: every type), or null when there is no list. */
    public static List<ApCampaignModel> parseCampaigns(String body, int campaignType)
            throws JSONException {
        JSONArray list = new JSONObject(body).optJSONArray("Campaigns");
        if (list == null) {
            return null;
        }
        List<ApCampaignModel> campaigns = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ApCampaignModel campaign = new ApCampaignModel(list.getJSONObject(i));
            if (campaignType == -1 || campaign.getCampaignType() == campaignType) {
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }

    /** The page's view of each campaign; its id is the campaign's contents id. */
    public static List<ApCustomRewardCPMModel> toRewardCPMModels(List<ApCampaignModel> campaigns) {
        List<ApCustomRewardCPMModel> models = new ArrayList<>();
        for (ApCampaignModel c : campaigns) {
            models.add(new ApCustomRewardCPMModel(c.getImageUrl(), c.getTitle(), c.getDescription(),
                    c.getCondition(), c.getCta(), c.getContentsId(), c.getPoint()));
        }
        return models;
    }
}
