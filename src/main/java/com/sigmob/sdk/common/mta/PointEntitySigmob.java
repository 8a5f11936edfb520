/*
 * Collects a point's fields in a map keyed by their wire names and turns them into JSON when sent;
 * each setter overwrites its key.
 */
package com.sigmob.sdk.common.mta;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One point (an event of the library) as it is sent to the log endpoint.
 */
public class PointEntitySigmob {
    /**
     * Protected so that subclasses add their own keys to the same JSON.
     */
    protected final Map<String, Object> fields = new HashMap<>();

    public void setCategory(String category) {
        fields.put("category", category);
    }

    public void setSub_category(String subCategory) {
        fields.put("sub_category", subCategory);
    }

    public void setPlacement_id(String placementId) {
        fields.put("placement_id", placementId);
    }

    public void setAdtype(String adtype) {
        fields.put("adtype", adtype);
    }

    public void setLoad_id(String loadId) {
        fields.put("load_id", loadId);
    }

    public void setRequest_id(String requestId) {
        fields.put("request_id", requestId);
    }

    public void setCrid(String crid) {
        fields.put("crid", crid);
    }

    public void setOptions(Map<String, String> options) {
        fields.put("options", options);
    }

    public JSONObject toJson() {
        // Built fresh from the map on each call, so fields set later appear in the next JSON.
        return new JSONObject(fields);
    }
}
