/*
 * Parses an edition with its publish date, next date and articles, then answers questions about
 * it: whether it is out yet, which edition follows it in the current user's list, and how many of
 * its articles were read. Identity rests on id alone, which is what lets getNext find this edition
 * in the shared list.
 */
package fr.torrolix.beans.subscribers;

import android.content.Context;

import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;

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
 * An edition of the subscriber articles. It can be read from publishedAt on; nextDate is when
 * the following edition comes out.
 */
public class SubscriberEdition {
    private String id;
    private Date publishedAt;
    public String label;
    public Date nextDate;
    public List<Article> articles = new LinkedList<>();

    public SubscriberEdition(JSONObject json) {
        id = json.optString("id");
        label = json.optString("label");
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            // Parse order matters. If publishedAt fails, nextDate and articles stay unset, because
            // one catch covers all three.
            publishedAt = sdf.parse(json.getString("publishedAt"));
            nextDate = sdf.parse(json.getString("nextDate"));
            JSONArray array = json.getJSONArray("articles");
            for (int i = 0; i < array.length(); i++)
                articles.add(new Article(array.getJSONObject(i)));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    public boolean isReady() {
        // Ready when publishedAt is now or earlier, so an edition published at this exact instant
        // counts as ready.
        return !publishedAt.after(new Date());
    }

    /**
     * The edition after this one in the user's list (oldest first), or null.
     */
    public SubscriberEdition getNext() {
        List<SubscriberEdition> editions = App.user.subscriberEditions;
        // indexOf uses equals, so an edition is found by id even when the list holds a different
        // instance.
        int index = editions.indexOf(this);
        return index >= 0 && index + 1 < editions.size() ? editions.get(index + 1) : null;
    }

    public int countRead(Context context) {
        int count = 0;
        for (Article article : articles)
            if (article.isRead(context))
                count++;
        return count;
    }

    public boolean allRead(Context context) {
        // An edition with no articles counts as all read, since 0 == 0.
        return countRead(context) == articles.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubscriberEdition && ((SubscriberEdition) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
