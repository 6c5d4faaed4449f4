package com.igaworks.adpopcorn.benefit.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.igaworks.adpopcorn.cores.common.ApCommonUtils;
import com.igaworks.adpopcorn.cores.common.ApStringTable;
import com.igaworks.adpopcorn.internal.net.ApNetworkClient;
import com.igaworks.adpopcorn.nativead.custom.ApCustomRewardCPMError;
import com.igaworks.adpopcorn.nativead.custom.ApCustomRewardCPMModel;
import com.igaworks.adpopcorn.renewal.ApRewardWebOfferWallActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdBridgeTest {
    private static final String LIST = "/ap/v2/sdk/benefit/campaign";
    private static final String JOIN = "/ap/v2/sdk/media/join";
    private static final String COMPLETE = "/ap/v2/common/conversion/complete";

    private final Map<String, String> answers = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Activity activity;
    private WebView webView;
    private AdPopcornBenefitJsBridge bridge;

    /** Plays the ad server: answers each path with the body that the test set, and records the request. */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + path + " " + body);
            }
            byte[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(ApNetworkClient.SERVER_PROPERTY, base);

        activity = Robolectric.setupActivity(Activity.class);
        webView = new WebView(activity);
        activity.setContentView(webView);
        bridge = new AdPopcornBenefitJsBridge(activity, webView);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(ApNetworkClient.SERVER_PROPERTY);
    }

    private JSONObject campaign(String id, int integrationType) throws Exception {
        return new JSONObject()
                .put("CampaignKey", "key-" + id).put("ContentsId", id).put("CampaignType", 1)
                .put("ParticipationType", 43).put("IntegrationType", integrationType)
                .put("Title", "Title " + id).put("Description", "Line1\nLine2").put("ImageURL", base + "/img/" + id)
                .put("Condition", "Watch").put("CTA", "Go").put("Point", 100)
                .put("LandingURL", base + "/landing/" + id + "?a=1").put("JoinAuth", "join-" + id)
                .put("ClickTrackingURLs", new JSONArray().put(base + "/click/" + id))
                .put("ImpressionTrackingURLs", new JSONArray().put(base + "/imp/" + id));
    }

    private void serveList(JSONObject... campaigns) {
        answers.put(LIST, "{\"Result\":true,\"ResultCode\":1,\"ResultMsg\":\"success\",\"IsTest\":false,"
                + "\"Campaigns\":" + new JSONArray(Arrays.asList(campaigns)) + "}");
    }

    private void serveJoin(boolean result, int code, String msg) {
        answers.put(JOIN, "{\"Result\":" + result + ",\"ResultCode\":" + code + ",\"ResultMsg\":\"" + msg
                + "\",\"Auth\":\"auth-1\",\"Tid\":\"T1\"}");
    }

    private String lastEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private List<String> requestsTo(String prefix) {
        List<String> out = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.split(" ")[1].startsWith(prefix)) {
                    out.add(request);
                }
            }
        }
        return out;
    }

    private JSONObject bodyOf(String request) throws Exception {
        return new JSONObject(request.substring(request.indexOf('{')));
    }

    /** Records what the controller reports, which the bridge keeps from the page. */
    private static class Recorder implements AdPopcornBenefitRewardCPMEventListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onLoadSuccess(List<ApCustomRewardCPMModel> campaigns) {
            events.add("loaded " + campaigns.size());
        }

        @Override
        public void onLoadFailed(ApCustomRewardCPMError error) {
            events.add("failed " + error.getErrorCode());
        }

        @Override
        public void onShowToast(String msg) {
            events.add("toast " + msg);
        }
    }

    private Recorder loadedController(ApCustomBenefitRewardCpmController controller) {
        Recorder recorder = new Recorder();
        controller.setEventListener(recorder);
        controller.requestCampaigns();
        return recorder;
    }

    @Test
    public void setUserIdIsSentAsUsnOnClick() throws Exception {
        serveList(campaign("c1", 16));
        serveJoin(true, 1, "ok");
        bridge.setUserId("user-7");
        bridge.loadNativeRCPMCampaign();
        bridge.clickNativeRCPMCampaign("c1");
        List<String> joins = requestsTo(JOIN);
        assertEquals(1, joins.size());
        JSONObject join = bodyOf(joins.get(0));
        assertEquals("user-7", join.getString("usn"));
        assertEquals("join-c1", join.getString("auth"));
        assertEquals("c1", join.getString("contents_id"));
    }

    @Test
    public void openOfferwallStartsOfferwall() {
        bridge.openOfferwall();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApRewardWebOfferWallActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void openCSPageOnlyWhileNoOfferwallIsOpen() {
        ActivityController<ApRewardWebOfferWallActivity> offerwall =
                Robolectric.buildActivity(ApRewardWebOfferWallActivity.class).setup();
        bridge.openCSPage();
        assertNull(shadowOf(activity).getNextStartedActivity());

        offerwall.pause().stop().destroy();
        bridge.openCSPage();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApRewardWebOfferWallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("offerwallWebPageType", 0));
    }

    @Test
    public void openPlacementOpensOrToastsFailure() {
        bridge.openPlacement("placement-1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("placement-1", started.getStringExtra("placementKey"));

        bridge.openPlacement("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Placement key is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadNativeRCPMCampaignSendsCampaignsToPage() throws Exception {
        serveList(campaign("c1", 16).put("Title", "Say \"hi\" \\ c1"), campaign("c2", 40));
        bridge.loadNativeRCPMCampaign();
        String js = lastEvent();
        assertTrue(js, js.contains("EventName:'rcpmNativeLoadSuccess'"));
        // the page's template literal drops each escaping backslash
        String literal = js.substring(js.indexOf('`') + 1, js.lastIndexOf('`')).replaceAll("\\\\(.)", "$1");
        JSONArray data = new JSONArray(literal);
        assertEquals(2, data.length());
        JSONObject first = data.getJSONObject(0);
        assertEquals("c1", first.getString("Id"));
        assertEquals("Say \"hi\" \\ c1", first.getString("Title"));
        assertEquals("Line1Line2", first.getString("Description"));
        assertEquals("Go", first.getString("CTA"));
        assertEquals(100, first.getInt("Reward"));
    }

    @Test
    public void loadFailuresReachPageAndCarryResultCodes() throws Exception {
        answers.put(LIST, "{\"Result\":false,\"ResultCode\":300,\"ResultMsg\":\"invalid app key\"}");
        bridge.loadNativeRCPMCampaign();
        assertTrue(lastEvent().contains("EventName:'rcpmNativeLoadFailed'"));

        ApCustomBenefitRewardCpmController controller = new ApCustomBenefitRewardCpmController(activity);
        Recorder recorder = loadedController(controller);
        serveList();
        controller.requestCampaigns();
        answers.put(LIST, "{\"Result\":true,\"ResultCode\":1,\"ResultMsg\":\"success\"}");
        controller.requestCampaigns();
        answers.put(LIST, "not json");
        controller.requestCampaigns();
        System.setProperty(ApNetworkClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        controller.requestCampaigns();
        assertEquals(Arrays.asList("failed 300", "failed 1000", "failed 1000", "failed 200", "failed 5000"),
                recorder.events);
    }

    @Test
    public void clickType16OpensLandingWithTidAndTracksClick() throws Exception {
        serveList(campaign("c1", 16));
        serveJoin(true, 1, "ok");
        bridge.loadNativeRCPMCampaign();
        bridge.clickNativeRCPMCampaign("c1");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(base + "/landing/c1?a=1&custom=" + URLEncoder.encode("{\"tid\":\"T1\"}", "utf-8"),
                view.getDataString());
        assertEquals(1, requestsTo("/click/c1").size());
        assertEquals(0, requestsTo(COMPLETE).size());
    }

    @Test
    public void clickType40SendsOneSignedConversion() throws Exception {
        serveList(campaign("c2", 40));
        serveJoin(true, 1, "ok");
        answers.put(COMPLETE, "{\"Result\":true,\"ResultCode\":1,\"ResultMsg\":\"ok\"}");
        ApCustomBenefitRewardCpmController controller = new ApCustomBenefitRewardCpmController(activity);
        Recorder recorder = loadedController(controller);
        controller.clickCampaign("c2");
        controller.clickCampaign("c2");

        List<String> completes = requestsTo(COMPLETE);
        assertEquals(1, completes.size());
        JSONObject complete = bodyOf(completes.get(0));
        assertEquals("auth-1", complete.getString("auth"));
        assertEquals(ApCommonUtils.makeSignature("key-c2", "auth-1"), complete.getString("sign"));
        assertEquals(base + "/landing/c2?a=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("loaded 1", "toast " + ApStringTable.getInstance().rewardCompleteMessage),
                recorder.events);
    }

    @Test
    public void joinAndConversionErrorsShowTheirMessages() throws Exception {
        serveList(campaign("c1", 16), campaign("c2", 40), campaign("c3", 40));
        ApStringTable strings = ApStringTable.getInstance();
        ApCustomBenefitRewardCpmController controller = new ApCustomBenefitRewardCpmController(activity);
        Recorder recorder = loadedController(controller);
        serveJoin(false, 999, "closed");
        controller.clickCampaign("c1");
        serveJoin(false, 7, "Daily limit reached");
        controller.clickCampaign("c1");
        answers.put(JOIN, "");
        controller.clickCampaign("c1");
        serveJoin(true, 1, "ok");
        answers.put(COMPLETE, "{\"Result\":false,\"ResultCode\":2000,\"ResultMsg\":\"dup\"}");
        controller.clickCampaign("c2");
        answers.put(COMPLETE, "{\"Result\":false,\"ResultCode\":9,\"ResultMsg\":\"Not paid\"}");
        controller.clickCampaign("c3");
        System.setProperty(ApNetworkClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        controller.clickCampaign("c1");
        assertEquals(Arrays.asList("loaded 3", "toast " + strings.joinRejectedMessage,
                "toast Daily limit reached", "toast " + strings.noResponseMessage,
                "toast " + strings.completeRejectedMessage, "toast Not paid", "toast " + strings.errorMessage),
                recorder.events);
    }

    @Test
    public void impressionIsTrackedOncePerCampaign() throws Exception {
        serveList(campaign("c1", 16));
        bridge.loadNativeRCPMCampaign();
        bridge.impressionNativeRCPMCampaign("c1");
        bridge.impressionNativeRCPMCampaign("c1");
        bridge.impressionNativeRCPMCampaign("unknown");
        assertEquals(1, requestsTo("/imp/").size());
    }

    @Test
    public void earnableTotalRewardInfoSumsTheList() throws Exception {
        serveList(campaign("c1", 16), campaign("c2", 40).put("Point", 250));
        bridge.getEarnableTotalRewardInfo();
        String js = lastEvent();
        assertTrue(js, js.contains("EventName:'OnEarnableTotalRewardInfo', Data:'{\\\"totalCount\\\":2,\\\"totalReward\\\":\\\"350\\\"}'"));

        System.setProperty(ApNetworkClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        bridge.getEarnableTotalRewardInfo();
        assertTrue(lastEvent().contains("{Result:false, EventName:'OnEarnableTotalRewardInfo'"));
    }
}
