/*
 * The states of a placement's slot, from none through loading and ready to playing.
 */
package com.sigmob.sdk.common.models;

/**
 * The state of a placement's ad slot.
 */
public enum AdStatus {
    AdStatusNone,
    AdStatusLoading,
    AdStatusReady,
    AdStatusPlaying
}
