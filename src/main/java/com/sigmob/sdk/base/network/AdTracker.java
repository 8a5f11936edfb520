package com.sigmob.sdk.base.network;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.base.common.AdTrackEvent;
import com.sigmob.sdk.base.models.BaseAdUnit;

/**
 * Fires an ad unit's tracking URLs for an event, its macros replaced, in the background.
 */
public class AdTracker {

    public static void track(BaseAdUnit adUnit, AdTrackEvent event) {
        if (adUnit == null) {
            return;
        }
        for (String url : adUnit.getTrackingUrls(event)) {
            final String trackingUrl = adUnit.getMacroCommon().macroProcess(url);
            AdsRequest.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdsRequest.request(trackingUrl, null);
                    } catch (Exception e) {
                        SigmobLog.e("tracking failed: " + e.getMessage());
                    }
                }
            });
        }
    }
}
