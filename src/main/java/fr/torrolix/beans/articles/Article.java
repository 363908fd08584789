/*
 * Models one article, built from the API's JSON and refilled in place when update reloads it, so
 * screens holding the object see the new fields. parse does all the reading: the required id,
 * title and dates, optional fields with defaults, and the nested blocks, images and item lists.
 * Network work goes through UrlHelper and read state through StorageHelper. The remaining methods
 * supply display values and the HTML style, teaser and failure snippets that article pages place
 * around the body. Identity rests on the id alone.
 */
package fr.torrolix.beans.articles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.Item;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article, as listed in feeds and shown in detail. JSON keys are the field names.
 */
public class Article extends FeedItem implements Serializable {

    public enum ArticleType { ARTICLE, PINNED, NATIVE_AD, FULL_TEXT }

    public enum ArticleFormat { TEXT, VIDEO, DIAPORAMA }

    public enum ArticleRateAction { LIKE, DISLIKE }

    public static class Credits implements Serializable {
        public String name = "";
    }

    public static class Badge implements Serializable {
        public String text = "";
    }

    public int id;
    public String title;
    public String url;
    public String canonical;
    public String excerpt;
    public ArticleType type;
    public String typeString;
    public ArticleFormat format;
    public Credits credits;
    public Badge badge;
    public Date publishedAt;
    public Date updatedAt;
    public ImageMedia mainImage;
    public List<ArticleBlock> blocks;
    public List<Item> tags;
    public List<Item> thematics;
    public List<Item> cities;
    private List<ImageMedia> images;
    /**
     * This is the raw flag from the JSON; restricted() combines it with the user's subscription.
     */
    private boolean restricted;

    public Article(JSONObject json) throws JSONException {
        parse(json);
    }

    /**
     * Loads one page of a feed; the answer goes to the listener as is.
     */
    public static void fetch(Context context, String filter, List<String> values, int page, UrlHelper.UrlHelperListener listener) {
        UrlHelper.with(context).getFeed(filter, values, page, listener);
    }

    /**
     * Reloads this article from the API and replaces its fields with the fresh ones.
     */
    public void update(Context context, final BeansCallback callback) {
        UrlHelper.with(context).getArticle(String.valueOf(id), new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // parse overwrites this object's fields, so if it throws midway, the fields
                    // set before the failure keep their new values.
                    parse(json.getJSONObject("article"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed answer is reported as a failure, and onSuccess is skipped.
                    callback.onFailure();
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, String body, IOException e) {
                callback.onFailure();
            }
        });
    }

