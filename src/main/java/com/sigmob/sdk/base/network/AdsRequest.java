/*
 * Wraps HttpURLConnection three ways. request is the blocking call; fire runs it on the shared
 * pool and discards the answer; send builds the ad-load body, calls request on the pool and posts
 * the listener's answer to the main thread. AdPlayer also runs its downloads on this pool.
 */
package com.sigmob.sdk.base.network;

import android.os.Handler;
import android.os.Looper;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.common.ClientInfo;
import com.sigmob.sdk.common.models.SigmobError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the ad server for an ad: a JSON POST in the background, answered on the main thread.
 */
public class AdsRequest {
    /**
     * A cached pool starts a thread when none is idle, so tracking hits, points, loads and
     * downloads do not queue behind each other.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface AdsRequestListener {
        void onAdRespond(BaseAdUnit baseAdUnit, LoadAdRequest loadRequest);

        void onLoadFailed(int errorCode, String errorMessage, String requestId, LoadAdRequest loadAdRequest);
    }

    /**
     * Sends the body as a JSON POST, or a GET when it is null, and returns the answer's body.
     */
    public static byte[] request(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connects within 5 s and waits at most 10 s between reads; either timeout reaches the
        // caller as an IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // For an error status, HttpURLConnection throws here instead of returning a body, so
            // callers see any non-success answer as an exception.
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Sends the request in the background; a failure is only logged.
     */
    public static void fire(final String url, final byte[] body) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request(url, body);
                } catch (Exception e) {
                    // The caller has already returned, so the failure can only be logged.
                    SigmobLog.e(url + " failed: " + e.getMessage());
                }
            }
        });
    }

    public static void send(final String url, Map<String, String> cridToCampIdMap, List<BaseAdUnit> cachedAds, final LoadAdRequest request, final AdsRequestListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final byte[] body;
        try {
            // The body is built on the caller's thread. A failure here answers the listener
            // synchronously on that thread, with ERROR_SIGMOB_REQUEST and a null request id, and
            // nothing is sent.
            JSONArray cachedCrids = new JSONArray();
            for (BaseAdUnit adUnit : cachedAds) {
                cachedCrids.put(adUnit.getCrid());
            }
            // The user id comes from ClientInfo, not from the request's own userId.
            body = new JSONObject()
                    .put("placement_id", request.getPlacementId())
                    .put("load_id", request.getLoadId())
                    .put("ad_type", request.getAdType())
                    .put("user_id", ClientInfo.getUserId())
                    .put("options", new JSONObject(request.getOptions()))
                    .put("crid_camp_ids", new JSONObject(cridToCampIdMap))
                    .put("cached_crids", cachedCrids)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            listener.onLoadFailed(SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode(), e.getMessage(), null, request);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    final JSONObject response = new JSONObject(new String(request(url, body), StandardCharsets.UTF_8));
                    // A missing request_id reads as null rather than empty, so the failure
                    // callbacks pass null in that case.
                    final String requestId = response.optString("request_id", null);
                    final int code = response.optInt("code");
                    JSONArray ads = response.optJSONArray("ads");
                    // Only the first ad is used. An absent or empty ads array yields a null unit,
                    // which still goes to onAdRespond when the code is 0.
                    final BaseAdUnit adUnit = ads == null || ads.length() == 0 ? null : new BaseAdUnit(ads.getJSONObject(0));
                    if (adUnit != null) {
                        adUnit.setLoad_id(request.getLoadId());
                    }
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            // A missing code reads as 0 and counts as success.
                            // {"code":5,"error_message":"x"} gives onLoadFailed(5, "x", ...),
                            // while {} gives onAdRespond(null, request).
                            if (code != 0) {
                                listener.onLoadFailed(code, response.optString("error_message"), requestId, request);
                            } else {
                                listener.onAdRespond(adUnit, request);
                            }
                        }
                    };
                } catch (final Exception e) {
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            // Network, status and JSON parse failures all map to
                            // ERROR_SIGMOB_NETWORK with no request id.
                            listener.onLoadFailed(SigmobError.ERROR_SIGMOB_NETWORK.getErrorCode(), e.getMessage(), null, request);
                        }
                    };
                }
                mainHandler.post(answer);
            }
        });
    }
}
