/*
 * Wraps the server's JSON for one ad and reads every property from it on demand; missing keys read
 * as empty strings or 0. setLoad_id writes back into the same JSON, so the stored row and toJson
 * both carry the load id. File paths derive from the crid, under the files folder of ClientInfo's
 * context. The macro table lives beside the JSON, not in it.
 */
package com.sigmob.sdk.base.models;

import com.sigmob.sdk.base.common.AdCacheManager;
import com.sigmob.sdk.base.common.AdTrackEvent;
import com.sigmob.sdk.common.ClientInfo;
import com.sigmob.sdk.common.db.DbExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the ad server answers it, kept as its JSON. Its files are stored under the app's
 * files folder, one folder per creative (crid); the expiry time is in milliseconds.
 */
public class BaseAdUnit {
    private final JSONObject json;
    /**
     * Not part of the JSON, so a unit rebuilt from its stored row starts with an empty macro
     * table.
     */
    private final RewardVideoMacroCommon macroCommon = new RewardVideoMacroCommon();

    public BaseAdUnit(JSONObject json) {
        this.json = json;
    }

    public String toJson() {
        return json.toString();
    }

    public String getRequest_id() {
        return json.optString("request_id");
    }

    public String getAdslot_id() {
        return json.optString("adslot_id");
    }

    public String getLoad_id() {
        return json.optString("load_id");
    }

    public void setLoad_id(String loadId) {
        try {
            json.put("load_id", loadId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getCrid() {
        return json.optString("crid");
    }

    public String getCamp_id() {
        return json.optString("camp_id");
    }

    public int getAd_type() {
        return json.optInt("ad_type");
    }

    public String getAd_source_channel() {
        return json.optString("ad_source_channel");
    }

    public int getPlayMode() {
        return json.optInt("play_mode");
    }

    public int getAdExpiredTime() {
        return json.optInt("expired_time");
    }

    public String getVideo_url() {
        return json.optString("video_url");
    }

    public String getEndcard_url() {
        return json.optString("endcard_url");
    }

    public List<String> getTrackingUrls(AdTrackEvent event) {
        List<String> urls = new ArrayList<>();
        JSONObject tracking = json.optJSONObject("tracking");
        // A missing "tracking" object or event array gives an empty list. For
        // {"tracking":{"AD_SHOW":["a","b"]}}, AD_SHOW gives [a, b] and AD_CLICK gives [].
        JSONArray array = tracking == null ? null : tracking.optJSONArray(event.name());
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.optString(i));
        }
        return urls;
    }

    private File getFileDir() {
        // Units with the same crid share one folder, so their downloads land on the same files.
        return new File(ClientInfo.getInstance().getContext().getFilesDir(), "sigmob/" + getCrid());
    }

    public String getVideoPath() {
        return new File(getFileDir(), "video.mp4").getPath();
    }

    public String getEndCardIndexPath() {
        return new File(getFileDir(), "index.html").getPath();
    }

    /**
     * Checks the disk on every call; AdPlayer.show uses this to choose the local path over the
     * URL.
     */
    public boolean isVideoExist() {
        return new File(getVideoPath()).isFile();
    }

    public boolean isEndCardIndexExist() {
        return new File(getEndCardIndexPath()).isFile();
    }

    public RewardVideoMacroCommon getMacroCommon() {
        return macroCommon;
    }

    public void insertToDB(DbExecutor.Callback callback) {
        // The insert runs on DbExecutor's single thread, and the callback is answered on the main
        // thread.
        DbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AdCacheManager.insertAdUnit(BaseAdUnit.this);
            }
        }, callback);
    }
}