    /**
     * Sends the reader's opinion; callback, when given, gets the result.
     */
    public void rate(Activity activity, FragmentManager fragmentManager, ArticleRateAction action, final BeansCallback callback) {
        // The action maps to the string the API takes: LIKE gives "like", and anything else gives
        // "dislike".
        UrlHelper.with(activity).rate(id, action == ArticleRateAction.LIKE ? "like" : "dislike", new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // callback may be null for fire-and-forget calls.
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, String body, IOException e) {
                if (callback != null)
                    callback.onFailure();
            }
        });
    }

    private void parse(JSONObject json) throws JSONException {
        // A new formatter is made for each parse, since SimpleDateFormat holds state and is not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        id = json.getInt("id");
        title = json.getString("title");
        url = json.optString("url");
        canonical = json.optString("canonical");
        excerpt = json.optString("excerpt");
        typeString = json.optString("type", "article");
        // The type string is upper-cased to the enum name, so "pinned" gives PINNED. A missing
        // type means ARTICLE, and typeString keeps the raw value.
        type = ArticleType.valueOf(typeString.toUpperCase(Locale.ROOT));
        // format uses the same mapping, with TEXT when the key is absent.
        format = ArticleFormat.valueOf(json.optString("format", "text").toUpperCase(Locale.ROOT));
        restricted = json.optBoolean("restricted");
        try {
            publishedAt = sdf.parse(json.getString("publishedAt"));
            updatedAt = sdf.parse(json.getString("updatedAt"));
        } catch (ParseException e) {
            // A bad date is reported as a JSONException, so callers catch a single exception type
            // for any malformed article.
            throw new JSONException(e.getMessage());
        }
        credits = new Credits();
        // credits and badge are always non-null objects holding empty strings when the JSON lacks
        // them, so views can read them without checks.
        if (json.optJSONObject("credits") != null)
            credits.name = json.getJSONObject("credits").optString("name");
        badge = new Badge();
        if (json.optJSONObject("badge") != null)
            badge.text = json.getJSONObject("badge").optString("text");
        // Unlike credits, mainImage stays null when the key is absent.
        mainImage = json.optJSONObject("mainImage") != null ? new ImageMedia(json.getJSONObject("mainImage")) : null;

        blocks = new LinkedList<>();
        images = new LinkedList<>();
        JSONArray array = json.optJSONArray("blocks");
        // A missing blocks array leaves the list empty; the null check sits in the loop condition.
        for (int i = 0; array != null && i < array.length(); i++)
            blocks.add(new ArticleBlock(array.getJSONObject(i)));
        array = json.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++)
            images.add(new ImageMedia(array.getJSONObject(i)));
        // The three item lists are built by the same helper and are empty, never null, when their
        // key is absent.
        tags = items(json, "tags");
        thematics = items(json, "thematics");
        cities = items(json, "cities");
    }

    private static List<Item> items(JSONObject json, String key) throws JSONException {
        List<Item> list = new LinkedList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++)
            list.add(new Item(array.getJSONObject(i)));
        return list;
    }

    /**
     * URL of the main image, null when the article has none.
     */
    public String getMainImage(Context context) {
        // An image with an empty url counts as no image, so callers get null rather than an empty
        // string.
        return mainImage != null && !mainImage.url.isEmpty() ? mainImage.url : null;
    }

    public void setMainImage(Context context, ImageView imageView) {
        // The placeholder drawable is shown while the image loads.
        Glide.with(context).load(getMainImage(context)).placeholder(R.drawable.ph).into(imageView);
    }

    public void setMainImage(Context context, CustomTarget<Bitmap> target) {
        Glide.with(context).asBitmap().load(getMainImage(context)).into(target);
    }

    /**
     * True while the article is for subscribers only and the user is not one.
     */
    public boolean restricted() {
        // A restricted article gives true when no user is logged in or when the user's
        // isSubscribed is false; an unrestricted article gives false for any reader.
        return restricted && (App.user == null || !App.user.isSubscribed());
    }

    public boolean isRead(Context context) {
        return StorageHelper.with(context).isArticleRead(this);
    }

    public void setRead(Context context) {
        StorageHelper.with(context).setArticleRead(this);
    }

    /**
     * First block holding a Dailymotion or YouTube video, or null.
     */
    public ArticleBlock getVideoBlock() {
        // Blocks are scanned in order, so the first matching video in the body wins.
        for (ArticleBlock block : blocks)
            if (block.provider.equals("dailymotion") || block.provider.equals("youtube"))
                return block;
        return null;
    }

    public List<ImageMedia> galleryImages() {
        // Gallery images come from the separate images array, not from the body blocks.
        return images;
    }

    /**
     * Feed card line: first city, then the publication date.
     */
    public String placeDate() {
        String date = Helper.SDF_VH.format(publishedAt);
        // With cities [Lyon, Rennes] the line is "Lyon - " followed by the formatted date; with no
        // city, it is the date alone.
        return cities.isEmpty() ? date : cities.get(0).name + " - " + date;
    }

    /**
     * Page style. Font sizes follow App.fontPadding. Article pages (subscribers false) keep a
     * transparent header the height of the top image, which the page scrolls over; subscriber
     * pages start with the text.
     */
    public String style(Activity activity, boolean subscribers) {
        // With fontPadding 2, body text is 18px, the title 24px, and dates and captions 15px.
        int font = 16 + App.fontPadding;
        float density = activity.getResources().getDisplayMetrics().density;
        // The dimension is converted from device pixels to CSS pixels: 600px at density 3 gives a
        // 200px header spacer.
        int header = subscribers ? 0 : (int) (activity.getResources().getDimensionPixelSize(R.dimen.article_iv_height) / density);
        // The mask drops the alpha byte, so 0xFFE91E63 becomes #E91E63.
        String accent = String.format("#%06X", 0xFFFFFF & activity.getResources().getColor(R.color.colorAccent));
        return "<meta name='viewport' content='width=device-width, initial-scale=1'><style>"
                + "body{margin:0;font-family:sans-serif;font-size:" + font + "px;color:#222;background:transparent;}"
                + ".header{height:" + header + "px;}"
                + ".body{background:#fff;padding:10px 15px;}"
                + ".title{font-size:" + (font + 6) + "px;font-weight:bold;}"
                + ".subtitle,.date,figcaption{font-size:" + (font - 3) + "px;color:#777;}"
                + ".desc{font-weight:bold;}"
                + "img,iframe{max-width:100%;}figure{margin:10px 0;}"
                + "a{color:" + accent + ";}"
                + ".footer_tag{margin-right:8px;color:" + accent + ";}"
                + ".button{display:block;margin:15px 0;padding:12px;text-align:center;color:#fff;background:" + accent + ";text-decoration:none;}"
                + "</style>";
    }

    /**
     * Shown when the article could not be loaded: a link that reloads it.
     */
    public String addFailBtn() {
        return "<div class='fail'><p>Le contenu de l'article n'a pas pu être chargé.</p>"
                + "<a class='button' href='#reload_data'>Réessayer</a></div>";
    }

    /**
     * Shown instead of the body of a restricted article: subscribe and log-in links, and the
     * ViewPay video when one is available.
     */
    public String addTeaser(boolean viewPayAvailable) {
        // The optional ViewPay link runs app.action('viewPay') in the page's JavaScript instead of
        // following a URL.
        return "<div class='teaser'><p>Cet article est réservé aux abonnés.</p>"
                + "<a class='button' href='http://#go_subscribe'>Je m'abonne</a>"
                + "<a href='http://#go_connect'>Déjà abonné ? Je me connecte</a>"
                + (viewPayAvailable ? "<a class='button' href=\"javascript:app.action('viewPay')\">Regarder une vidéo pour lire l'article</a>" : "")
                + "</div>";
    }

    @Override
    public boolean equals(Object o) {
        // Because equality rests on id alone, list lookups such as contains, indexOf and remove
        // match an article by id, even across reloaded copies; hashCode returns the id to stay
        // consistent.
        return o instanceof Article && ((Article) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
