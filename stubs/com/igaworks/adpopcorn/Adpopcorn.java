package com.igaworks.adpopcorn;

import android.content.Context;
import android.content.Intent;

import com.igaworks.adpopcorn.internal.ApConfigManager;
import com.igaworks.adpopcorn.renewal.ApRewardWebOfferWallActivity;

/**
 * Stand-in for the ad SDK's entry point, which is not served: it keeps the user id and opens the
 * offerwall stand-in.
 */
public class Adpopcorn {
    public static void setUserId(Context context, String userId) {
        ApConfigManager.getInstance(context).getSdkInfo().setUsn(userId);
    }

    public static void openOfferwall(Context context) {
        Intent intent = new Intent(context, ApRewardWebOfferWallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
