package com.igaworks.adpopcorn.interfaces;

/** Stand-in for the ad SDK's earnable reward callback. */
public interface IAPRewardInfoCallbackListener {
    void OnEarnableTotalRewardInfo(boolean result, int totalCount, String totalPrice);
}
