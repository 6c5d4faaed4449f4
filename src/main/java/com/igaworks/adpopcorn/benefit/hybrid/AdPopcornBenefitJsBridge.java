/*
 * Lets script in a WebView call native SDK functions and sends the results back to the page as
 * events. Each @JavascriptInterface method forwards to an SDK entry point or to a reward-CPM
 * controller, registering this object as the listener where one is needed. Asynchronous results
 * come back through the listener callbacks. Each callback builds a JavaScript object literal
 * string and hands it to dispatchEvent, which fires a "NativeEvent" CustomEvent on the WebView's
 * UI thread with that literal as detail.data. The controller is created by loadNativeRCPMCampaign,
 * and click and impression calls do nothing until it exists.
 */
package com.igaworks.adpopcorn.benefit.hybrid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.igaworks.adpopcorn.Adpopcorn;
import com.igaworks.adpopcorn.AdpopcornBenefit;
import com.igaworks.adpopcorn.AdpopcornExtension;
import com.igaworks.adpopcorn.internal.ApConfigManager;
import com.igaworks.adpopcorn.benefit.ApBenefitPlacementEventListener;
import com.igaworks.adpopcorn.cores.common.ApLogger;
import com.igaworks.adpopcorn.interfaces.IAPRewardInfoCallbackListener;
import com.igaworks.adpopcorn.nativead.custom.ApCustomRewardCPMError;
import com.igaworks.adpopcorn.nativead.custom.ApCustomRewardCPMModel;
import com.igaworks.adpopcorn.renewal.ApRewardWebOfferWallActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AdPopcornBenefitJsBridge exposes AdPopcorn Benefit SDK functions to the JavaScript of a WebView
 * and reports their results back as "NativeEvent" events.
 */
