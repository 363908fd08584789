package fr.torrolix.helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

    /**
     * True when the key exists and its value is not JSON null.
     */
    public static boolean controlItem(JSONObject jsonObject, String key) {
        return jsonObject.has(key) && !jsonObject.isNull(key);
    }

    /**
     * "" for a JSON null value; a missing key throws.
     */
    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.get(key) == JSONObject.NULL ? "" : jsonObject.getString(key);
    }

    public static boolean getBoolean(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.getBoolean(key);
    }

    public static int getInt(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.getInt(key);
    }
}
