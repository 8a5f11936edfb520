/*
 * Every callback ends with the placement id; in a full show the tests hear start, complete, end,
 * clicked, then closed.
 */
package com.sigmob.sdk.rewardVideoAd;

/**
 * What the app hears of its rewarded video ads, on the main thread.
 */
public interface RewardVideoAdListener {
    void onVideoAdPreLoadSuccess(String placementId);

    void onVideoAdPreLoadFail(int errorCode, String errorMessage, String placementId);

    void onVideoAdLoadSuccess(String placementId);

    void onVideoAdLoadError(int errorCode, String errorMessage, String placementId);

    void onVideoAdPlayStart(String placementId);

    void onVideoAdPlayComplete(String placementId);

    /**
     * Also sent when the ad is closed before completing, then with no PlayComplete.
     */
    void onVideoAdPlayEnd(String placementId);

    void onVideoAdPlayError(int errorCode, String errorMessage, String placementId);

    void onVideoAdClicked(String placementId);

    void onVideoAdClosed(RewardVideoCloseInfo closeInfo, String placementId);
}
