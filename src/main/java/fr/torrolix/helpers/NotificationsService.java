/*
 * Handles incoming OneSignal pushes: when the payload data holds an article id under "nid", the
 * article is fetched and then either broadcast inside the app or posted as a system notification.
 * The fetch is asynchronous, so that choice is made in its callback after onNotificationProcessing
 * has returned. Pushes without data or without "nid" lead to nothing being shown.
 */
package fr.torrolix.helpers;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.elements.NMActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsService extends NotificationExtenderService {

    /**
     * Extra names shared by the in-app broadcast and the notification intent; receivers read the
     * article and texts under these keys.
     */
    public static final String NOTIF_ARTICLE_KEY = "article";
    public static final String NOTIF_BODY_KEY = "body";
    public static final String NOTIF_TITLE_KEY = "title";

    @Override
    protected boolean onNotificationProcessing(final OSNotificationReceivedResult receivedResult) {
        Log.d("NOTIF", "onNotificationProcessing");
        final JSONObject data = receivedResult.payload.additionalData;
        if (data != null) {
            // getString runs only after controlItem confirms "nid" is present.
            if (JSONHelper.controlItem(data, "nid")) {
                try {
                    UrlHelper.with(this).getArticle(JSONHelper.getString(data, "nid"), new UrlHelper.UrlHelperListener() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                NotificationsService.this.notify(receivedResult, new Article(json.getJSONObject("article")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // When the article fetch fails, nothing is shown for this push.
                        @Override
                        public void onFailure(int code, String message, IOException e) {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returning true stops OneSignal from displaying its own notification, so the only display
        // is the one built in showNotification.
        return true;
    }

    private void notify(OSNotificationReceivedResult receivedResult, Article article) {
        // In the foreground the push becomes an in-app broadcast; otherwise a system notification
        // is posted.
        if (receivedResult.isAppInFocus){
            showDialog(receivedResult, article);
        }else{
            showNotification(article);
        }
    }

    private void showDialog(OSNotificationReceivedResult receivedResult, Article article) {
        Intent notif = new Intent(NMActivity.INTENT_FILTER_NOTIF);
        notif.putExtra(NOTIF_ARTICLE_KEY, article);
        notif.putExtra(NOTIF_TITLE_KEY, receivedResult.payload.title);
        notif.putExtra(NOTIF_BODY_KEY, receivedResult.payload.body);
        // LocalBroadcastManager delivers only inside this app's process, to receivers registered
        // for NMActivity.INTENT_FILTER_NOTIF.
        LocalBroadcastManager.getInstance(this).sendBroadcast(notif);
    }

    private void showNotification(final Article article) {
        OverrideSettings overrideSettings = new OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                // The intent opens the article in ArticleDetailActivity. FLAG_ONE_SHOT lets the
                // PendingIntent fire once; the article's id as request code keeps one per article.
                Intent notificationIntent = new Intent(NotificationsService.this, ArticleDetailActivity.class);
                notificationIntent.putExtra(NOTIF_ARTICLE_KEY, article);
                notificationIntent.putStringArrayListExtra(ArticleDetailActivity.VALUES_KEY, new ArrayList<String>());
                builder.setContentIntent(PendingIntent.getActivity(NotificationsService.this, article.id, notificationIntent, PendingIntent.FLAG_ONE_SHOT));
                return builder;
            }
        };
        // displayNotification shows the push through OneSignal with the extender applied to its
        // builder.
        displayNotification(overrideSettings);
    }
}
