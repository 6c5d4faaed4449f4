package com.igaworks.adpopcorn.renewal;

import android.app.Activity;
import android.os.Bundle;

import com.igaworks.adpopcorn.internal.ApConfigManager;

/**
 * Stand-in for the ad SDK's offerwall page: a plain activity that marks the offerwall as opened
 * while it exists.
 */
public class ApRewardWebOfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApConfigManager.getInstance(this).getSdkInfo().setOfferwallOpened(true);
    }

    @Override
    protected void onDestroy() {
        ApConfigManager.getInstance(this).getSdkInfo().setOfferwallOpened(false);
        super.onDestroy();
    }
}
