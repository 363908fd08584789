/*
 * Static entry points that turn screen views and user actions into key=value lines in the Android
 * log under one tag. The Activity argument is never read. The three reportAction overloads each
 * add one more detail: first the label, then the article id.
 */
package fr.torrolix.helpers;

import android.app.Activity;
import android.util.Log;

import fr.torrolix.beans.articles.Article;

/**
 * Screen views and user actions, one log line per report.
 */
public class AnalyticsReporter {

    private static final String TAG = "Analytics";

    public static void reportScreen(Activity activity, String screen, Article article) {
        // With an article, its id and title follow the screen name, e.g. screen=detail article=42
        // title=Foo.
        if (article == null)
            Log.i(TAG, String.format("screen=%s", screen));
        else
            Log.i(TAG, String.format("screen=%s article=%d title=%s", screen, article.id, article.title));
    }

    public static void reportAction(Activity activity, String action, String category) {
        Log.i(TAG, String.format("action=%s category=%s", action, category));
    }

    public static void reportAction(Activity activity, String action, String category, String label) {
        Log.i(TAG, String.format("action=%s category=%s label=%s", action, category, label));
    }

    public static void reportAction(Activity activity, String action, String category, String label, int articleId) {
        Log.i(TAG, String.format("action=%s category=%s label=%s article=%d", action, category, label, articleId));
    }
}
