/*
 * Each constant's name is the key of its URL array under "tracking" in an ad unit's JSON.
 * Lowercased, it is the category of the matching point.
 */
package com.sigmob.sdk.base.common;

/**
 * The events whose tracking URLs an ad unit carries, under these names.
 */
public enum AdTrackEvent {
    AD_LOAD,
    AD_LOAD_SUCCESS,
    AD_LOAD_FAILURE,
    AD_SHOW,
    AD_PLAY_START,
    AD_COMPLETE,
    AD_PLAY_END,
    AD_CLICK,
    AD_SKIP,
    AD_CLOSE,
    AD_PLAY_FAILED
}
