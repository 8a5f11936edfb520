/*
 * Holds one load's placement, user and options, and gives each instance its own load id.
 */
package com.sigmob.sdk.base.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One load of a rewarded video ad for a placement. Its options map is never null: the manager
 * writes the request scene and the last shown ad into it.
 */
public class LoadAdRequest {
    public static final int AD_TYPE_REWARDED_VIDEO = 1;

    private final String placementId;
    private final String userId;
    /**
     * A new UUID per object, so two loads of the same placement never share a load id.
     */
    private final String loadId = UUID.randomUUID().toString();
    private final Map<String, Object> options;

    public LoadAdRequest(String userId, String placementId, Map<String, Object> options) {
        this.userId = userId;
        this.placementId = placementId;
        // Copies the caller's map, so later writes to the options never reach it; a null map
        // becomes an empty one.
        this.options = options == null ? new HashMap<String, Object>() : new HashMap<>(options);
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public String getLoadId() {
        return loadId;
    }

    public int getAdType() {
        return AD_TYPE_REWARDED_VIDEO;
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}
