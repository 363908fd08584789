/*
 * Holds process-wide state in static fields that activities read and write directly: config, feed,
 * user, saved articles, font size and ad helpers. onCreate restores stored values through
 * StorageHelper, creates the ad correlator and registers the push notification handler. The static
 * getters fall back to stored data while a field is still null. User changes are broadcast on
 * onUserStateChanged, and font changes go to the listeners list.
 */
package fr.torrolix.beans;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.Correlator;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.articleDetail.ArticleDetailListener;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.beans.user.User;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;

import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide state, restored from StorageHelper when the process starts.
 */
public class App extends Application {

    public static Config config;
    public static Feed feed;
    public static User user;
    public static SubscriberEdition activeEdition;
    public static List<Article> savedArticles;
    public static List cities;
    /**
     * Added to the 16px base font size of article pages; see Article.style.
     */
    public static int fontPadding;
    public static String adId;
    public static boolean firstLaunch = true;
    public static Correlator correlator;
    public static String ytApiKey;
    /**
     * true on login, false on logout.
     */
    public static PublishSubject<Boolean> onUserStateChanged = PublishSubject.create();
    public static List<ArticleDetailListener> listeners = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        StorageHelper storage = StorageHelper.with(this);
        fontPadding = storage.getFontPadding();
        storage.getSavedArticles();
        storage.getCities();
        storage.getConfig();
        correlator = new Correlator();
        ytApiKey = getString(R.string.yt_api_key);
        OneSignal.startInit(this).setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenResult result) {
                // optString gives an empty string when the notification carries no "nid", and that
                // value is passed on as the article id.
                openArticle(result.notification.payload.additionalData.optString("nid"));
            }
        }).init();
    }

    /**
     * Opens the article of a tapped notification (NotificationsService posts one for a "nid").
     */
    private void openArticle(String nid) {
        UrlHelper.with(this).getArticle(nid, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    Intent intent = new Intent(App.this, ArticleDetailActivity.class);
                    intent.putExtra(ArticleDetailActivity.ARTICLE_KEY, new Article(json.getJSONObject("article")));
                    intent.putStringArrayListExtra(ArticleDetailActivity.VALUES_KEY, new ArrayList<String>());
                    // The Intent is started from the Application rather than an Activity, so
                    // FLAG_ACTIVITY_NEW_TASK is required. An empty filter values list is passed
                    // because the article doesn't come from a feed.
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String body, IOException e) {
            }
        });
    }

    public static Config getConfig(Context context) {
        if (config == null)
            StorageHelper.with(context).getConfig();
        // The result can still be null when no config was ever stored; SplashActivity checks for
        // that case.
        return config;
    }

    /**
     * App.feed, else the stored feed, else an empty home feed (not kept in App.feed).
     */
    public static Feed getFeed(Context context) {
        if (feed == null)
            StorageHelper.with(context).getFeed();
        // While App.feed stays null, the fallback is built anew on each call, so any changes made
        // to it are not kept.
        return feed != null ? feed : new Feed("home", new LinkedList<>());
    }

    public static void setFontPadding(int padding) {
        fontPadding = padding;
        // Each registered article screen is told only after the new padding is set, so it reads
        // the new value.
        for (ArticleDetailListener listener : listeners)
            listener.onFontChanged();
    }

    public static void saveArticle(Context context, Article article) {
        savedArticles.add(article);
        StorageHelper.with(context).storeSavedArticles();
    }

    public static void removeSavedArticle(Context context, Article article) {
        savedArticles.remove(article);
        StorageHelper.with(context).storeSavedArticles();
    }

    /**
     * storeLastInterShowed stores the end of the pause between two interstitials (epoch seconds).
     */
    public boolean cantShowInter() {
        // Compares seconds with seconds: with now at 1000 and a stored end of 1600, this returns
        // true for 600 more seconds.
        return System.currentTimeMillis() / 1000 < StorageHelper.with(this).getLastInterShowed();
    }

    public static void setUser(Context context, User newUser) {
        user = newUser;
        // Subscribers get true when a user is set and false when null is passed for a logout.
        onUserStateChanged.onNext(newUser != null);
    }
}
