/*
 * Resolves the unit's URLs for the event, substitutes its macros and sends each one as a
 * background GET whose result is ignored; a null unit sends nothing.
 */
package com.sigmob.sdk.base.network;

import com.sigmob.sdk.base.common.AdTrackEvent;
import com.sigmob.sdk.base.models.BaseAdUnit;

/**
 * Fires an ad unit's tracking URLs for an event, its macros replaced.
 */
public class AdTracker {

    public static void track(BaseAdUnit adUnit, AdTrackEvent event) {
        if (adUnit == null) {
            return;
        }
        for (String url : adUnit.getTrackingUrls(event)) {
            AdsRequest.fire(adUnit.getMacroCommon().macroProcess(url), null);
        }
    }
}
