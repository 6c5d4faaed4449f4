package com.igaworks.adpopcorn.benefit;

/** Stand-in for the ad SDK's placement callbacks. */
public interface ApBenefitPlacementEventListener {
    void onPlacementLoadSuccess();

    void onPlacementLoadFailed(String msg);

    void onCompleted();
}
