/*
 * Stores macro keys with their values and substitutes them into a URL.
 */
package com.sigmob.sdk.base.models;

import java.util.HashMap;
import java.util.Map;

/**
 * The macros of one ad unit and their values, replaced in the unit's tracking URLs.
 */
public class RewardVideoMacroCommon {
    private final Map<String, String> macros = new HashMap<>();

    public void addMacroKey(String key, String value) {
        macros.put(key, value);
    }

    public String macroProcess(String url) {
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            // Replaces every literal occurrence of each key. A null value deletes the key from the
            // URL: with _K_ set to null, "a?x=_K_" becomes "a?x=".
            url = url.replace(macro.getKey(), macro.getValue() == null ? "" : macro.getValue());
        }
        return url;
    }
}
