/*
 * Runs one ad unit through two phases. load reads the broadcast identifier from the extras,
 * downloads the video and end card on AdsRequest's pool, and stores the unit through DbExecutor,
 * answering the listener on the main thread. show registers a receiver that accepts only
 * broadcasts with that identifier, turns each AdActivity event into tracking hits, a point and a
 * listener call, and then starts AdActivity. show uses the identifier from the latest load.
 */
package com.sigmob.sdk.rewardVideoAd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.sigmob.sdk.base.common.AdTrackEvent;
import com.sigmob.sdk.base.common.PointReporter;
import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.network.AdTracker;
import com.sigmob.sdk.base.network.AdsRequest;
import com.sigmob.sdk.common.db.DbExecutor;
import com.sigmob.sdk.common.mta.PointEntitySigmob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Loads an ad unit's files and shows it in AdActivity, whose events come back as broadcasts
 * tagged with the broadcast identifier and reach the listener.
 */
public class AdPlayer {
    static final String ACTION_AD_EVENT = "com.sigmob.sdk.AD_EVENT";
    static final String EXTRA_IDENTIFIER = "broadcastIdentifier";

    private final AdPlayerListener listener;
    /**
     * Set by load and captured by show, so the receiver matches only the screen started with it.
     */
    private long broadcastIdentifier;
    private String adScene;
    private Context receiverContext;
    /**
     * Only one receiver is registered at a time; destroy and every new show unregister the
     * previous one.
     */
    private BroadcastReceiver receiver;

    public interface AdPlayerListener {
        void onAdLoadStart(BaseAdUnit baseAdUnit);

        void onAdLoaded(BaseAdUnit baseAdUnit);

        /**
         * The second argument carries a readable message, not a numeric code; the same holds for
         * onAdPlayFailed.
         */
        void onAdLoadFailed(BaseAdUnit baseAdUnit, String errorCode);

        void onAdShown(BaseAdUnit baseAdUnit);

        void onAdPlayStart(BaseAdUnit baseAdUnit);

        void onAdVideoComplete(BaseAdUnit baseAdUnit);

        void onAdPlayEnd(BaseAdUnit baseAdUnit);

        void onAdClicked(BaseAdUnit baseAdUnit);

        void onAdSkipped(BaseAdUnit baseAdUnit);

        void onAdDismissed(BaseAdUnit baseAdUnit);

        void onAdPlayFailed(BaseAdUnit baseAdUnit, String errorCode);
    }

    public AdPlayer(AdPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the video and the end card index in the background, stores the unit, then tells
     * the listener on the main thread.
     */
    public void load(Context context, Map<String, Object> localExtra, final BaseAdUnit adUnit) {
        // The extras must hold a Long under EXTRA_IDENTIFIER; the cast and unboxing throw if it is
        // absent or of another type.
        broadcastIdentifier = (Long) localExtra.get(EXTRA_IDENTIFIER);
        listener.onAdLoadStart(adUnit);
        AdsRequest.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The video is written before the end card, so an end card failure can leave
                    // the video on disk while the listener hears of a failure.
                    download(adUnit.getVideo_url(), adUnit.getVideoPath());
                    download(adUnit.getEndcard_url(), adUnit.getEndCardIndexPath());
                } catch (final Exception e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoadFailed(adUnit, "file download failed: " + e.getMessage());
                        }
                    });
                    return;
                }
                // Reached only after both files are on disk. The DbExecutor callback then reports
                // a successful load or a failed insert on the main thread.
                adUnit.insertToDB(new DbExecutor.Callback() {
                    @Override
                    public void onSuccess() {
                        listener.onAdLoaded(adUnit);
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        listener.onAdLoadFailed(adUnit, "insert failed: " + throwable.getMessage());
                    }
                });
            }
        });
    }

    private static void download(String url, String path) throws Exception {
        byte[] content = AdsRequest.request(url, null);
        File file = new File(path);
        // Creates the crid folder on first use. An existing file at the path is overwritten whole,
        // since the body is read fully before writing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    public void setAdScene(String adScene) {
        this.adScene = adScene;
    }

    /**
     * Starts the ad screen over the activity: the local files when they are on disk, else their URLs.
     */
    public void show(Activity activity, final BaseAdUnit adUnit, Map<String, Object> options) {
        // Unregisters any receiver from an earlier show, so a replayed unit does not report events
        // twice.
        destroy();
        final long identifier = broadcastIdentifier;
        // The identifier and scene are copied now, so a later load or setAdScene doesn't change
        // what this screen reports.
        final String scene = adScene;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getLongExtra(EXTRA_IDENTIFIER, 0) != identifier) {
                    return;
                }
                // valueOf throws on an unknown name; AdActivity only sends names of AdTrackEvent
                // constants.
                AdTrackEvent event = AdTrackEvent.valueOf(intent.getStringExtra(AdActivity.EXTRA_EVENT));
                AdTracker.track(adUnit, event);
                // The point's category is the lowercased event name, so AD_PLAY_START gives
                // "ad_play_start". Its options hold the scene captured at show.
                PointReporter.reportEvent(event.name().toLowerCase(Locale.ROOT), null, adUnit, new PointReporter.PointCallback() {
                    @Override
                    public void fillPoint(Object object) {
                        ((PointEntitySigmob) object).setOptions(Collections.singletonMap("ad_scene", scene));
                    }
                });
                switch (event) {
                    case AD_SHOW:
                        listener.onAdShown(adUnit);
                        break;
                    case AD_PLAY_START:
                        listener.onAdPlayStart(adUnit);
                        break;
                    case AD_COMPLETE:
                        listener.onAdVideoComplete(adUnit);
                        break;
                    case AD_PLAY_END:
                        listener.onAdPlayEnd(adUnit);
                        break;
                    case AD_CLICK:
                        listener.onAdClicked(adUnit);
                        break;
                    case AD_SKIP:
                        listener.onAdSkipped(adUnit);
                        break;
                    case AD_CLOSE:
                        listener.onAdDismissed(adUnit);
                        break;
                    // AD_PLAY_FAILED lands here, with the reason from the broadcast; it is the
                    // only other event AdActivity sends.
                    default:
                        listener.onAdPlayFailed(adUnit, intent.getStringExtra(AdActivity.EXTRA_REASON));
                }
            }
        };
        // Registered on the application context, so the receiver outlives the host activity until
        // destroy. RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
        receiverContext = activity.getApplicationContext();
        receiverContext.registerReceiver(receiver, new IntentFilter(ACTION_AD_EVENT), Context.RECEIVER_NOT_EXPORTED);
        activity.startActivity(new Intent(activity, AdActivity.class)
                .putExtra(EXTRA_IDENTIFIER, identifier)
                .putExtra(AdActivity.EXTRA_VIDEO, adUnit.isVideoExist() ? adUnit.getVideoPath() : adUnit.getVideo_url())
                .putExtra(AdActivity.EXTRA_END_CARD, adUnit.isEndCardIndexExist() ? "file://" + adUnit.getEndCardIndexPath() : adUnit.getEndcard_url()));
    }

    public void destroy() {
        // The null check lets destroy run any number of times; only the first call after a show
        // unregisters.
        if (receiver != null) {
            receiverContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
