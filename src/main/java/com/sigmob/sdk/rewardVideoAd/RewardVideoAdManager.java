/*
 * Loads, tracks and plays rewarded-video ads for each placement. Per-placement status, load time,
 * expiry and player live in in-memory maps, and every result reaches the app listener by being
 * posted to the main looper. Only one ads request runs at a time: isRequesting marks the one in
 * flight, later loads wait in pendingRequests, and the request callbacks clear the flag and start
 * the next queued load. Showing reads the newest stored unit, checks that its slot is Ready, fills
 * the tracking macros and hands the unit to the placement's AdPlayer. After a show (play mode 0)
 * or a playback end (other modes), the last creative and campaign ids are written into the current
 * request's options and a new load is issued, so the next ad is fetched ahead of time.
 */
package com.sigmob.sdk.rewardVideoAd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.base.common.AdCacheManager;
import com.sigmob.sdk.base.common.AdTrackEvent;
import com.sigmob.sdk.base.common.PointReporter;
import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.base.models.RewardVideoMacroCommon;
import com.sigmob.sdk.base.network.AdTracker;
import com.sigmob.sdk.base.network.AdsRequest;
import com.sigmob.sdk.common.ClientInfo;
import com.sigmob.sdk.common.SDKConfig;
import com.sigmob.sdk.common.db.DbExecutor;
import com.sigmob.sdk.common.models.AdStatus;
import com.sigmob.sdk.common.models.SigmobError;
import com.sigmob.sdk.common.mta.PointEntitySigmob;
import com.sigmob.sdk.common.mta.PointEntitySigmobError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the ads-request listener and the player listener, so the load callbacks and the
 * playback callbacks all update the same shared maps and flags below.
 */
public class RewardVideoAdManager implements AdsRequest.AdsRequestListener, AdPlayer.AdPlayerListener {
    private Map<String, BaseAdUnit> adUnits;
    RewardVideoAdListener adListener;
    /**
     * Set just before an ads request is sent and cleared by whichever callback ends that request;
     * while it is set, doLoadAd queues new loads instead of sending them.
     */
    boolean isRequesting = false;
    /**
     * Set in onAdShown and cleared on dismissal or play failure; showAd refuses to start a second
     * ad while it is set.
     */
    private boolean isPlaying = false;
    /**
     * Cleared when an ad is shown and set only by onAdVideoComplete; its value is reported in the
     * close info when the ad is dismissed.
     */
    private boolean rewarded;
    /**
     * Per-placement load state; the keys present here are the placements that checkAllAds
     * revalidates before each load.
     */
    Map<String, AdStatus> adStatusMap = new HashMap<>();
    /**
     * First-in, first-out queue of loads that arrived while a request was in flight;
     * loadNextPending takes them from index 0.
     */
    private List<LoadAdRequest> pendingRequests = new ArrayList<>();
    /**
     * Listener callbacks and automatic reloads are posted here, so the app always receives results
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One player per placement, created lazily when a slot first becomes Ready or receives a
     * response, and reused for later loads and shows.
     */
    private final Map<String, AdPlayer> players = new HashMap<>();
    /**
     * Millisecond timestamp at which each placement became Ready; with expiredTimeMap it drives
     * isAdExpired, and playAdUnit removes both entries once the ad is played.
     */
    Map<String, Long> loadTimeMap = new HashMap<>();
    Map<String, Integer> expiredTimeMap = new HashMap<>();
    /**
     * Sent with every ads request. Entries are added for channel "1000" units on response and
     * removed when such a unit fails to load, is shown, fails to play or is found invalid.
     */
    private Map<String, String> cridToCampIdMap = new HashMap<>();
    /**
     * The request most recently shown; onAdShown and onAdPlayEnd reuse it, with updated options,
     * for the automatic preload of the next ad.
     */
    LoadAdRequest currentRequest;

    protected RewardVideoAdManager() {

    }

