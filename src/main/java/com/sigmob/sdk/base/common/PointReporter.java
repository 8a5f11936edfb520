/*
 * Both report methods end in send. It stamps the category and the unit's placement, ad type, load,
 * request and creative ids, then lets the callback add its own fields before the JSON is posted.
 */
package com.sigmob.sdk.base.common;

import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.network.AdsRequest;
import com.sigmob.sdk.common.SDKConfig;
import com.sigmob.sdk.common.mta.PointEntitySigmob;
import com.sigmob.sdk.common.mta.PointEntitySigmobError;

import java.nio.charset.StandardCharsets;

/**
 * Sends the library's points to the log endpoint. The callback fills the point before the method
 * returns; the sending itself runs in the background.
 */
public class PointReporter {

    public interface PointCallback {
        void fillPoint(Object object);
    }

    public static void reportEvent(String eventName, String subCategory, BaseAdUnit adUnit, PointCallback callback) {
        PointEntitySigmob point = new PointEntitySigmob();
        point.setSub_category(subCategory);
        send(point, eventName, adUnit, callback);
    }

    public static void reportError(String eventName, int errorCode, String errorMessage, BaseAdUnit adUnit) {
        // Same as the five-argument form with no callback, so the point holds only the error
        // fields and the unit's ids.
        reportError(eventName, errorCode, errorMessage, adUnit, null);
    }

    public static void reportError(String eventName, int errorCode, String errorMessage, BaseAdUnit adUnit, PointCallback callback) {
        PointEntitySigmobError point = new PointEntitySigmobError();
        point.setError_code(errorCode);
        point.setError_message(errorMessage);
        send(point, eventName, adUnit, callback);
    }

    private static void send(PointEntitySigmob point, String eventName, BaseAdUnit adUnit, PointCallback callback) {
        point.setCategory(eventName);
        // With a null unit, the point carries only its category and whatever the callback adds.
        if (adUnit != null) {
            point.setPlacement_id(adUnit.getAdslot_id());
            point.setAdtype(String.valueOf(adUnit.getAd_type()));
            point.setLoad_id(adUnit.getLoad_id());
            point.setRequest_id(adUnit.getRequest_id());
            point.setCrid(adUnit.getCrid());
        }
        if (callback != null) {
            // Runs after the unit's fields are set, so the callback can overwrite any of them.
            callback.fillPoint(point);
        }
        String url = SDKConfig.sharedInstance().getLogUrl();
        // While no server URL is configured, the point is dropped without any request.
        if (url != null) {
            AdsRequest.fire(url, point.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
