package com.igaworks.adpopcorn;

import android.content.Context;

import com.igaworks.adpopcorn.cores.model.ApCampaignModel;
import com.igaworks.adpopcorn.cores.model.ApNetResult;
import com.igaworks.adpopcorn.interfaces.IAPRewardInfoCallbackListener;
import com.igaworks.adpopcorn.internal.ApConfigManager;
import com.igaworks.adpopcorn.internal.net.ApNetworkClient;
import com.igaworks.adpopcorn.internal.parser.ApCampaignParser;

import java.util.List;

/**
 * Stand-in for the ad SDK's extension calls: the earnable reward is counted and summed from the
 * campaign list that the ad server gives.
 */
public class AdpopcornExtension {
    public static void getEarnableTotalRewardInfo(Context context,
            final IAPRewardInfoCallbackListener listener) {
        String url = ApConfigManager.isStagingServer
                ? "https://apapi-staging.adpopcorn.com/ap/v2/sdk/benefit/campaign"
                : "https://apapi.adpopcorn.com/ap/v2/sdk/benefit/campaign";
        new ApNetworkClient(context).request(38, url,
                new ApNetworkClient.OnNetResponseListener() {
                    @Override
                    public void onNetResponseListener(int protocol, ApNetResult result) {
                        List<ApCampaignModel> campaigns = null;
                        try {
                            campaigns = ApCampaignParser.parseCampaigns(result.getBody(), -1);
                        } catch (Exception e) {
                            // no list: answered below
                        }
                        if (campaigns == null) {
                            listener.OnEarnableTotalRewardInfo(false, 0, "0");
                            return;
                        }
                        long total = 0;
                        for (ApCampaignModel campaign : campaigns) {
                            total += campaign.getPoint();
                        }
                        listener.OnEarnableTotalRewardInfo(true, campaigns.size(), String.valueOf(total));
                    }
                });
    }
}