public class AdPopcornBenefitJsBridge
        implements ApBenefitPlacementEventListener, AdPopcornBenefitRewardCPMEventListener {
    public static final String TAG = "AdPopcornBenefitJsBridge";

    /**
     * Script evaluation and toasts are posted to this view's message queue, so they run on its UI
     * thread whichever thread the JavaScript call arrived on.
     */
    private WebView webView;
    /**
     * Held weakly so the bridge does not keep the context alive. Every use calls get() afresh,
     * which yields null once the context has been collected.
     */
    private WeakReference<Context> contextRef;
    /**
     * Created on the first loadNativeRCPMCampaign call and reused afterwards. Stays null until
     * then.
     */
    private ApCustomBenefitRewardCpmController rewardCPMController;

    public AdPopcornBenefitJsBridge(Context context, WebView webView) {
        this.contextRef = new WeakReference<>(context);
        this.webView = webView;
    }

    /**
     * Inserts data unquoted, as raw JavaScript, so callers must pass a valid expression such as an
     * object literal. For example, eventName "NativeEvent" and data "{Result:true}" produce
     * window.dispatchEvent(new CustomEvent("NativeEvent", {detail:{data:{Result:true}}})). The
     * script is also logged at debug level.
     */
    private String makePublishJS(String eventName, String data) {

        StringBuffer makeJS = new StringBuffer();
        makeJS.append("window.dispatchEvent(\n");
        makeJS.append("   new CustomEvent(\"").append(eventName).append("\", {\n");
        makeJS.append("           detail: {\n");
        makeJS.append("               data: ").append(data).append("\n");
        makeJS.append("           }\n");
        makeJS.append("       }\n");
        makeJS.append("   )\n");
        makeJS.append(");");

        ApLogger.log(
                contextRef.get(),
                TAG,
                "publishEvent : " + makeJS.toString(),
                Log.DEBUG);
        return makeJS.toString();
    }

    /**
     * Escapes a value for use inside a single- or double-quoted JavaScript string literal, and
     * returns "" for null. Each input character is handled exactly once, so the escapes it adds
     * are never escaped again. For example, {"a":1} becomes {\"a\":1}. U+2028 and U+2029 are
     * escaped as well, because they end a line inside a string literal in older JavaScript
     * engines.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Both try blocks swallow errors, so a null context or a view that cannot post simply shows no
     * toast.
     */
    private void showToast(final String txt) {
        try {
            webView.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Toast.makeText(contextRef.get(), txt, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                            }
                        }
                    });
        } catch (Exception e) {

        }
    }


    /**
     * Logs the payload, then on the UI thread replaces each newline with "<br>" before wrapping
     * the payload with makePublishJS. A raw newline would break any quoted string literal in the
     * payload. The evaluation result is never read, because the callback is null.
     */
    private void dispatchEvent(final String data) {
        try {
            ApLogger.log(contextRef.get(), TAG, "callEvent : " + data, Log.DEBUG);

            webView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            String retData = data;
                            if (data != null) {
                                retData = data.replace("\n", "<br>");
                            }

                            // evaluateJavascript exists from API 19 (KITKAT). Older versions run
                            // the script through a javascript: URL instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webView.evaluateJavascript(makePublishJS("NativeEvent", retData), null);
                            } else {
                                webView.loadUrl("javascript:" + makePublishJS("NativeEvent", retData));
                            }
                        }
                    });
        } catch (Exception e) {

        }
    }


    /**
     * Sets the user ID for AdPopcorn Benefit offers.
     *
     * @param userId User ID.
     */
    @JavascriptInterface
    public void setUserId(String userId) {
        // Any exception from the SDK call is swallowed, and no event reaches the page, whether the
        // call succeeds or fails.
        try {
            ApLogger.log(contextRef.get(), TAG, "setUserId : " + userId, Log.DEBUG);
            Adpopcorn.setUserId(contextRef.get(), userId);
        } catch (Exception e) {

        }
    }

    /**
     * Opens the main offerwall page.
     */
    @JavascriptInterface
    public void openOfferwall() {
        try {
            ApLogger.log(contextRef.get(), TAG, "openOfferwall", Log.DEBUG);
            // Errors are swallowed as in setUserId.
            Adpopcorn.openOfferwall(contextRef.get());
        } catch (Exception e) {

        }
    }


    /**
     * Navigate to the CS page.
     */
    @JavascriptInterface
    public void openCSPage() {
        try {
            ApLogger.log(contextRef.get(), TAG, "openCSPage", Log.DEBUG);
            try {
                // Checks the SDK config first, so the activity is started only when no offerwall
                // is already open. The extra value 2 is passed through unchanged.
                boolean isOfferwallOpened =
                        ApConfigManager.getInstance(contextRef.get()).getSdkInfo().isOfferwallOpened();
                if (!isOfferwallOpened) {
                    Intent intent = new Intent(contextRef.get(), ApRewardWebOfferWallActivity.class);
                    intent.putExtra("offerwallWebPageType", 2);
                    // NEW_TASK is required when startActivity is called from a context that is not
                    // an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contextRef.get().startActivity(intent);

                    // Setting both transition animations to 0 suppresses the opening animation,
                    // which can only be done through an Activity.
                    if (contextRef.get() instanceof Activity)
                        ((Activity) contextRef.get()).overridePendingTransition(0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Open the Benefit placement.
     */
    @JavascriptInterface
    public void openPlacement(String placementKey) {
        try {
            ApLogger.log(contextRef.get(), TAG, "openPlacement : " + placementKey, Log.DEBUG);
            // Passing this as the placement listener routes load failures to
            // onPlacementLoadFailed, which shows them as a toast.
            AdpopcornBenefit.openPlacement(contextRef.get(), placementKey, this);
        } catch (Exception e) {

        }
    }


    /**
     * Loads the Reward CPM Campaigns.
     */
    @JavascriptInterface
    public void loadNativeRCPMCampaign() {
        try {
            ApLogger.log(contextRef.get(), TAG, "loadNativeRCPMCampaign", Log.DEBUG);
            // The listener is set again on every call. The result arrives asynchronously in
            // onLoadSuccess or onLoadFailed.
            if (rewardCPMController == null) {
                rewardCPMController = new ApCustomBenefitRewardCpmController(contextRef.get());
            }

            rewardCPMController.setEventListener(this);

            rewardCPMController.requestCampaigns();
        } catch (Exception e) {

        }
    }


    /**
     * Click the Reward CPM Campaign.
     */
    @JavascriptInterface
    public void clickNativeRCPMCampaign(String customId) {
        try {
            ApLogger.log(contextRef.get(), TAG, "clickNativeRCPMCampaign : " + customId, Log.DEBUG);
            // Ignored until a load call has created the controller. The controller matches
            // customId against the contents id of the loaded campaigns.
            if (rewardCPMController != null) {
                rewardCPMController.clickCampaign(customId);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Impression the Reward CPM Campaign.
     */
    @JavascriptInterface
    public void impressionNativeRCPMCampaign(String customId) {
        try {
            ApLogger.log(contextRef.get(), TAG, "impressionNativeRCPMCampaign : " + customId, Log.DEBUG);
            // As with clicks, ignored until a load call has created the controller. The controller
            // reports each campaign's impression only once.
            if (rewardCPMController != null) {
                rewardCPMController.recordImpression(customId);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Get total reward info.
     */
            @JavascriptInterface
            public void getEarnableTotalRewardInfo() {
                try {
                    ApLogger.log(contextRef.get(), TAG, "getEarnableTotalRewardInfo", Log.DEBUG);
                    // The event is sent from the callback, not from this method. totalCount and
                    // totalReward are serialised to JSON, escaped, and placed in single quotes as
                    // Data, so the page receives Data as a JSON string to parse. For example,
                    // result true, count 3 and price "1500" give
                    // Data:'{\"totalCount\":3,\"totalReward\":\"1500\"}'. A failure while building
                    // the event, or an error from the call itself, sends a fail event with empty
                    // Data.
                    AdpopcornExtension.getEarnableTotalRewardInfo(
                            contextRef.get(),
                            new IAPRewardInfoCallbackListener() {

                                @Override
                                public void OnEarnableTotalRewardInfo(
                                        boolean result, int totalCount, String totalPrice) {
                                    try {
                                        JSONObject json = new JSONObject();
                                        json.put("totalCount", totalCount);
                                        json.put("totalReward", totalPrice);

                                        dispatchEvent(
                                                "{Result:" + result + ", EventName:'OnEarnableTotalRewardInfo', Data:'"
                                                        + escapeJsString(json.toString())
                                                        + "', ResultMessage:'" + (result ? "success" : "fail") + "'}");
                                    } catch (Exception e) {
                                        dispatchEvent(
                                                "{Result:false, EventName:'OnEarnableTotalRewardInfo', Data:'', ResultMessage:'fail'}");
                                    }
                                }
                            });
                } catch (Exception e) {
                    dispatchEvent(
                            "{Result:false, EventName:'OnEarnableTotalRewardInfo', Data:'', ResultMessage:'fail'}");
                }
            }


    /**
     * Messages the controller sends here are discarded, so join and conversion outcomes never
     * reach the page.
     */
    @Override
    public void onShowToast(String msg) {
    }

    @Override
    public void onPlacementLoadSuccess() {

    }

    /**
     * The failure message is shown as a long toast.
     */
    @Override
    public void onPlacementLoadFailed(String msg) {
        showToast(msg);
    }

    @Override
    public void onCompleted() {

    }

    /**
     * Builds one JSON object per campaign. String fields are added only when non-null, with line
     * breaks stripped, and Reward is always added. A null list produces no event. Any exception is
     * turned into onLoadFailed with code 200.
     */
    @Override
    public void onLoadSuccess(List<ApCustomRewardCPMModel> campaigns) {
        try {
            if (campaigns != null) {
                JSONArray result = new JSONArray();
                for (int i = 0; i < campaigns.size(); i++) {
                    JSONObject jsonObject = new JSONObject();

                    // The alternation tries "\r\n" first, so a CRLF pair is removed as one match,
                    // and any lone CR or LF is removed too.
                    if (null != campaigns.get(i).getImageURL())
                        jsonObject.put(
                                "ImageURL",
                                campaigns.get(i).getImageURL().replaceAll("(\r\n|\r|\n|\n\r)", ""));
                    if (null != campaigns.get(i).getTitle())
                        jsonObject.put(
                                "Title", campaigns.get(i).getTitle().replaceAll("(\r\n|\r|\n|\n\r)", ""));
                    if (null != campaigns.get(i).getDescription())
                        jsonObject.put(
                                "Description",
                                campaigns.get(i).getDescription().replaceAll("(\r\n|\r|\n|\n\r)", ""));
                    if (null != campaigns.get(i).getCondition())
                        jsonObject.put(
                                "Condition",
                                campaigns.get(i).getCondition().replaceAll("(\r\n|\r|\n|\n\r)", ""));
                    if (null != campaigns.get(i).getCta())
                        jsonObject.put(
                                "CTA", campaigns.get(i).getCta().replaceAll("(\r\n|\r|\n|\n\r)", ""));
                    if (null != campaigns.get(i).getId())
                        jsonObject.put("Id", campaigns.get(i).getId().replaceAll("(\r\n|\r|\n|\n\r)", ""));

                    jsonObject.put("Reward", campaigns.get(i).getReward());

                    result.put(jsonObject);
                }

                String retResult = result.toString().replaceAll("(\r\n|\r|\n|\n\r)", "");
                ApLogger.log(contextRef.get(), TAG, "onLoadSuccess : " + retResult, Log.DEBUG);
                // Keep the JSON's own escapes, and escape what would otherwise close the JS
                // template literal below
                retResult = retResult.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${");
                // Unlike the other events, Data here is a backtick template literal holding the
                // JSON array text, which the page must parse itself.
                dispatchEvent(
                        "{Result:true, EventName:'rcpmNativeLoadSuccess', Data:`" + retResult + "`, ResultMessage:'load success'}");
            }
        } catch (Exception e) {
            onLoadFailed(new ApCustomRewardCPMError(200, "Exception"));
        }
    }

    @Override
    public void onLoadFailed(ApCustomRewardCPMError error) {

        // The error code and message are dropped, so the page only ever sees this fixed failure
        // event.
        dispatchEvent("{Result:false, EventName:'rcpmNativeLoadFailed', Data:'', ResultMessage:'load failed'}");
    }
}
