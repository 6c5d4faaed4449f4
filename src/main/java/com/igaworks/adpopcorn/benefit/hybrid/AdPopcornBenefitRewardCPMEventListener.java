package com.igaworks.adpopcorn.benefit.hybrid;

import com.igaworks.adpopcorn.nativead.custom.ApCustomRewardCPMError;
import com.igaworks.adpopcorn.nativead.custom.ApCustomRewardCPMModel;

import java.util.List;

/**
 * Receives the results of ApCustomBenefitRewardCpmController: the loaded campaigns, a load failure
 * and the messages meant for the user.
 */
public interface AdPopcornBenefitRewardCPMEventListener {
    void onLoadSuccess(List<ApCustomRewardCPMModel> campaigns);

    void onLoadFailed(ApCustomRewardCPMError error);

    void onShowToast(String msg);
}