    /**
     * An errorCode of 0 means success and any other value is reported as a load error. If no
     * listener is set when the runnable runs, the result is dropped.
     */
    final void postLoadResult(final int errorCode, final String errorMsg, final String placementId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    if (errorCode != 0) {
                        adListener.onVideoAdLoadError(errorCode, errorMsg, placementId);
                    } else {
                        adListener.onVideoAdLoadSuccess(placementId);
                    }
                }
            }
        });
    }

    /**
     * Runs isAdAvailable on each known placement for its side effect: Ready slots whose ad has
     * expired or lacks its files are reset to None. isAdAvailable only replaces the values of
     * existing keys, which is not a structural change to the HashMap, so iterating keySet while it
     * writes does not throw.
     */
    private void checkAllAds() {

        synchronized (this) {

            for (String placementId : adStatusMap.keySet()) {

                isAdAvailable(placementId);

            }

        }
    }


    /**
     * An errorCode of 0 is never forwarded, so callers must pass a real error code.
     */
    private void postPlayError(final int errorCode, final String errorMsg, final String placementId) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && errorCode != 0) {
                    adListener.onVideoAdPlayError(errorCode, errorMsg, placementId);
                }
            }
        });
    }

    /**
     * Tags the error point with the server's request id, whereas reportAdError below tags it with
     * the client load id.
     */
    private void reportServerError(final int adType, final String placementId, final String requestId, final int errorCode, final String errorMessage) {
        PointReporter.reportError("server_error", errorCode, errorMessage, null, new PointReporter.PointCallback() {
            @Override
            public void fillPoint(Object object) {

                if (object instanceof PointEntitySigmobError) {
                    ((PointEntitySigmobError) object).setRequest_id(requestId);
                    ((PointEntitySigmobError) object).setPlacement_id(placementId);
                    ((PointEntitySigmobError) object).setAdtype(String.valueOf(adType));
                }
            }
        });
    }

    private void reportAdError(final BaseAdUnit baseAdUnit, final String eventName, final int adType, final String placementId, final String loadId,final int errorCode, final String errorMessage) {

        PointReporter.reportError(eventName, errorCode, errorMessage, baseAdUnit, new PointReporter.PointCallback() {
            @Override
            public void fillPoint(Object object) {

                if (object instanceof PointEntitySigmobError) {
                    ((PointEntitySigmobError) object).setLoad_id(loadId);
                    ((PointEntitySigmobError) object).setPlacement_id(placementId);
                    ((PointEntitySigmobError) object).setAdtype(String.valueOf(adType));
                }
            }
        });
    }

    /**
     * Gives a stored unit to the placement's player. The player must already exist and the slot
     * must be Ready, otherwise a play error is posted and nothing is shown.
     */
    private void playAdUnit(final LoadAdRequest request, Activity activity, BaseAdUnit currentAdUnit) {

        AdStatus adStatus = adStatusMap.get(request.getPlacementId());
        AdPlayer adPlayer = players.get(request.getPlacementId());

        if (adPlayer == null) {
            postPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "interstitial object is null", request.getPlacementId());

            PointReporter.reportError("play", SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "interstitial class is null", currentAdUnit);
            return;
        }

        if (adStatus != AdStatus.AdStatusReady) {
            postPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "adstatus is not ready", request.getPlacementId());

            PointReporter.reportError("play", SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "adstatus is not ready", currentAdUnit);
            return;
        }

        // Records that a show was requested, with "expired" set to "1" or "0" according to
        // isAdExpired for this placement.
        PointReporter.reportEvent("askready", "1", currentAdUnit, new PointReporter.PointCallback() {
            @Override
            public void fillPoint(Object object) {

                if (object instanceof PointEntitySigmob) {

                    ((PointEntitySigmob) object).setOptions(new HashMap<String, String>() {{
                        this.put("expired", isAdExpired(request.getPlacementId()) ? "1" : "0");
                    }});
                    ((PointEntitySigmob) object).setSub_category("1");
                }
            }
        });


        String ad_scene = null;

        // The cast fails if the caller put a non-String under "ad_scene"; the catch logs it and
        // leaves ad_scene null, so no scene macro is added.
        if (request.getOptions() != null) {
            try {
                ad_scene = (String) request.getOptions().get("ad_scene");
            } catch (Throwable throwable) {
                SigmobLog.e("get ad_scene fail");
            }
        }

        RewardVideoMacroCommon macroCommon = currentAdUnit.getMacroCommon();

        if (macroCommon != null) {
            if (!TextUtils.isEmpty(ad_scene)) {
                macroCommon.addMacroKey("_ADSCENE_", ad_scene);
            }

            if (!TextUtils.isEmpty(currentAdUnit.getVideo_url())) {
                macroCommon.addMacroKey("_VMD5_", AdCacheManager.getInstance().getFileMd5(currentAdUnit.getVideoPath()));
                try {
                    String encoder_video_url = URLEncoder.encode(currentAdUnit.getVideo_url(), "UTF-8");
                    macroCommon.addMacroKey("_VURL_", encoder_video_url);
                } catch (UnsupportedEncodingException e) {
                    SigmobLog.e(e.getMessage());
                }
            }
        }

        // onAdRespond skips the player load for play mode 2, so that mode loads here, just before
        // show.
        if (currentAdUnit.getPlayMode() == 2) {
            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("AD_UNIT_KEY", currentAdUnit);
            // The identifier is the request id's String hashCode widened to long, which is the
            // same value onAdRespond uses for the other modes.
            localExtra.put(AdPlayer.EXTRA_IDENTIFIER, (long) currentAdUnit.getRequest_id().hashCode());
            adPlayer.load(ClientInfo.getInstance().getContext(), localExtra, currentAdUnit);
        }

        // Stored before show so that the player callbacks triggered by show find the request to
        // reuse for the next preload.
        currentRequest = request;
        adPlayer.setAdScene(ad_scene);
        adPlayer.show(activity, currentAdUnit, request.getOptions());
        // Clearing the timing entries makes isAdExpired return false for this placement until a
        // new ad becomes Ready.
        loadTimeMap.remove(request.getPlacementId());
        expiredTimeMap.remove(request.getPlacementId());
    }


    private void reportEvent(final String subCategory, final String eventName, final int adType, BaseAdUnit baseAdUnit, final String placementId, final String loadId) {

        PointReporter.reportEvent(eventName, subCategory, baseAdUnit, new PointReporter.PointCallback() {
            @Override
            public void fillPoint(Object object) {

                if (object instanceof PointEntitySigmob) {

                    ((PointEntitySigmob) object).setPlacement_id(placementId);
                    ((PointEntitySigmob) object).setAdtype(String.valueOf(adType));
                    ((PointEntitySigmob) object).setLoad_id(loadId);
                }
            }
        });

    }

    private void reportEventWithRequestId(final String subCategory, final String eventName, final int adType, BaseAdUnit baseAdUnit, final String placementId, final String loadId, final String requestId) {

        PointReporter.reportEvent(eventName, subCategory, baseAdUnit, new PointReporter.PointCallback() {
            @Override
            public void fillPoint(Object object) {

                if (object instanceof PointEntitySigmob) {

                    ((PointEntitySigmob) object).setPlacement_id(placementId);
                    ((PointEntitySigmob) object).setAdtype(String.valueOf(adType));
                    ((PointEntitySigmob) object).setLoad_id(loadId);
                    ((PointEntitySigmob) object).setRequest_id(requestId);
                }
            }
        });
    }

    /**
     * Removes the head of the queue before loading it. If isRequesting is still set, doLoadAd adds
     * the request back at the tail.
     */
    private void loadNextPending() {

        if (pendingRequests.size() > 0) {
            LoadAdRequest request = pendingRequests.get(0);
            pendingRequests.remove(0);
            // Goes through loadAd, so a queued request is validated again and can update the user
            // id.
            loadAd(request);
        }
    }

    private void postPreLoadFail(final int errorCode, final String errorMsg, final String placementId) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onVideoAdPreLoadFail(errorCode, errorMsg, placementId);
                }
            }
        });
    }

    /**
     * Validates the cached state first and answers from it when it can; otherwise it marks the
     * slot Loading and sends an ads request whose callbacks finish the job.
     */
    private void doLoadAd(final LoadAdRequest loadAdRequest) {

        final String placementId = loadAdRequest.getPlacementId();

        // Only one request runs at a time; the others wait in the queue
        if (isRequesting) {
            pendingRequests.add(loadAdRequest);
            return;
        }
        // Runs first so that a Ready slot whose ad expired or lost its files is downgraded to None
        // and fetched again, instead of being reported as loaded.
        checkAllAds();

        AdStatus adStatus = adStatusMap.get(placementId);

        // A slot that is still Ready is answered without any network call: preload success and
        // load success are both posted, and the queue moves on.
        if (adStatus == AdStatus.AdStatusReady) {

            AdPlayer adPlayer = players.get(placementId);
            if (adPlayer == null) {
                adPlayer = new AdPlayer(this);
                players.put(placementId, adPlayer);
            }

            postPreLoadSuccess(placementId);
            postLoadResult(0, null, placementId);
            loadNextPending();
            return;
        }

        adStatusMap.put(placementId, AdStatus.AdStatusLoading);

        String url = null;
        try {
            url = SDKConfig.sharedInstance().getAdsUrl();

        } catch (Throwable e) {
            SigmobLog.e(e.getMessage());
            loadNextPending();
            return;
        }

        // With no ads URL the slot goes back to None, and isRequesting was never set, so the queue
        // can keep going.
        if (url == null) {
            adStatusMap.put(placementId, AdStatus.AdStatusNone);
            postLoadResult(SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode(), "server url is null", placementId);

            loadNextPending();
            return;
        }

        // These keys are present when onAdShown or onAdPlayEnd triggered the reload, and that
        // marks the request as "play" rather than "init".
        String reward_last_crid = null;
        String reward_last_campid = null;

        if (loadAdRequest.getOptions() != null) {
            reward_last_crid = (String) loadAdRequest.getOptions().get("reward_last_crid");
            reward_last_campid = (String) loadAdRequest.getOptions().get("reward_last_campid");
        }

        String adSubCategory = "init";

        if (reward_last_crid != null || reward_last_campid != null) {
            adSubCategory = "play";
        }

        reportEvent(adSubCategory, "request", loadAdRequest.getAdType(), null, placementId, loadAdRequest.getLoadId());

        isRequesting = true;

        // The scene type follows the same split: "init" sends NormalRequest and an automatic
        // reload after playback sends AutoNextPreload.
        if (adSubCategory.equals("init")) {
            loadAdRequest.getOptions().put("request_scene_type", RequestScene.NormalRequest.getValue());
        } else {
            loadAdRequest.getOptions().put("request_scene_type", RequestScene.AutoNextPreload.getValue());
        }

        // checkAllAds resets the status but leaves loadTimeMap untouched, so an ad that expired
        // while Ready is still reported here as expired.
        boolean isExpired = isAdExpired(placementId);
        loadAdRequest.getOptions().put("isExpired", isExpired);

        // The known creative-to-campaign ids and the cached ads go with the request, and this
        // manager receives the outcome through onLoadFailed or onAdRespond.
        AdsRequest.send(url, cridToCampIdMap, AdCacheManager.getInstance().getCachedAds(), loadAdRequest, this);

        SigmobLog.d("adsRequest loadAdRequest = [" + loadAdRequest + "], placementId = [" + placementId + "]");
    }


    /**
     * Compares elapsed milliseconds with the stored expiry directly. With a load time of 1000 and
     * an expiry of 30000, the ad counts as expired once the current time passes 31000. A missing
     * load time, or an expiry that is null or 0, never expires.
     */
    private boolean isAdExpired(String placementId) {

        Long loadTime = loadTimeMap.get(placementId);

        if (loadTime == null) {
            return false;
        }

        Integer expiredTime = expiredTimeMap.get(placementId);

        if (expiredTime == null || expiredTime == 0) {

            return false;

        }

        return System.currentTimeMillis() - loadTime > expiredTime;
    }


    private void postPreLoadSuccess(final String placementId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onVideoAdPreLoadSuccess(placementId);
                }
            }
        });
    }


    /**
     * Only play mode 0 needs local files, and it needs both the video and the end-card index. A
     * null unit throws inside the try and the result stays false.
     */
    private boolean isAssetsReady(BaseAdUnit baseAdUnit) {

        boolean result = false;

        try {
            if (baseAdUnit.getPlayMode() != 0) {

                return true;

            }

            boolean isVideo = baseAdUnit.isVideoExist();
            boolean isEndIndex = baseAdUnit.isEndCardIndexExist();

            if (!isVideo) {
                SigmobLog.e("video file not ready");
            }
            if (!isEndIndex) {
                SigmobLog.e("endIndex file not ready");
            }
            if (isEndIndex && isVideo) {
                result = true;
            }


        } catch (Throwable e) {

        }

        return result;
    }

    /**
     * Returns the newest stored unit for the placement by create_time, or null.
     */
    public BaseAdUnit queryAdUnit(String placementId) {


        // isAdAvailable and showAd both read through this query, so they see the newest stored row
        // for the slot.
        return AdCacheManager.query("ads", "adslot_id=?", new String[]{placementId}, "create_time DESC");
    }

    /**
     * The slot is reset before anything is posted, so a listener that reloads from the error
     * callback starts from None.
     */
    @Override
    public void onLoadFailed(int errorCode, String errorMessage, String requestId, LoadAdRequest loadAdRequest) {
        adStatusMap.put(loadAdRequest.getPlacementId(), AdStatus.AdStatusNone);

        reportEventWithRequestId("0", "respond", loadAdRequest.getAdType(), null, loadAdRequest.getPlacementId(), loadAdRequest.getLoadId(), requestId);

        // Network failures are reported once as "network". Any other code is reported both as a
        // server error, keyed by request id, and as a "request" error, keyed by load id.
        if (errorCode == SigmobError.ERROR_SIGMOB_NETWORK.getErrorCode()) {
            reportAdError(null, "network", loadAdRequest.getAdType(), loadAdRequest.getPlacementId(), loadAdRequest.getLoadId(), errorCode, errorMessage);
        } else {
            reportServerError(loadAdRequest.getAdType(), loadAdRequest.getPlacementId(), requestId, errorCode, errorMessage);
            reportAdError(null, "request", loadAdRequest.getAdType(), loadAdRequest.getPlacementId(), loadAdRequest.getLoadId(), errorCode, errorMessage);
        }

        postPreLoadFail(errorCode, errorMessage, loadAdRequest.getPlacementId());
        postLoadResult(errorCode, errorMessage, loadAdRequest.getPlacementId());
        // Cleared only after the results are posted; the queued load then runs directly.
        isRequesting = false;

        loadNextPending();
    }

    @Override
    public void onAdLoadStart(BaseAdUnit baseAdUnit) {
        reportEvent(null, "loadstart", baseAdUnit.getAd_type(), baseAdUnit, baseAdUnit.getAdslot_id(), baseAdUnit.getLoad_id());
        AdTracker.track(baseAdUnit, AdTrackEvent.AD_LOAD);
    }

    /**
     * Preload success is posted as soon as the server answers, before the unit is checked; final
     * readiness comes later from onAdLoaded or from the DB insert.
     */
    @Override
    public void onAdRespond(BaseAdUnit baseAdUnit, LoadAdRequest loadRequest) {


        int adType = loadRequest.getAdType();

        try {

            postPreLoadSuccess(loadRequest.getPlacementId());
            AdPlayer adPlayer = players.get(loadRequest.getPlacementId());

            if (adPlayer == null) {
                adPlayer = new AdPlayer(this);
                players.put(loadRequest.getPlacementId(), adPlayer);
            }

            if (baseAdUnit != null) {

                // Only channel "1000" units enter the crid map and the ad cache, and the later
                // removal paths apply the same check.
                if (baseAdUnit.getAd_source_channel().equalsIgnoreCase("1000")) {
                    cridToCampIdMap.put(baseAdUnit.getCrid(), baseAdUnit.getCamp_id());
                    AdCacheManager.getInstance().addAdUnit(baseAdUnit);
                }

                // From here on, the unit's own ad type replaces the request's for reporting,
                // including in the catch below.
                adType = baseAdUnit.getAd_type();

                reportEvent("1", "respond", baseAdUnit.getAd_type(), baseAdUnit, baseAdUnit.getAdslot_id(), baseAdUnit.getLoad_id());

                // For non-zero play modes, readiness comes from the DB insert: onSuccess clears
                // isRequesting and marks the slot Ready. On failure the status is reset, and mode 2
                // also ends the request.
                if (baseAdUnit.getPlayMode() != 0) {
                    baseAdUnit.insertToDB(new DbExecutor.Callback() {
                        @Override
                        public void onFailed(Throwable throwable) {
                            adStatusMap.put(baseAdUnit.getAdslot_id(), AdStatus.AdStatusNone);
                            postLoadResult(SigmobError.ERROR_SIGMOB_AD_DB_INSERT.getErrorCode(), throwable.getMessage(), baseAdUnit.getAdslot_id());
                            // Mode 2 has no player load to finish the request.
                            if (baseAdUnit.getPlayMode() == 2) {
                                isRequesting = false;
                                loadNextPending();
                            }
                        }

                        @Override
                        public void onSuccess() {
                            isRequesting = false;
                            expiredTimeMap.put(baseAdUnit.getAdslot_id(), baseAdUnit.getAdExpiredTime());
                            loadTimeMap.put(baseAdUnit.getAdslot_id(), System.currentTimeMillis());
                            adStatusMap.put(baseAdUnit.getAdslot_id(), AdStatus.AdStatusReady);
                            postLoadResult(0, null, baseAdUnit.getAdslot_id());
                            // Mode 2 loads no files now, so no player callback drains the queue.
                            if (baseAdUnit.getPlayMode() == 2) {
                                loadNextPending();
                            }
                        }
                    });
                }

                // Play modes 0 and 1 start the player's file load now. For mode 0 readiness waits
                // for onAdLoaded; for mode 1 it comes from the DB insert above. Mode 2 defers
                // loading to playAdUnit.
                if (baseAdUnit.getPlayMode() != 2) {
                    Map<String, Object> localExtra = new HashMap<>();
                    localExtra.put("AD_UNIT_KEY", baseAdUnit);
                    localExtra.put(AdPlayer.EXTRA_IDENTIFIER, (long) baseAdUnit.getRequest_id().hashCode());
                    adPlayer.load(ClientInfo.getInstance().getContext(), localExtra, baseAdUnit);
                }


            } else {
                // An empty response ends the request here: the slot is reset, both preload and
                // load failures are posted, and the queue moves on.
                adStatusMap.put(loadRequest.getPlacementId(), AdStatus.AdStatusNone);
                postPreLoadFail(SigmobError.ERROR_SIGMOB_INFORMATION_LOSE.getErrorCode(), "ad is null", loadRequest.getPlacementId());
                reportEvent("0", "respond", adType, baseAdUnit, loadRequest.getPlacementId(), loadRequest.getLoadId());
                postLoadResult(SigmobError.ERROR_SIGMOB_INFORMATION_LOSE.getErrorCode(), "ad is null", loadRequest.getPlacementId());
                isRequesting = false;
                loadNextPending();
            }

        } catch (Throwable exception) {
            // Any exception while handling the response, for example from a null channel string,
            // gets the same cleanup as an empty response, except that no preload failure is
            // posted.
            SigmobLog.e(exception.getMessage());
            adStatusMap.put(loadRequest.getPlacementId(), AdStatus.AdStatusNone);
            reportEvent("0", "respond", adType, baseAdUnit, loadRequest.getPlacementId(), loadRequest.getLoadId());

            postLoadResult(SigmobError.ERROR_SIGMOB_INFORMATION_LOSE.getErrorCode(), exception.getMessage(), loadRequest.getPlacementId());
            isRequesting = false;
            loadNextPending();
        }
    }

    /**
     * Called by the player when file loading fails. Only play mode 0 posts a load error, drops the
     * cached unit and resets the slot; for other modes the DB insert decides the outcome. The
     * request always ends here.
     */
    @Override
    public void onAdLoadFailed(BaseAdUnit baseAdUnit, String errorCode) {
        SigmobLog.d("onInterstitialFailed() called with: errorCode = [" + errorCode + "]");
        reportAdError(baseAdUnit, "load", baseAdUnit.getAd_type(), baseAdUnit.getAdslot_id(), baseAdUnit.getLoad_id(), SigmobError.ERROR_SIGMOB_FILE_DOWNLOAD.getErrorCode(), errorCode);
        reportEvent("0", "loadend", baseAdUnit.getAd_type(), baseAdUnit, baseAdUnit.getAdslot_id(), baseAdUnit.getLoad_id());
        AdTracker.track(baseAdUnit, AdTrackEvent.AD_LOAD_FAILURE);

        if (baseAdUnit != null) {

            if (baseAdUnit.getPlayMode() == 0) {
                postLoadResult(SigmobError.ERROR_SIGMOB_FILE_DOWNLOAD.getErrorCode(), errorCode, baseAdUnit.getAdslot_id());

                if (baseAdUnit.getAd_source_channel().equalsIgnoreCase("1000")) {
                    cridToCampIdMap.remove(baseAdUnit.getCrid());
                    AdCacheManager.getInstance().removeAdUnit(baseAdUnit);
                }

                adStatusMap.put(baseAdUnit.getAdslot_id(), AdStatus.AdStatusNone);
            }

        }
        isRequesting = false;
        loadNextPending();
    }

    /**
     * The entry point for loads. A null request or an empty placement is reported with a null
     * placement id and never touches the queue.
     */
    void loadAd(final LoadAdRequest loadRequest) {

        if (loadRequest == null || TextUtils.isEmpty(loadRequest.getPlacementId())) {
            SigmobLog.e("loadAd error loadAdRequest or placementId is null");
            postLoadResult(SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode(), "placementId is null", null);
            return;
        }

        // A non-null user id is stored globally before the load, so it applies to this request and
        // to all later ones.
        if (loadRequest.getUserId() != null) {
            ClientInfo.setUserId(loadRequest.getUserId());
        }

        doLoadAd(loadRequest);
    }

    /**
     * Refuses while another ad is playing; otherwise it plays the newest stored unit for the
     * placement, if there is one.
     */
    public void showAd(final LoadAdRequest loadRequest, Activity activity) {

        if (isPlaying) {
            postPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "ad is playing", loadRequest.getPlacementId());
            PointReporter.reportError("play", SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "current is Playing ", null, new PointReporter.PointCallback() {
                @Override
                public void fillPoint(Object object) {
                    if (object instanceof PointEntitySigmobError) {
                        ((PointEntitySigmobError) object).setAdtype(String.valueOf(loadRequest.getAdType()));
                        ((PointEntitySigmobError) object).setPlacement_id(loadRequest.getPlacementId());
                        ((PointEntitySigmobError) object).setLoad_id(loadRequest.getLoadId());
                    }
                }
            });
            return;
        }

        BaseAdUnit baseAdUnit = queryAdUnit(loadRequest.getPlacementId());
        if (baseAdUnit != null) {

            // The stored unit gets this request's load id, so play events are reported under the
            // current load rather than the one that fetched the ad.
            baseAdUnit.setLoad_id(loadRequest.getLoadId());
            playAdUnit(loadRequest, activity, baseAdUnit);

        } else {
            postPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "not ready adUnit", loadRequest.getPlacementId());
            PointReporter.reportError("play", SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "adunit is null", baseAdUnit, new PointReporter.PointCallback() {
                @Override
                public void fillPoint(Object object) {
                    if (object instanceof PointEntitySigmobError) {
                        ((PointEntitySigmobError) object).setAdtype(String.valueOf(loadRequest.getAdType()));
                        ((PointEntitySigmobError) object).setPlacement_id(loadRequest.getPlacementId());
                        ((PointEntitySigmobError) object).setLoad_id(loadRequest.getLoadId());

                    }
                }
            });
        }

    }

    public void setAdListener(RewardVideoAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * For play mode 0 this is the moment the slot becomes Ready, with its load time and expiry
     * recorded. Other modes become Ready in the DB insert callback, so here they only end the
     * request.
     */
    @Override
    public void onAdLoaded(BaseAdUnit object) {
        SigmobLog.d("onInterstitialLoaded() called");
        AdTracker.track(object, AdTrackEvent.AD_LOAD_SUCCESS);
        reportEvent("1", "loadend", object.getAd_type(), object, object.getAdslot_id(), object.getLoad_id());

        if (object.getPlayMode() == 0) {
            expiredTimeMap.put(object.getAdslot_id(), object.getAdExpiredTime());
            loadTimeMap.put(object.getAdslot_id(), System.currentTimeMillis());
            adStatusMap.put(object.getAdslot_id(), AdStatus.AdStatusReady);
            postLoadResult(0, null, object.getAdslot_id());
        }

        isRequesting = false;

        loadNextPending();
    }


    /**
     * A unit that failed to play is removed from both the ad cache and the stored ads, so later
     * showAd queries do not return it again. isPlaying is cleared so a new show can start.
     */
    @Override
    public void onAdPlayFailed(BaseAdUnit baseAdUnit, String errorCode) {

        if (baseAdUnit != null) {

            if (baseAdUnit.getAd_source_channel().equalsIgnoreCase("1000")) {
                cridToCampIdMap.remove(baseAdUnit.getCrid());
                AdCacheManager.getInstance().removeAdUnit(baseAdUnit);
            }

        }

        if (baseAdUnit != null) {
            AdCacheManager.deleteAdUnit(baseAdUnit);
            postPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY.getErrorCode(), errorCode, baseAdUnit.getAdslot_id());
            reportAdError(baseAdUnit, "play", baseAdUnit.getAd_type(), baseAdUnit.getAdslot_id(), baseAdUnit.getLoad_id(), SigmobError.ERROR_SIGMOB_AD_PLAY.getErrorCode(), errorCode);

        }

        isPlaying = false;

        SigmobLog.d("onVideoPlayFail() called");
    }


    /**
     * Returns true only for a Ready slot whose ad has not expired and whose files are present. A
     * Ready slot that fails either check is reset to None and its unit is dropped from the cache,
     * so this check changes state.
     */
    boolean isAdAvailable(String placementId) {

        if (TextUtils.isEmpty(placementId))
            return false;

        AdStatus adStatus = adStatusMap.get(placementId);
        if (adStatus != null) {

            if (adStatus == AdStatus.AdStatusReady) {

                BaseAdUnit baseAdUnit = queryAdUnit(placementId);

                // An expired ad or one whose files are missing is dropped and the slot reset
                if (!isAdExpired(placementId) && isAssetsReady(baseAdUnit)) {
                    return true;
                }

                if (baseAdUnit != null) {
                    AdCacheManager.getInstance().removeAdUnit(baseAdUnit);
                    cridToCampIdMap.remove(baseAdUnit.getCrid());
                }

                adStatusMap.put(placementId, AdStatus.AdStatusNone);

            }

        }

        return false;
    }

    /**
     * Marks the slot Playing and removes the unit from the cache, since a shown ad is not offered
     * again.
     */
    @Override
    public void onAdShown(BaseAdUnit adObject) {
        SigmobLog.d("onInterstitialShown() called");
        rewarded = false;
        isPlaying = true;

        if (adObject != null) {

            if (adObject.getAd_source_channel().equalsIgnoreCase("1000")) {
                cridToCampIdMap.remove(adObject.getCrid());
                AdCacheManager.getInstance().removeAdUnit(adObject);
            }

            reportEvent(null, "vopen", adObject.getAd_type(), adObject, adObject.getAdslot_id(), adObject.getLoad_id());
            adStatusMap.put(adObject.getAdslot_id(), AdStatus.AdStatusPlaying);


            // For play mode 0 the next ad is requested as soon as this one is shown. The last crid
            // and campaign id in the options make doLoadAd treat it as an automatic preload, and
            // posting the call lets this callback return first.
            if (adObject.getPlayMode() == 0) {
                Map<String, Object> options = currentRequest.getOptions();
                options.put("reward_last_crid", adObject.getCrid());
                options.put("reward_last_campid", adObject.getCamp_id());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doLoadAd(currentRequest);
                    }
                });

            }

        }
    }

    @Override
    public void onAdClicked(BaseAdUnit baseAdUnit) {
        SigmobLog.d("onInterstitialClicked() called");

        if (adListener != null && baseAdUnit != null) {
            adListener.onVideoAdClicked(baseAdUnit.getAdslot_id());
        }
    }

    /**
     * isPlaying is cleared before the null check, so even a dismissal without a unit lets showAd
     * run again.
     */
    @Override
    public void onAdDismissed(final BaseAdUnit baseAdUnit) {
        SigmobLog.d("onInterstitialDismissed() called");
        isPlaying = false;

        if (baseAdUnit == null)
            return;

        AdPlayer adPlayer = players.get(baseAdUnit.getAdslot_id());
        // The player is destroyed on close but stays in the map, so the same instance is used
        // again for this placement's next load and show.
        if (adPlayer != null) {
            adPlayer.destroy();
        }

        if (adListener != null) {
            // The close info reports whether onAdVideoComplete ran since the ad was shown.
            RewardVideoCloseInfo closeInfo = new RewardVideoCloseInfo(baseAdUnit.getAd_type(), baseAdUnit.getAdslot_id(), rewarded);
            adListener.onVideoAdClosed(closeInfo, baseAdUnit.getAdslot_id());
        }

    }

    @Override
    public void onAdVideoComplete(BaseAdUnit baseAdUnit) {
        SigmobLog.d("onVideoComplete() called");
        rewarded = true;

        if (adListener != null && baseAdUnit != null) {
            adListener.onVideoAdPlayComplete(baseAdUnit.getAdslot_id());
        }

    }


    @Override
    public void onAdPlayStart(BaseAdUnit baseAdUnit) {
        if (adListener != null && baseAdUnit != null) {
            adListener.onVideoAdPlayStart(baseAdUnit.getAdslot_id());
        }
    }

    @Override
    public void onAdSkipped(BaseAdUnit baseAdUnit) {
        SigmobLog.d("onVideoSkip() called");
    }

    /**
     * For play modes other than 0 the next ad is requested only when playback ends, not when it is
     * shown. The slot is marked Playing until that reload sets its status to Loading.
     */
    @Override
    public void onAdPlayEnd(BaseAdUnit baseAdUnit) {

        if (adListener != null) {
            adListener.onVideoAdPlayEnd(baseAdUnit.getAdslot_id());
        }

        if (baseAdUnit.getPlayMode() != 0) {

            Map<String, Object> options = currentRequest.getOptions();
            options.put("reward_last_crid", baseAdUnit.getCrid());
            options.put("reward_last_campid", baseAdUnit.getCamp_id());
            adStatusMap.put(baseAdUnit.getAdslot_id(), AdStatus.AdStatusPlaying);


            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doLoadAd(currentRequest);
                }
            });

        }
    }
}
