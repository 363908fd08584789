/*
 * Parses one article body block from JSON, filling absent keys with optString defaults, and turns
 * it into an HTML fragment whose markup depends on the type. The video ID getters and render read
 * the same videoId and provider fields.
 */
package fr.torrolix.beans.articles;

import android.app.Activity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One part of an article body: "text" (HTML content), "image" or "video".
 */
public class ArticleBlock implements Serializable {
    private String type;
    private String content;
    private ImageMedia image;
    private String videoId;
    public String provider;
    public String description;

    public ArticleBlock(JSONObject json) {
        // Any type other than "image" or "video", including a missing key, takes the text branch
        // of render.
        type = json.optString("type", "text");
        content = json.optString("content");
        JSONObject imageJson = json.optJSONObject("image");
        // image stays null when the key is absent or isn't a JSON object, and render's image
        // branch reads it.
        image = imageJson != null ? new ImageMedia(imageJson) : null;
        videoId = json.optString("videoId");
        provider = json.optString("provider");
        description = json.optString("description");
    }

    public String getDailyMotionID() {
        // optString gives "" for a missing key, so provider is never null here. An empty videoId
        // also gives null.
        return provider.equals("dailymotion") && !videoId.isEmpty() ? videoId : null;
    }

    public String getYoutubeID() {
        return videoId;
    }

    /**
     * HTML of the block. Videos are embedded at the screen width (in CSS px) with a 16:9 ratio.
     */
    public String render(Activity activity) {
        switch (type) {
            case "image":
                String caption = image.getFormattedCaption();
                return "<figure><img src='" + image.url + "'>"
                        + (caption != null ? "<figcaption>" + caption + "</figcaption>" : "") + "</figure>";
            case "video":
                String src = provider.equals("youtube") ? "https://www.youtube.com/embed/" + videoId
                        : "https://www.dailymotion.com/embed/video/" + videoId;
                // Uses integer arithmetic on screenWidthDp. A 360 dp wide screen gives 360 * 9 /
                // 16 = 3240 / 16 = 202, with the fraction dropped.
                int height = activity.getResources().getConfiguration().screenWidthDp * 9 / 16;
                return "<div class='video'><iframe width='100%' height='" + height + "' src='" + src
                        + "' frameborder='0' allowfullscreen></iframe></div>";
            default:
                return "<div class='text'>" + content + "</div>";
        }
    }
}
