package fr.torrolix.beans;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A named reference of an article: tag, thematic or city.
 */
public class Item implements Serializable {
    public String name;
    public String slug;

    public Item(JSONObject json) {
        name = json.optString("name");
        slug = json.optString("slug");
    }
}
