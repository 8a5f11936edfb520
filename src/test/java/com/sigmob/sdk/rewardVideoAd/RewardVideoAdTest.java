/*
 * Drives the library end to end under Robolectric against a local StubAdServer. Every listener
 * call is recorded as a string in heard. Each test loads placements, opens the ad screen, drives
 * its video view and buttons, and then checks the calls, the requests and hits the server kept,
 * and the stored units. Results arrive through background work and the main looper, so checks poll
 * while idling the looper. Placement ids pick rows of stubs/placements.tsv, which set play mode,
 * expiry, video file and server error.
 */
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
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdTest {
    /**
     * The proxy listener adds to this list while the test's polling reads it, so the list is
     * synchronized.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private StubAdServer server;
    private RewardVideoAd ad;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = new StubAdServer();
        // The stub binds a free port, so each test starts a fresh library instance pointed at that
        // run's URL.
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
        // Each call becomes its method name and its arguments separated by spaces, so
        // onVideoAdLoadError(500210, msg, "p_x") is written "onVideoAdLoadError 500210 msg p_x". A
        // null argument prints as null, and close info prints as rewarded=true or false. Returning
        // null suits every listener method because all are void.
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

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, about five seconds, running the main looper's queued tasks each
        // round so posted callbacks fire. It returns quietly on timeout, so callers assert
        // afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void waitFor(String call) throws InterruptedException {
        waitUntil(() -> heard.contains(call));
        assertTrue(call + " not in " + heard, heard.contains(call));
    }

    private LoadAdRequest load(String placementId) throws InterruptedException {
        // The ad_scene value level_end later appears in the show tracking hit as scene=.
        LoadAdRequest request = new LoadAdRequest("user-1", placementId, Collections.<String, Object>singletonMap("ad_scene", "level_end"));
        ad.loadAd(request);
        waitFor("onVideoAdLoadSuccess " + placementId);
        return request;
    }

    private AdActivity show(LoadAdRequest request) throws InterruptedException {
        ad.showAd(request, host);
        // showAd only starts an intent, which Robolectric records instead of launching, so the
        // screen is built from that same intent.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        AdActivity screen = Robolectric.buildActivity(AdActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void loadsInEachPlayMode() throws Exception {
        // By the time load success is heard, preload success must already be there and the
        // placement ready.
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
        // The second load is issued while the first is pending; both must succeed, and the server
        // must see them in call order.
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
        // After clearing, the second load's wait needs a fresh load success, which a ready
        // placement still reports while the server count stays at one.
        heard.clear();
        load("p_mode1");
        assertEquals(1, server.adRequests.size());
    }

    @Test
    public void readinessEndsWithExpiryOrMissingVideo() throws Exception {
        load("p_expiring");
        assertTrue(ad.isReady("p_expiring"));
        // Sleeps past the expiry that placements.tsv gives this row; after that, readiness is
        // false and the status is back to AdStatusNone.
        Thread.sleep(1200);
        assertFalse(ad.isReady("p_expiring"));
        assertEquals(AdStatus.AdStatusNone, ad.manager.adStatusMap.get("p_expiring"));

        load("p_mode0");
        // Deleting a mode 0 unit's video file alone ends its readiness.
        assertTrue(new File(ad.manager.queryAdUnit("p_mode0").getVideoPath()).delete());
        assertFalse(ad.isReady("p_mode0"));
    }

    @Test
    public void queryAdUnitGivesNewestStoredUnit() throws Exception {
        load("p_mode0");
        BaseAdUnit first = ad.manager.queryAdUnit("p_mode0");
        // Without the video the placement is not ready, so the next load sends a new request, and
        // the stub's random request id makes the stored unit differ.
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
        List<String> expected = List.of("/track/AD_LOAD", "/track/AD_LOAD_SUCCESS", "request", "respond", "loadstart", "loadend");
        List<String> received = new ArrayList<>();
        waitUntil(() -> {
            received.clear();
            // Hits keep their query, so each is cut at '?': /track/AD_LOAD?scene=... becomes
            // /track/AD_LOAD.
            server.trackingHits.forEach(hit -> received.add(hit.substring(0, hit.indexOf('?'))));
            new ArrayList<>(server.points).forEach(point -> received.add(point.optString("category")));
            return received.containsAll(expected);
        });
        assertTrue(received.toString(), received.containsAll(expected));
    }

    @Test
    public void loadErrorsReachListener() throws Exception {
        // An empty id reaches the listener as null, so the message is followed by null.
        ad.loadAd(new LoadAdRequest("user-1", "", null));
        waitFor("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode() + " placementId is null null");

        // p_unknown has no row in the stub's table, so the answer carries no ads.
        ad.loadAd(new LoadAdRequest("user-1", "p_unknown", null));
        waitFor("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_INFORMATION_LOSE.getErrorCode() + " ad is null p_unknown");

        // The code and message the stub answers with reach the listener unchanged.
        ad.loadAd(new LoadAdRequest("user-1", "p_server_error", null));
        waitFor("onVideoAdLoadError 500210 stand-in server error p_server_error");

        ad.loadAd(new LoadAdRequest("user-1", "p_no_video", null));
        // Only the code prefix is matched; the placement must still be not ready.
        waitUntil(() -> heard.stream().anyMatch(c -> c.startsWith("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_FILE_DOWNLOAD.getErrorCode())));
        assertTrue(heard.toString(), heard.get(heard.size() - 1).endsWith(" p_no_video"));
        assertFalse(ad.isReady("p_no_video"));

        // A query opens the library's database, so its ads table exists to be dropped.
        ad.manager.queryAdUnit("p_mode1");
        // With the ads table dropped, storing the next unit fails with a database insert error.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("sigmob_ads.db", 0, null).execSQL("DROP TABLE ads");
        ad.loadAd(new LoadAdRequest("user-1", "p_mode2", null));
        waitUntil(() -> heard.get(heard.size() - 1).startsWith("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_AD_DB_INSERT.getErrorCode()));
        assertTrue(heard.toString(), heard.get(heard.size() - 1).endsWith(" p_mode2"));

        server.stop();
        ad.loadAd(new LoadAdRequest("user-1", "p_mode1", null));
        waitUntil(() -> heard.get(heard.size() - 1).startsWith("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_NETWORK.getErrorCode()));
        assertTrue(heard.toString(), heard.get(heard.size() - 1).endsWith(" p_mode1"));

        // An instance built with a null server URL fails its load with a request error naming that
        // URL.
        start(null).loadAd(new LoadAdRequest("user-1", "p_mode1", null));
        waitFor("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode() + " server url is null p_mode1");
    }

    @Test
    public void shownAdPlaysToEndRewardsAndPreloadsNext() throws Exception {
        LoadAdRequest request = load("p_mode1");
        BaseAdUnit unit = ad.manager.queryAdUnit("p_mode1");
        // Mode 1 reports ready before its files are down, so the test waits for the end card
        // before showing.
        waitUntil(unit::isEndCardIndexExist);
        AdActivity screen = show(request);
        ShadowVideoView video = shadowOf(screen.videoView);
        // Robolectric's video view does not play, so the test fires the prepared and completion
        // listeners itself.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        screen.endCardView.performClick();
        screen.closeButton.performClick();
        waitFor("onVideoAdClosed rewarded=true p_mode1");
        // Indices 0 and 1 hold the load's preload and load success, so the five show callbacks sit
        // at 2 to 6 in this order.
        assertEquals(List.of("onVideoAdPlayStart p_mode1", "onVideoAdPlayComplete p_mode1", "onVideoAdPlayEnd p_mode1",
                "onVideoAdClicked p_mode1", "onVideoAdClosed rewarded=true p_mode1"), heard.subList(2, 7));
        assertTrue(screen.isFinishing());

        // Mode 1 preloads the next ad at play end, carrying the shown ad.
        waitUntil(() -> server.adRequests.size() >= 2);
        // Request 1 is the preload sent at play end; its options carry AutoNextPreload and the
        // shown unit's crid and campaign id.
        JSONObject options = server.adRequests.get(1).getJSONObject("options");
        assertEquals(RequestScene.AutoNextPreload.getValue(), options.getInt("request_scene_type"));
        assertEquals(unit.getCrid(), options.getString("reward_last_crid"));
        assertEquals(unit.getCamp_id(), options.getString("reward_last_campid"));

        waitUntil(() -> server.trackingHits.stream().anyMatch(h -> h.startsWith("/track/AD_CLOSE")));
        String showHit = server.trackingHits.stream().filter(h -> h.startsWith("/track/AD_SHOW")).findFirst().get();
        // The stub's tracking URLs hold _ADSCENE_, _VMD5_ and _VURL_; the show hit must have them
        // replaced by the scene, a 32-digit hex digest and the URL-encoded video URL.
        assertTrue(showHit, showHit.matches(".*scene=level_end&vmd5=[0-9a-f]{32}&vurl=.*"));
        assertTrue(showHit, showHit.endsWith("vurl=" + URLEncoder.encode(unit.getVideo_url(), "UTF-8")));
    }

    @Test
    public void earlyCloseSkipsWithoutRewardAndMode0PreloadsAtShow() throws Exception {
        LoadAdRequest request = load("p_mode0");
        String videoPath = ad.manager.queryAdUnit("p_mode0").getVideoPath();
        AdActivity screen = show(request);
        assertEquals(videoPath, shadowOf(screen.videoView).getVideoPath());
        waitUntil(() -> server.adRequests.size() >= 2);
        // Mode 0 sends its next preload once the screen opens, before any close.
        assertEquals(RequestScene.AutoNextPreload.getValue(), server.adRequests.get(1).getJSONObject("options").getInt("request_scene_type"));
        // Closing before completion still ends play, but brings no PlayComplete and no reward.
        screen.closeButton.performClick();
        waitFor("onVideoAdClosed rewarded=false p_mode0");
        assertTrue(heard.contains("onVideoAdPlayEnd p_mode0"));
        assertFalse(heard.contains("onVideoAdPlayComplete p_mode0"));
    }

    @Test
    public void videoErrorDropsTheUnit() throws Exception {
        LoadAdRequest request = load("p_mode1");
        // Mode 1 is ready before its files; the player stores the unit again once they are down.
        waitUntil(() -> server.trackingHits.stream().anyMatch(h -> h.startsWith("/track/AD_LOAD_SUCCESS")));
        AdActivity screen = show(request);
        // Error what 1 and extra -1004 show in the message as 1/-1004; afterwards the unit is gone
        // from storage and the screen finishes.
        shadowOf(screen.videoView).getOnErrorListener().onError(null, 1, -1004);
        waitFor("onVideoAdPlayError " + SigmobError.ERROR_SIGMOB_AD_PLAY.getErrorCode() + " video error 1/-1004 p_mode1");
        assertNull(ad.manager.queryAdUnit("p_mode1"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showErrorsOpenNoScreen() throws Exception {
        String checkFail = "onVideoAdPlayError " + SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode();
        LoadAdRequest request = load("p_mode1");
        AdActivity screen = show(request);
        // A second show while the screen is open is refused as already playing.
        ad.showAd(request, host);
        waitFor(checkFail + " ad is playing p_mode1");
        screen.closeButton.performClick();
        waitFor("onVideoAdClosed rewarded=false p_mode1");

        ad.showAd(new LoadAdRequest("user-1", "p_unknown", null), host);
        waitFor(checkFail + " not ready adUnit p_unknown");

        LoadAdRequest mode0 = load("p_mode0");
        new File(ad.manager.queryAdUnit("p_mode0").getVideoPath()).delete();
        assertFalse(ad.isReady("p_mode0"));
        // A new instance has its own empty manager, so a request loaded elsewhere is refused and
        // no screen starts.
        ad = start(server.getUrl());
        ad.showAd(mode0, host);
        waitFor(checkFail + " interstitial object is null p_mode0");
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
