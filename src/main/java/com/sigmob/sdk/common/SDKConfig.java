/*
 * Derives both endpoints from one stored base URL, and both getters return null until setServerUrl
 * runs. For example, base "S" gives "S/ads" and "S/log".
 */
package com.sigmob.sdk.common;

/**
 * The ad server's URL that the app sets; the ad and log endpoints are beside it.
 */
public class SDKConfig {
    private static final SDKConfig instance = new SDKConfig();
    private String serverUrl;

    public static SDKConfig sharedInstance() {
        return instance;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getAdsUrl() {
        return serverUrl == null ? null : serverUrl + "/ads";
    }

    public String getLogUrl() {
        return serverUrl == null ? null : serverUrl + "/log";
    }
}
