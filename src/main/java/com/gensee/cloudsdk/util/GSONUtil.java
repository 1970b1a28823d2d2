/*
 * Reads typed values from Gson JsonObjects so callers need no null checks. A null object or a
 * missing key gives "", 0, false or null depending on the getter, and present values are converted
 * with Gson's getAs methods. fromJson and fromArray produce the JsonObjects these getters read.
 */
package com.gensee.cloudsdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class GSONUtil {
    public static String getString(JsonObject json, String key) {
        if (json == null) {
            return "";
        }
        if (json.has(key)) {
            JsonElement element = json.get(key);
            // Only getString maps an explicit JSON null to ""; a number or boolean value comes
            // back as its text, e.g. 5 gives "5".
            if (element.isJsonNull()) {
                return "";
            }
            return element.getAsString();
        } else {
            return "";
        }
    }

    public static int getInt(JsonObject json, String key) {
        if (json == null) {
            return 0;
        }
        if (json.has(key)) {
            return json.get(key).getAsInt();
        }
        return 0;
    }

    public static long getLong(JsonObject json, String key) {
        if (json == null) {
            return 0l;
        }
        if (json.has(key)) {
            return json.get(key).getAsLong();
        }
        return 0l;

    }


    public static JsonObject getObj(JsonObject json, String key) {
        if (json == null) {
            return null;
        }
        if (json.has(key)) {
            return json.get(key).getAsJsonObject();
        }
        return null;
    }

    public static JsonArray getArray(JsonObject json, String key) {
        if (json == null) {
            return null;
        }
        if (json.has(key)) {
            return json.get(key).getAsJsonArray();
        }
        return null;
    }

    public static JsonObject fromJson(String json) {
        try {
            Gson gson = new Gson();
            // Parse errors are caught and printed, so malformed input returns null rather than
            // throwing.
            return gson.fromJson(json, JsonObject.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JsonObject fromArray(JsonArray jsonArray, int position) {
        // An index at or past the array size returns null instead of throwing.
        if (jsonArray == null || position >= jsonArray.size()) {
            return null;
        }
        return jsonArray.get(position).getAsJsonObject();
    }

    public static boolean getBoolean(JsonObject json, String key) {
        if (json == null) {
            return false;
        }
        if (json.has(key)) {
            return json.get(key).getAsBoolean();
        }
        return false;
    }
}
