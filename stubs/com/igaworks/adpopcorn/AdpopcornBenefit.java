package com.igaworks.adpopcorn;

import android.content.Context;
import android.content.Intent;

import com.igaworks.adpopcorn.benefit.ApBenefitPlacementEventListener;
import com.igaworks.adpopcorn.renewal.ApRewardWebOfferWallActivity;

/**
 * Stand-in for the ad SDK's Benefit placements: a placement opens in the offerwall stand-in.
 */
public class AdpopcornBenefit {
    public static void openPlacement(Context context, String placementKey,
            ApBenefitPlacementEventListener listener) {
        if (placementKey == null || placementKey.isEmpty()) {
            listener.onPlacementLoadFailed("Placement key is empty");
            return;
        }
        Intent intent = new Intent(context, ApRewardWebOfferWallActivity.class);
        intent.putExtra("placementKey", placementKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        listener.onPlacementLoadSuccess();
    }
}
