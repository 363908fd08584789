/*
 * Reads Nugg.Ad settings from a JSON object, then requests Nugg.Ad predictions through a
 * NuggAdPrediction whose listener only logs errors. The thematics map links an item slug to a
 * thematic code. start creates a fresh prediction and requests a general one. reportForThematic
 * requests a prediction only for items whose slug is in the map, tagged as editorial content. The
 * prediction is transient, so a deserialized instance has none until one of these methods creates
 * it.
 */
package fr.torrolix.beans.config.ads;

import ad.nugg.android.NuggAdPrediction;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.torrolix.beans.Item;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NuggadConfiguration implements Serializable {

    public boolean enabled = false;

    public Map<String, String> thematics = new HashMap<>();

    /**
     * Not serialized, so it is null after deserialization until start or reportForThematic creates
     * it.
     */
    private transient NuggAdPrediction prediction;

    public NuggadConfiguration() {
        super();
    }

    public NuggadConfiguration(JSONObject jsonObject) {
        try {
            enabled = JSONHelper.getBoolean(jsonObject, "enabled");
            // When the key is absent, thematics stays the empty map. Gson turns the nested object
            // into a map of strings.
            if (JSONHelper.controlItem(jsonObject, "thematics")) {
                thematics = new Gson()
                        .fromJson(
                                jsonObject.getJSONObject("thematics").toString(),
                                new TypeToken<HashMap<String, String>>() {
                                }.getType()
                        );
            }
        } catch (JSONException e) {
            // A JSON error keeps whatever was read before it, and leaves the defaults for the
            // rest.
            e.printStackTrace();
        }
    }

    public void start(Context context) {
        initPrediction();
        prediction.retrievePrediction(context);
    }


    public void reportForThematic(Context context, Item item) {

        // A slug with no mapping gives null, so nothing is requested, though the prediction is
        // still created below.
        final String thematic = thematics.get(item.slug);

        if (prediction == null) {
            initPrediction();
        }

        if (thematic != null) {
            prediction.retrievePrediction(
                    context,
                    thematic,
                    "NUGG_AD_TG_STYLE_EDITORIAL_CONTENT"
            );
        }
    }

    private void initPrediction(){
        prediction = new NuggAdPrediction(new NuggAdPrediction.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);

            }

            @Override
            public void onError(Exception exception) {
                super.onError(exception);
                exception.printStackTrace();
            }
        });
    }


}
