/*
 * The int from getValue is what the tests find as request_scene_type in a request's options.
 */
package com.sigmob.sdk.rewardVideoAd;

/**
 * Why an ad is requested: by the app, or as the next ad after one was shown.
 */
public enum RequestScene {
    NormalRequest(0),
    AutoNextPreload(1);

    private final int value;

    RequestScene(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
