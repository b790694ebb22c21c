/*
 * Replacement for the publisher's SDK: string tables. A JSON asset's keys are served as
 * "<file name without .json>/<key>".
 */
package com.telvator.bfglib;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class bfgStrings {
    private static final Map<String, String> STRINGS = new HashMap<String, String>();

    private static String prefix(String fileName) {
        return fileName.replaceFirst("\\.json$", "") + "/";
    }

    public static synchronized void loadStringFile(String fileName) {
        try (InputStream in = bfgManager.getActivity().getAssets().open(fileName)) {
            JSONObject table = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = table.keys(); keys.hasNext(); ) {
                String key = keys.next();
                STRINGS.put(prefix(fileName) + key, table.getString(key));
            }
        } catch (IOException | JSONException e) {
            Log.e("bfgStrings", "Cannot load " + fileName, e);
        }
    }

    public static synchronized void releaseStringFile(String fileName) {
        STRINGS.keySet().removeIf(key -> key.startsWith(prefix(fileName)));
    }

    /** The key itself when it is missing. */
    public static synchronized String stringFromKey(String key) {
        String value = STRINGS.get(key);
        return value != null ? value : key;
    }
}
