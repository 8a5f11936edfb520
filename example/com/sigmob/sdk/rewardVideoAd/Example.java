/*
 * Runs the whole reward video flow in a Robolectric test. It builds a host activity, gives
 * RewardVideoAd the server's URL and a listener that prints every callback, then loads two
 * placements and polls until both report ready. The first ad's screen is driven through prepare,
 * completion, an end card tap and close; the second screen is closed at once. Answers from
 * background threads are posted to the main looper, so every wait idles that looper and sleeps to
 * let the posted work and the background requests run.
 */
package com.sigmob.sdk.rewardVideoAd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.stubs.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Collections;

/**
 * An app's use of the library under Robolectric, against the stand-in ad server: loads two ads,
 * plays one to the end and closes the other early. Run with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer();
        // setup() takes the activity through its create and resume steps, so it serves as a live
        // host context.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        RewardVideoAd rewardVideoAd = new RewardVideoAd(app, server.getUrl());
        rewardVideoAd.setAdListener(new RewardVideoAdListener() {
            public void onVideoAdPreLoadSuccess(String placementId) {
                System.out.println("preload success: " + placementId);
            }

            public void onVideoAdPreLoadFail(int errorCode, String errorMessage, String placementId) {
                System.out.println("preload fail: " + placementId + " " + errorCode + " " + errorMessage);
            }

            public void onVideoAdLoadSuccess(String placementId) {
                System.out.println("load success: " + placementId);
            }

            public void onVideoAdLoadError(int errorCode, String errorMessage, String placementId) {
                System.out.println("load error: " + placementId + " " + errorCode + " " + errorMessage);
            }

            public void onVideoAdPlayStart(String placementId) {
                System.out.println("play start: " + placementId);
            }

            public void onVideoAdPlayComplete(String placementId) {
                System.out.println("play complete: " + placementId);
            }

            public void onVideoAdPlayEnd(String placementId) {
                System.out.println("play end: " + placementId);
            }

            public void onVideoAdPlayError(int errorCode, String errorMessage, String placementId) {
                System.out.println("play error: " + placementId + " " + errorCode + " " + errorMessage);
            }

            public void onVideoAdClicked(String placementId) {
                System.out.println("clicked: " + placementId);
            }

            public void onVideoAdClosed(RewardVideoCloseInfo closeInfo, String placementId) {
                System.out.println("closed: " + placementId + ", reward earned: " + closeInfo.isReward());
            }
        });

        // The first request carries an ad_scene option. The second passes null, which
        // LoadAdRequest turns into an empty map.
        LoadAdRequest first = new LoadAdRequest("user-1", "p_mode0", Collections.<String, Object>singletonMap("ad_scene", "level_end"));
        LoadAdRequest second = new LoadAdRequest("user-1", "p_mode1", null);
        rewardVideoAd.loadAd(first);
        rewardVideoAd.loadAd(second);
        // Polls at most 500 rounds of about 10 ms each, roughly 5 seconds, and stops as soon as
        // both placements are ready. Reaching the limit does not fail the test; the later steps
        // still run.
        for (int i = 0; i < 500 && !(rewardVideoAd.isReady("p_mode0") && rewardVideoAd.isReady("p_mode1")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The first ad plays to the end as a device would play it, is tapped and closed.
        AdActivity screen = open(rewardVideoAd, first, app);
        ShadowVideoView video = shadowOf(screen.videoView);
        // AdActivity's listeners ignore the MediaPlayer argument, so null is enough. onPrepared
        // starts the view and sends AD_PLAY_START; onCompletion sends AD_COMPLETE and AD_PLAY_END
        // and shows the end card.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        screen.endCardView.performClick();
        // Completion has already run, so this close sends only AD_CLOSE, without AD_SKIP.
        screen.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The second one is closed before its video ends.
        open(rewardVideoAd, second, app).closeButton.performClick();
        // The second screen closed before it was prepared, so it sent AD_SHOW, AD_SKIP,
        // AD_PLAY_END and AD_CLOSE but no AD_PLAY_START. These rounds give its broadcasts, and the
        // tracking and point requests fired in the background, time to finish before the counts
        // are read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("the stand-in received " + server.trackingHits.size() + " tracking hits and " + server.points.size() + " points");
        server.stop();
    }

    /**
     * Builds the ad screen from the intent that showAd started on the host activity, because
     * Robolectric records started activities instead of launching them. The idle afterwards runs
     * the main-thread work the creation posted.
     */
    private static AdActivity open(RewardVideoAd rewardVideoAd, LoadAdRequest request, Activity app) {
        rewardVideoAd.showAd(request, app);
        AdActivity screen = Robolectric.buildActivity(AdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
