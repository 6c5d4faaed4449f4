/*
 * Loads reward campaigns from a server, then handles joins (clicks) and impression reporting for
 * them, passing outcomes to a single event listener. Every request names this object as its
 * response listener, and onNetResponseListener routes each response by protocol number. Protocol
 * 38 parses and stores the campaign list. Protocol 35 handles a join: it stores the auth value,
 * opens the landing URL and fires the click trackers. Protocol 36 turns a conversion-complete
 * result into a toast message. clickCampaign and recordImpression look campaigns up in the stored
 * list, so they depend on a successful load, and clickCampaign sets currentCampaign for the join
 * and conversion steps to read.
 */
package com.igaworks.adpopcorn.benefit.hybrid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.igaworks.adpopcorn.cores.common.ApCommonUtils;
import com.igaworks.adpopcorn.cores.common.ApLogger;
import com.igaworks.adpopcorn.cores.common.ApStringTable;
import com.igaworks.adpopcorn.cores.model.ApCampaignModel;
import com.igaworks.adpopcorn.cores.model.ApNetResult;
import com.igaworks.adpopcorn.internal.ApConfigManager;
import com.igaworks.adpopcorn.internal.net.ApNetworkClient;
import com.igaworks.adpopcorn.internal.parser.ApCampaignParser;
import com.igaworks.adpopcorn.nativead.custom.ApCustomRewardCPMError;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the Custom Reward CPM campaigns and handles their clicks and impressions.
 */
public class ApCustomBenefitRewardCpmController implements ApNetworkClient.OnNetResponseListener {

    /**
     * Held weakly, and read with get() at each use.
     */
    private WeakReference<Context> contextRef;

    /**
     * Created lazily by whichever public method needs it first, then shared by all requests.
     */
    private ApNetworkClient netClient;
    /**
     * Null until the first successful load, then replaced by each later successful parse.
     */
    private List<ApCampaignModel> campaigns;

    private AdPopcornBenefitRewardCPMEventListener eventListener;
    private ApConfigManager sdkConfig;
    /**
     * Set by clickCampaign, then read by callbackJoinCampaign and sendConversionComplete.
     */
    private ApCampaignModel currentCampaign;
    private ApStringTable stringTable;

    /**
     * Passed to the parser unchanged. It is not reassigned anywhere in this class.
     */
    private int campaignType = -1;
    /**
     * Starts false and is updated from the IsTest field of a load response. It selects the host in
     * getEndpointUrl for join and conversion requests only.
     */
    private boolean isStaging = false;

    /**
     * Loads the string table used for all toast texts. The config manager supplies the app key,
     * usn and adid for join requests.
     */
    public ApCustomBenefitRewardCpmController(Context context) {
        contextRef = new WeakReference<>(context);
        stringTable = ApStringTable.getInstance();
        stringTable.loadStrings();
        sdkConfig = ApConfigManager.getInstance(context);
    }

    /**
     * Maps protocols 0, 35 and 36 to paths on the staging or production host, chosen by isStaging.
     * Any other protocol gets an empty string. For example, isStaging false with protocol 35 gives
     * the production join URL.
     */
    private String getEndpointUrl(int protocol) {

        if (isStaging) {

            if (protocol == 0) {
                return "https://apapi-staging.adpopcorn.com/ap/v1/sdk/media/checkcampaign";
            } else if (protocol == 35) {
                return "https://apapi-staging.adpopcorn.com/ap/v2/sdk/media/join";
            }else if (protocol == 36) {
                return "https://apapi-staging.adpopcorn.com/ap/v2/common/conversion/complete";
            }
        } else {
            if (protocol == 0) {
                return "https://apapi.adpopcorn.com/ap/v1/sdk/media/checkcampaign";
            } else if (protocol == 35) {
                return "https://apapi.adpopcorn.com/ap/v2/sdk/media/join";
            }else if (protocol == 36) {
                return "https://apapi.adpopcorn.com/ap/v2/common/conversion/complete";
            }
        }

        return "";
    }

