/*
 * Drives push notifications end to end under Robolectric. push builds a OneSignal-style payload,
 * forces OneSignal's static foreground flag, and calls the extender's non-public onHandleWork by
 * reflection on a freshly created NotificationsService. In focus, the app shows a dialog fragment
 * tagged "NMDialog" in the open activity. Out of focus, it posts system notifications whose
 * content intents start ArticleDetailActivity with an "article" extra. The static counter gives
 * each push a new id, so repeated pushes in one run are not dropped as already seen.
 */
package fr.torrolix.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OneSignal;

import fr.torrolix.AppTestCase;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.user.AccountTest;
import fr.torrolix.user.UserLoginActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes reach the extender as OneSignal's job host hands them: onHandleWork with a json_payload. */
public class NotificationsTest extends AppTestCase {

    /**
     * Shared by every test in the JVM and never reset, so ids keep growing: the first push sends
     * "p1", the second "p2", and so on.
     */
    static int count; // OneSignal drops ids it has seen

    /** OneSignal tracks focus via the first test's Application only, so the test sets it. */
    NotificationsService push(String data, boolean focus) throws Exception {
        // "foreground" is a private static field, which is why setBoolean is given a null target.
        Field foreground = OneSignal.class.getDeclaredField("foreground");
        foreground.setAccessible(true);
        foreground.setBoolean(null, focus);
        NotificationsService service = Robolectric.buildService(NotificationsService.class).create().get();
        // The id goes under "i" and the test's data under "a", and the whole object is then turned
        // into a string, because json_payload carries custom as text. For example, the third push
        // with {"nid":"1"} sends i = "p3" and a = {"nid":"1"}.
        String custom = new JSONObject().put("i", "p" + ++count).put("a", new JSONObject(data)).toString();
        Intent work = new Intent().putExtra("json_payload",
                new JSONObject().put("alert", "Budget").put("custom", custom).toString());
        // The method is looked up on NotificationExtenderService, which declares it, and made
        // accessible because it is not public.
        Method handle = NotificationExtenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);
        return service;
    }

    static DialogFragment dialog(UserLoginActivity open) {
        // Returns null until the service has added its dialog, which is why the first test polls
        // it.
        return (DialogFragment) open.getSupportFragmentManager().findFragmentByTag("NMDialog");
    }

    NotificationManager notifications() {
        // A new service is set up only to reach the NotificationManager; its shadow lists
        // everything the pushes posted.
        return Robolectric.setupService(NotificationsService.class).getSystemService(NotificationManager.class);
    }

    @Test
    public void inFocusAPushShowsADialogThatOpensTheArticle() throws Exception {
        UserLoginActivity open = launch(UserLoginActivity.class, new Intent());
        push("{\"nid\":\"1\"}", true);
        waitFor("the dialog", () -> dialog(open) != null);
        ((AlertDialog) dialog(open).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = waitForStarted(open);
        assertEquals(ArticleDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ((Article) next.getSerializableExtra("article")).id);
    }

    @Test
    public void outOfFocusAPushPostsANotificationWhoseTapOpensItsArticle() throws Exception {
        push("{\"nid\":\"1\"}", false);
        push("{\"nid\":\"2\"}", false);
        // Two pushes with different nids must give two separate notifications, not one replacing
        // the other.
        waitFor("the notifications", () -> shadowOf(notifications()).getAllNotifications().size() == 2);
        Set<Integer> opened = new HashSet<>();
        for (Notification posted : shadowOf(notifications()).getAllNotifications()) {
            posted.contentIntent.send(); // the tap: the system fires the posted content intent
            Intent[] next = new Intent[1];
            // The one-element array lets the lambda keep the intent it polled, because
            // getNextStartedActivity consumes it.
            waitFor("the article", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            Article article = (Article) next[0].getSerializableExtra("article");
            assertNotNull("the tap opened " + next[0], article);
            // Opening the intent shows that the extra is a usable article: its page contains the
            // title in upper case.
            assertTrue(AccountTest.html(AccountTest.openArticle(next[0], null)).contains(article.title.toUpperCase()));
            opened.add(article.id);
        }
        // Each tap opened a different article, so both pushes are covered.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), opened);
    }

    @Test
    public void aPushWithoutNidOrWithAnUnknownOneShowsNothing() throws Exception {
        push("{\"id\":\"1\"}", false);
        push("{\"nid\":\"999\"}", false);
        // Waits for exactly one recorded request and at least half a second, so a notification
        // posted late is still caught by the check below.
        long end = System.currentTimeMillis() + 500;
        waitFor("the answer", () -> server.requests().size() == 1 && System.currentTimeMillis() > end);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
