/*
 * Immutable, built once per close and handed to onVideoAdClosed; isReward is its only accessor.
 */
package com.sigmob.sdk.rewardVideoAd;

/**
 * How a shown ad was closed: rewarded only when its video completed.
 */
public class RewardVideoCloseInfo {
    private final int adType;
    private final String placementId;
    private final boolean rewarded;

    public RewardVideoCloseInfo(int adType, String placementId, boolean rewarded) {
        this.adType = adType;
        this.placementId = placementId;
        this.rewarded = rewarded;
    }

    public boolean isReward() {
        return rewarded;
    }
}