    /**
     * Uses the auth value that callbackJoinCampaign stored on currentCampaign, plus a signature
     * made from the campaign key and that auth. The response comes back as protocol 36 and is
     * handled in callbackCompleteReward. Any failure while building the request shows the generic
     * error toast instead.
     */
    private void sendConversionComplete(){
        try{
            JSONObject jo = new JSONObject();
            jo.put("participation_type_no", this.currentCampaign.getParticipationType());
            jo.put("auth", this.currentCampaign.getAuth());
            jo.put("sign", ApCommonUtils.makeSignature(this.currentCampaign.getCampaignKey(), this.currentCampaign.getAuth()));
            jo.put("network", ApCommonUtils.getNetworkType(this.contextRef.get()));
            jo.put("installer", null);

            netClient.requestJson(
                    36,
                    this.getEndpointUrl(36),
                    jo,
                    this);
        }catch(Exception e){
            e.printStackTrace();
            notifyShowToast(this.stringTable.errorMessage);
        }
    }


    /**
     * Opens the URL with an ACTION_VIEW intent. NEW_TASK is needed because the context may not be
     * an Activity. Any failure, such as no app handling the URL or a collected context, becomes an
     * error toast.
     */
    private void openWebBrowser(String url) {
        try {
            ApLogger.log(contextRef.get(), "ApCustomBenefitRewardCPM", "openWebBrowser = "+url, Log.DEBUG);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));

