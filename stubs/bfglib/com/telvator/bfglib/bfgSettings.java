/*
 * Replacement for the publisher's SDK: the settings, a key-value store for the process.
 */
package com.telvator.bfglib;

import java.util.HashMap;
import java.util.Map;

public class bfgSettings {
    private static final Map<String, Object> VALUES = new HashMap<String, Object>();

    public static synchronized void set(String key, Object value) {
        VALUES.put(key, value);
    }

    public static synchronized boolean getBoolean(String key, Boolean defaultValue) {
        Object value = VALUES.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** A number set as an int reads back as a long. */
    public static synchronized long getLong(String key, Long defaultValue) {
        Object value = VALUES.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }
}
