/*
 * Thin front over one RewardVideoAdManager: the constructor must run first, setting client info
 * and the shared server URL, and each later call goes straight to the manager with its request or
 * placement id unchanged.
 */
package com.sigmob.sdk.rewardVideoAd;

import android.app.Activity;
import android.content.Context;

import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.common.ClientInfo;
import com.sigmob.sdk.common.SDKConfig;

/**
 * The app's entry: initialises the library with the app's context and the ad server's URL, and
 * passes its calls on to the manager.
 */
public class RewardVideoAd {
    /**
     * Package-visible so same-package code, as the tests do, can query stored units and status.
     */
    final RewardVideoAdManager manager = new RewardVideoAdManager();

    public RewardVideoAd(Context context, String serverUrl) {
        ClientInfo.init(context);
        SDKConfig.sharedInstance().setServerUrl(serverUrl);
    }

    public void setAdListener(RewardVideoAdListener listener) {
        manager.setAdListener(listener);
    }

    public void loadAd(LoadAdRequest request) {
        manager.loadAd(request);
    }

    public boolean isReady(String placementId) {
        return manager.isAdAvailable(placementId);
    }

    public void showAd(LoadAdRequest request, Activity activity) {
        manager.showAd(request, activity);
    }
}
