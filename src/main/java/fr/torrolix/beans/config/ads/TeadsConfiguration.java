/*
 * Holds the Teads settings read from a JSON object.
 */
package fr.torrolix.beans.config.ads;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TeadsConfiguration implements Serializable {
    public boolean enabled;

    public int pid;

    public String tagId;

    public TeadsConfiguration() {
        super();
    }

    public TeadsConfiguration(JSONObject jsonObject) {
        try {
            enabled = JSONHelper.getBoolean(jsonObject, "enabled");

            // The pid is read from the "android" key, not from a key named pid.
            pid = JSONHelper.getInt(jsonObject, "android");

            tagId = JSONHelper.getString(jsonObject, "tag_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
