package com.sigmob.sdk.rewardVideoAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.common.models.AdStatus;
import com.sigmob.sdk.common.models.SigmobError;
import com.sigmob.stubs.StubAdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdTest {
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private StubAdServer server;
    private RewardVideoAd ad;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = new StubAdServer();
        ad = start(server.getUrl());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The start as an app makes it, with a listener that writes down each call it hears. */
    private RewardVideoAd start(String serverUrl) {
        RewardVideoAd started = new RewardVideoAd(RuntimeEnvironment.getApplication(), serverUrl);
        started.setAdListener((RewardVideoAdListener) Proxy.newProxyInstance(RewardVideoAdListener.class.getClassLoader(),
                new Class<?>[]{RewardVideoAdListener.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args) {
                        call.append(' ').append(arg instanceof RewardVideoCloseInfo ? "rewarded=" + ((RewardVideoCloseInfo) arg).isReward() : arg);
                    }
                    heard.add(call.toString());
                    return null;
                }));
        return started;
    }

    private void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 500 && !heard.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(call + " not in " + heard, heard.contains(call));
    }

    private LoadAdRequest load(String placementId) throws InterruptedException {
        LoadAdRequest request = new LoadAdRequest("user-1", placementId, Collections.<String, Object>singletonMap("ad_scene", "level_end"));
        ad.loadAd(request);
        waitFor("onVideoAdLoadSuccess " + placementId);
        return request;
    }

    private AdActivity show(LoadAdRequest request) throws InterruptedException {
        ad.showAd(request, host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        AdActivity screen = Robolectric.buildActivity(AdActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void loadsInEachPlayMode() throws Exception {
        for (String placementId : new String[]{"p_mode0", "p_mode1", "p_mode2"}) {
            load(placementId);
            assertTrue(heard.contains("onVideoAdPreLoadSuccess " + placementId));
            assertTrue(ad.isReady(placementId));
        }
        // Mode 0 is ready once its files are on disk; mode 2 downloads them only when showing.
        assertTrue(ad.manager.queryAdUnit("p_mode0").isVideoExist());
        assertFalse(ad.manager.queryAdUnit("p_mode2").isVideoExist());
    }

    @Test
    public void loadWhileRequestInFlightWaitsItsTurn() throws Exception {
        ad.loadAd(new LoadAdRequest("user-1", "p_mode2", null));
        ad.loadAd(new LoadAdRequest("user-1", "p_mode0", null));
        waitFor("onVideoAdLoadSuccess p_mode2");
        waitFor("onVideoAdLoadSuccess p_mode0");
        assertEquals("p_mode2", server.adRequests.get(0).getString("placement_id"));
        assertEquals("p_mode0", server.adRequests.get(1).getString("placement_id"));
    }

    @Test
    public void loadOfReadyPlacementSendsNoRequest() throws Exception {
        load("p_mode1");
        heard.clear();
        load("p_mode1");
        assertEquals(1, server.adRequests.size());
    }

    @Test
    public void readinessEndsWithExpiryOrMissingVideo() throws Exception {
        load("p_expiring");
        assertTrue(ad.isReady("p_expiring"));
        Thread.sleep(400);
        assertFalse(ad.isReady("p_expiring"));
        assertEquals(AdStatus.AdStatusNone, ad.manager.adStatusMap.get("p_expiring"));

        load("p_mode0");
        assertTrue(new File(ad.manager.queryAdUnit("p_mode0").getVideoPath()).delete());
        assertFalse(ad.isReady("p_mode0"));
    }

    @Test
    public void queryAdUnitGivesNewestStoredUnit() throws Exception {
        load("p_mode0");
        BaseAdUnit first = ad.manager.queryAdUnit("p_mode0");
        new File(first.getVideoPath()).delete();
        heard.clear();
        load("p_mode0");
        assertEquals(2, server.adRequests.size());
        assertNotEquals(first.getRequest_id(), ad.manager.queryAdUnit("p_mode0").getRequest_id());
        assertNull(ad.manager.queryAdUnit("p_unknown"));
    }

    @Test
    public void reportsPointsAndLoadTracking() throws Exception {
        load("p_mode0");
        waitFor("onVideoAdLoadSuccess p_mode0");
        for (int i = 0; i < 200 && server.trackingHits.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertTrue(server.trackingHits.toString(), server.trackingHits.get(0).startsWith("/track/AD_LOAD?"));
        assertTrue(server.trackingHits.toString(), server.trackingHits.get(1).startsWith("/track/AD_LOAD_SUCCESS?"));
        List<String> categories = new ArrayList<>();
        for (JSONObject point : new ArrayList<>(server.points)) {
            categories.add(point.getString("category"));
        }
        assertTrue(categories.toString(), categories.containsAll(List.of("request", "respond", "loadstart", "loadend")));
    }

    @Test
    public void loadErrorsReachListener() throws Exception {
        ad.loadAd(new LoadAdRequest("user-1", "", null));
        waitFor("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode() + " placementId is null null");

        ad.loadAd(new LoadAdRequest("user-1", "p_unknown", null));
        waitFor("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_INFORMATION_LOSE.getErrorCode() + " ad is null p_unknown");

        ad.loadAd(new LoadAdRequest("user-1", "p_server_error", null));
        waitFor("onVideoAdLoadError 500210 stand-in server error p_server_error");

        ad.loadAd(new LoadAdRequest("user-1", "p_no_video", null));
        for (int i = 0; i < 500 && heard.stream().noneMatch(c -> c.startsWith("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_FILE_DOWNLOAD.getErrorCode())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(heard.toString(), heard.get(heard.size() - 1).endsWith(" p_no_video"));
        assertFalse(ad.isReady("p_no_video"));

        server.stop();
        ad.loadAd(new LoadAdRequest("user-1", "p_mode1", null));
        for (int i = 0; i < 500 && !heard.get(heard.size() - 1).startsWith("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_NETWORK.getErrorCode()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(heard.toString(), heard.get(heard.size() - 1).endsWith(" p_mode1"));

        start(null).loadAd(new LoadAdRequest("user-1", "p_mode1", null));
        waitFor("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode() + " server url is null p_mode1");
    }
}
