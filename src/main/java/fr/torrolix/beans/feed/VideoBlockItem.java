/*
 * Builds a titled list of video articles from JSON, with one Article per element of the "articles"
 * array.
 */
package fr.torrolix.beans.feed;

import fr.torrolix.beans.articles.Article;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Block of the latest videos, shown once in the feed.
 */
public class VideoBlockItem extends FeedItem {
    public String title;
    public List<Article> articles = new LinkedList<>();

    public VideoBlockItem(JSONObject json) throws JSONException {
        title = json.optString("title");
        // Unlike title, the array is required. getJSONArray throws when it is missing, and the
        // exception reaches the caller.
        JSONArray array = json.getJSONArray("articles");
        for (int i = 0; i < array.length(); i++)
            articles.add(new Article(array.getJSONObject(i)));
    }
}