            contextRef.get().startActivity(intent);
        } catch (Exception e) {
            notifyShowToast(stringTable.errorMessage);
            
        }
    }

    /**
     * Does nothing when no listener is set.
     */
    private void notifyLoadFailed(int result, String msg) {
        /*
         * Callback
         */
        ApCustomRewardCPMError error = new ApCustomRewardCPMError(result, msg);

        if (null != eventListener) {
            eventListener.onLoadFailed(error);
        }
    }

    /**
     * Does nothing when no listener is set. The bridge's onShowToast discards these messages.
     */
    private void notifyShowToast(String msg) {
        /*
         * Callback
         */
        if (null != eventListener) {
            eventListener.onShowToast(msg);
        }
    }

    /**
     * Only campaigns with participation type 43 are candidates. Their contents id must equal
     * customId exactly. Returns the index of the first match, or -1 when none matches.
     */
    private int findCampaignIndex(String customId) {
        for (ApCampaignModel campaign : campaigns) {
            if (campaign.getParticipationType() == 43) {
                if (campaign.getContentsId().contentEquals(customId)) {
                    return campaigns.indexOf(campaign);
                }
            }
        }

        return -1;
    }

    /**
     * A timeout shows the generic error toast, and a null or empty body shows the no-response
     * toast. Otherwise the body is parsed. Success stores Auth and, for type 43 campaigns, opens
     * the landing page and fires the click trackers. Failure shows either a rejection string or
     * the server message.
     */
    private void callbackJoinCampaign(ApNetResult netResult) {

        String errorMsgToast = "";

        try {

            // Only the timeout and no-response branches fall through to the toast at the end.
            // Every parsed path returns before reaching it.
            if (netResult != null && netResult.isTimeout()) {
                errorMsgToast = this.stringTable.errorMessage;

            } else if (netResult != null && netResult.getBody().length() > 0) {

                ApLogger.log(
                        this.contextRef.get(),
                        "ApCustomBenefitRewardCPM",
                        "callbackJoinCampaign result = " + netResult.getBody(),
                        Log.DEBUG);
                JSONObject resultBody = new JSONObject(netResult.getBody());

                boolean result = resultBody.getBoolean("Result");
                String resultMsg = resultBody.getString("ResultMsg");
                int resultCode = resultBody.getInt("ResultCode");

                if (result) {

                    String auth = resultBody.getString("Auth");
                    if(auth != null){
                        if(this.currentCampaign != null)this.currentCampaign.setAuth(auth);
                    }

                    // For campaigns that are not type 43, only the auth value is kept, with no
                    // browser, trackers or toast.
                    if (this.currentCampaign.getParticipationType() != 43)
                        return;

                    String tid = resultBody.getString("Tid");

                    String url = "";
                    // For integration type 16, the tid goes into a URL-encoded JSON value in a
                    // custom query parameter. For example, tid "abc" gives landingUrl +
                    // "&custom=%7B%22tid%22%3A%22abc%22%7D".
                    if (this.currentCampaign.getIntegrationType() == 16) {

                        JSONObject jsonCustom = new JSONObject();
                        jsonCustom.put("tid", tid);

                        String custom = jsonCustom.toString();
                        // If encoding fails, the unencoded JSON text is appended instead.
                        try {
                            custom = URLEncoder.encode(jsonCustom.toString(), "utf-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        url = this.currentCampaign.getLandingUrl() + "&custom=" + custom;
                    } else {

                        if (this.currentCampaign.getIntegrationType() == 40) {

                            // The completed flag allows only one conversion request per campaign
                            // object. It is set as soon as the request is queued, whatever the
                            // request's outcome.
                            if (!this.currentCampaign.isCompleted()) {
                                sendConversionComplete();
                                this.currentCampaign.setCompleted(true);
                            } else {
                                ApLogger.log(contextRef.get(), "ApCustomBenefitRewardCPM", "callbackJoinCPMCampaign already completed", Log.DEBUG);
                            }
                        }

                        url = this.currentCampaign.getLandingUrl();
                    }

                    openWebBrowser(url);

                    try {
                        // Tracker responses are ignored, and errors in this loop are swallowed, so
                        // they do not trigger the error toast after the browser has already
                        // opened.
                        for (String clickUrl : this.currentCampaign.getClickTrackingUrls()) {
                            this.netClient.requestUrl(
                                    14,
                                    clickUrl,
                                    "",
                                    new ApNetworkClient.OnNetResponseListener() {
                                        @Override
                                        public void onNetResponseListener(
                                                int protocol, ApNetResult result) {}
                                    });
                        }

                    } catch (Exception e) {

                    }

                    return;

                } else {

                    // Result codes 999 and 1000 show the localized join-rejected string. Any other
                    // failure shows the server's ResultMsg exactly as sent.
                    if(resultCode == 999 || resultCode == 1000) notifyShowToast(this.stringTable.joinRejectedMessage);
                    else notifyShowToast(resultMsg);

                    return;
                }

            } else {
                errorMsgToast = this.stringTable.noResponseMessage;
            }

        } catch (Exception e) {

            notifyShowToast(this.stringTable.errorMessage);

            return;
        }

        notifyShowToast(errorMsgToast);
    }

    /**
     * A timeout reports code 5000. A body that fails to parse, or any other exception, reports
     * code 200. Result, ResultCode and ResultMsg are read only when present and default to false,
     * 0 and "", so a response without Result counts as a failure with code 0.
     */
    private void callbackLoadNativeAd(ApNetResult netResult) {

        try {

            if ((netResult != null) && (netResult.isTimeout())) {
                ApLogger.log(
                        contextRef.get(),
                        "ApCustomBenefitRewardCPM",
                        "callbackLoadNativeAd timeout",
                        Log.DEBUG);

                notifyLoadFailed(5000, "Server Timeout");
                return;

            } else {

                if ((netResult != null) && !netResult.getBody().isEmpty()) {

                    JSONObject resultBody = new JSONObject(netResult.getBody());

                    String resultMsg = "";
                    int resultCode = 0;
                    boolean result = false;

                    if (resultBody.has("Result")) result = resultBody.getBoolean("Result");
                    if (resultBody.has("ResultCode")) resultCode = resultBody.getInt("ResultCode");
                    if (resultBody.has("ResultMsg")) resultMsg = resultBody.getString("ResultMsg");

                    // Read before the Result check, so even a failed load sets the host for later
                    // join and conversion requests.
                    if(resultBody.has("IsTest")){
                        this.isStaging = resultBody.getBoolean("IsTest");
                    }

                    if (!result) {
                        notifyLoadFailed(resultCode, resultMsg);
                        return;

                    } else {
                        ApLogger.log(
                                contextRef.get(),
                                "ApCustomBenefitRewardCPM",
                                "callbackLoadNativeAd success",
                                Log.DEBUG);

                        // A null parse result is reported as failure 1000.
                        campaigns = ApCampaignParser.parseCampaigns(netResult.getBody(), campaignType);

                        if (campaigns != null) {
                            notifyLoadSuccess();
                            return;
                        } else {

                            ApLogger.log(
                                    contextRef.get(),
                                    "ApCustomBenefitRewardCPM",
                                    "callbackLoadNativeAd success, but no Ad",
                                    Log.DEBUG);

                            notifyLoadFailed(1000, "Can not find available campaign");
                            return;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            notifyLoadFailed(200, "Exception");
        }
    }

    /**
     * Success is reported only when a listener is set and the list is non-empty. An empty list
     * therefore becomes failure 1000.
     */
    private void notifyLoadSuccess() {
        /*
         * Callback
         */
        if (null != eventListener) {
            if ((null != campaigns) && (campaigns.size() > 0)) {

                eventListener.onLoadSuccess(ApCampaignParser.toRewardCPMModels(campaigns));
                return;
            }
        }

        /*
         * No Ad
         */
        notifyLoadFailed(1000, "Can not find available campaign");
    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    public void setEventListener(AdPopcornBenefitRewardCPMEventListener listener) {
        eventListener = listener;
    }

    /**
     * The host comes from the global ApConfigManager.isStagingServer flag, not from isStaging.
     * Protocol 38 routes the response to callbackLoadNativeAd. An error before the request is sent
     * reports failure code 200.
     */
    public void requestCampaigns() {

        try {

            if (netClient == null) netClient = new ApNetworkClient(contextRef.get());

            String url = "";
            if (ApConfigManager.isStagingServer)
                url = "https://apapi-staging.adpopcorn.com/ap/v2/sdk/benefit/campaign";
            else url = "https://apapi.adpopcorn.com/ap/v2/sdk/benefit/campaign";


            netClient.request(
                            38,
                            url,
                            this);


        } catch (Exception e) {

            notifyLoadFailed(200, "Exception");
        }
    }

    /**
     * Makes the matched campaign current and posts a join request with its join auth, point,
     * contents id and custom param, plus the app key, usn and adid from the SDK config. The
     * response is handled as protocol 35 in callbackJoinCampaign. Errors here are only logged, and
     * the listener is not told.
     */
    public void clickCampaign(String customCampaignId) {

        try {
            ApLogger.log(
                    contextRef.get(),
                    "ApCustomBenefitRewardCPM",
                    "clickCampaign : " + customCampaignId,
                    Log.DEBUG);

            int index = findCampaignIndex(customCampaignId);

            if ((campaigns == null) || (campaigns.get(index) == null)) {

                ApLogger.log(
                        contextRef.get(),
                        "ApCustomBenefitRewardCPM",
                        "clickCampaign failed",
                        Log.DEBUG);
                return;
            }

            if (netClient == null) {
                netClient = new ApNetworkClient(contextRef.get());
            }

            currentCampaign = campaigns.get(index);

            JSONObject jo = new JSONObject();
            jo.put("participation_type_no", currentCampaign.getParticipationType());
            jo.put("auth", currentCampaign.getJoinAuth());
            jo.put("network", ApCommonUtils.getNetworkType(contextRef.get()));
            jo.put("app_key", this.sdkConfig.getSdkInfo().getAppKey());
            jo.put("integration_type_no", this.currentCampaign.getIntegrationType());
            jo.put("usn", this.sdkConfig.getSdkInfo().getUsn());
            jo.put("adid", this.sdkConfig.getSdkInfo().getAdid());
            jo.put("point", this.currentCampaign.getPoint());
            jo.put("contents_id", this.currentCampaign.getContentsId());
            jo.put("custom_param", this.currentCampaign.getCustomParam());


            netClient.requestJson(
                    35,
                    this.getEndpointUrl(35),
                    jo,
                    this);

        } catch (Exception e) {
            ApLogger.log(
                    contextRef.get(),
                    "ApCustomBenefitRewardCPM",
                    "clickCampaign failed : " + e.getMessage(),
                    Log.DEBUG);
        }
    }

    /**
     * Marks the campaign as impressed, then requests every impression tracking URL and ignores the
     * responses. Errors end the call silently.
     */
    public void recordImpression(String customCampaignId) {

        try {
            ApLogger.log(
                    contextRef.get(),
                    "ApCustomBenefitRewardCPM",
                    "impressionCampaign : " + customCampaignId,
                    Log.DEBUG);

            int index = findCampaignIndex(customCampaignId);

            if ((campaigns == null) || (campaigns.get(index) == null)) {
                return;
            }

            ApCampaignModel selectedModel = campaigns.get(index);

            // The flag is set before the requests are sent, so a repeated call for the same
            // campaign returns here even if the earlier tracking requests failed.
            if (selectedModel.isImpressed()) return;

            selectedModel.setImpressed(true);

            if (netClient == null) {
                netClient = new ApNetworkClient(contextRef.get());
            }

            for (String impressionUrl : selectedModel.getImpressionTrackingUrls()) {
                netClient.requestUrl(
                        14,
                        impressionUrl,
                        "",
                        new ApNetworkClient.OnNetResponseListener() {
                            @Override
                            public void onNetResponseListener(
                                    int protocol, ApNetResult result) {}
                        });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes responses by protocol, and any other protocol is ignored. Each callback is wrapped in
     * its own try block, so exceptions never propagate back into the network client.
     */
    @Override
    public void onNetResponseListener(int protocol, ApNetResult responseModel) {
        switch (protocol) {
            // campaign list
            case 38:
                try {
                    callbackLoadNativeAd(responseModel);

                } catch (Exception e) {
                }
                break;

            // campaign join
            case 35:
                try {
                    callbackJoinCampaign(responseModel);

                } catch (Exception e) {
                }
                break;

            // conversion complete
            case 36:
                try {
                    callbackCompleteReward(responseModel);

                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * A success shows the reward-complete string. A failure with code 2000 shows the
     * complete-rejected string, and any other failure shows the server's ResultMsg. A timeout
     * shows the generic error, and an empty or null body shows no-response. A missing key makes
     * getBoolean, getInt or getString throw a JSONException, which selects the parse-error string.
     * Other exceptions propagate to onNetResponseListener, which discards them.
     */
    private void callbackCompleteReward(ApNetResult responseModel) {

        String errorMsgToast = "";
        String errorMsgExtra = "";

        try {

            if (responseModel != null && responseModel.isTimeout()) {
                errorMsgToast = this.stringTable.errorMessage;

            } else if (responseModel != null && responseModel.getBody().length() > 0) {

                ApLogger.log(
                        this.contextRef.get(),
                        "ApCustomBenefitRewardCPM",
                        "callbackCompleteReward result = " + responseModel.getBody(),
                        Log.DEBUG);
                JSONObject resultBody = new JSONObject(responseModel.getBody());

                boolean isSuccess = resultBody.getBoolean("Result");
                int resultCode = resultBody.getInt("ResultCode");
                errorMsgExtra = resultBody.getString("ResultMsg");

                if (isSuccess) {
                    errorMsgToast = this.stringTable.rewardCompleteMessage;
                } else {

                    if(resultCode == 2000){
                        errorMsgToast = this.stringTable.completeRejectedMessage;
                    }else{
                        notifyShowToast(errorMsgExtra);
                        return;
                    }
                }
            } else {
                errorMsgToast = this.stringTable.noResponseMessage;
            }

        } catch (JSONException e) {
            errorMsgToast = this.stringTable.parseErrorMessage;
        }

        notifyShowToast(errorMsgToast);
    }
}
