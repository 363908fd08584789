package fr.torrolix.beans.articles;

import android.text.Html;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An image with its caption and author (main image, gallery image, image block).
 */
public class ImageMedia implements Serializable {
    public String url;
    private String caption;
    public String author;

    public ImageMedia(JSONObject json) {
        url = json.optString("url");
        caption = json.optString("caption");
        author = json.optString("author");
    }

    /**
     * The caption as plain text (HTML tags removed), or null when there is none.
     */
    public String getFormattedCaption() {
        String text = Html.fromHtml(caption).toString().trim();
        return text.isEmpty() ? null : text;
    }
}
