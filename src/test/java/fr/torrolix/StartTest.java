/*
 * Drives the app's launch path under Robolectric against the test server inherited from
 * AppTestCase. SplashActivity is set up, waitForStarted yields the intent it fires, and launch
 * runs MainActivity on it. Meanwhile waitFor polls the shared static App state (config, feed,
 * user) until the background loads land. The tests rely on that static state, and on files in the
 * app's files directory, persisting between activity starts. restartProcessState clears the static
 * parts, so a second start has to rebuild them from storage.
 */
package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.DFPItem;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.beans.feed.VideoBlockItem;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.uiElements.typekit.Typekit;
import fr.torrolix.uiElements.recyclerView.LoadingRecyclerView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: SplashActivity loads the config from the server and opens MainActivity, whose live
 * tab shows the server's first feed page.
 */
public class StartTest extends AppTestCase {

    @Test
    public void splashOpensMainWithItsTabsAndTheFirstFeedPage() {
        // setup() runs create, start and resume, so the splash begins its config request before
        // this line returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // waitForStarted returns the intent the splash started, so App.config must already be
        // filled once it comes back.
        Intent next = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(App.config);

        MainActivity main = launch(MainActivity.class, next);
        // The feed fills asynchronously after the live tab is created, so the test polls instead
        // of asserting at once.
        waitFor("the first feed page", () -> App.feed != null && App.feed.getCount() > 0);
        StringBuilder screen = new StringBuilder();
        // The tab labels and every feed row are collected into one printout for the test log; only
        // the check on showedArticles below actually asserts.
        for (int id : new int[]{R.id.tv_main_tab_live, R.id.tv_main_tab_journal, R.id.tv_main_tab_abonnes})
            screen.append("tab: ").append(((TextView) main.findViewById(id)).getText()).append('\n');
        // Each item is taken to be an Article, a DFPItem or else a VideoBlockItem; any other
        // FeedItem type would throw ClassCastException at the last cast.
        for (FeedItem item : App.feed.items)
            screen.append(item instanceof Article ? "article: " + ((Article) item).title : item instanceof DFPItem
                    ? "banner: " + ((DFPItem) item).adUnitId : "video block: " + ((VideoBlockItem) item).title).append('\n');
        System.out.println(screen);
        assertTrue(App.feed.showedArticles.size() > 0);
    }

    @Test
    public void withTheServerDownASecondStartOpensMainFromTheStoredConfigAndFeed() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = launch(MainActivity.class, waitForStarted(splash));
        File files = main.getFilesDir();
        // Waits for both files to be non-empty on disk, not just in memory, because the second
        // start below has only these files to read from.
        waitFor("the stored config and feed", () -> new File(files, "config").length() > 0
                && App.feed != null && App.feed.getCount() > 0 && new File(files, "feed").length() > 0);
        // Kept so the offline start can be shown to list exactly as many rows as were stored.
        int storedCount = App.feed.getCount();

        // A stored user makes the second start try to log in; with the server down, the email must
        // still be in storage afterwards (checked below).
        StorageHelper.with(main).storeUser("abonne@torrolix.fr", "abonne123");
        server.stop();
        server = null;
        // Nothing else is reset, so files and stored preferences survive just as they would across
        // a process restart.
        restartProcessState();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        main = launch(MainActivity.class, waitForStarted(splash));
        assertNotNull(App.config);
        waitFor("the stored feed", () -> App.feed != null && App.feed.getCount() > 0);
        assertEquals(storedCount, App.feed.getCount());
        assertEquals("abonne@torrolix.fr", StorageHelper.with(main).getEmail());
        // The live tab's first child fragment has a LoadingRecyclerView as its view; its inner
        // list being visible means rows are shown instead of an error or empty text.
        LoadingRecyclerView list = (LoadingRecyclerView) main.getSupportFragmentManager().findFragmentByTag("live")
                .getChildFragmentManager().getFragments().get(0).getView();
        assertEquals(View.VISIBLE, list.rv.getVisibility());
    }

    @Test
    public void theStoredSessionIsRestoredByLoggingInAndAWrongOneIsDropped() {
        // Stored before the splash is built, so the splash finds these credentials on its first
        // run and logs in with them.
        StorageHelper.with(RuntimeEnvironment.getApplication()).storeUser("abonne@torrolix.fr", "abonne123");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForStarted(splash);
        assertTrue(App.user.isSubscribed());
        // The server records each request; the first login must carry the stored password.
        assertEquals("abonne123", server.requests("login").get(0).get("password"));

        // Cleared so the null check below can only pass if the start with the wrong password sets
        // no user.
        App.user = null;
        StorageHelper.with(splash).storeUser("abonne@torrolix.fr", "wrong");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForStarted(splash);
        assertNull(App.user);
        // A refused login removes the stored credentials, leaving an empty email.
        assertEquals("", StorageHelper.with(splash).getEmail());
    }

    @Test
    public void theTextViewsAnActivityInflatesHaveTheAppsFont() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // assertSame needs Typekit.createFromAsset to hand back the same cached instance for one
        // asset, so identity proves the inflated TextView got the app's font.
        assertSame(Typekit.createFromAsset(splash, "Montserrat-Regular.ttf"), ((TextView) splash.findViewById(R.id.tv_splash)).getTypeface());
    }

    /** What a new process starts with: nothing in the static state but what storage gives back. */
    private static void restartProcessState() throws Exception {
        // The helper's instance lives in a private static field; clearing it by reflection stops
        // the next StorageHelper.with call from reusing the old instance.
        Field singleton = StorageHelper.class.getDeclaredField("storageHelper");
        singleton.setAccessible(true);
        singleton.set(null, null);
        App.config = null;
        App.feed = null;
    }
}
