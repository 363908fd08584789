package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;


import fr.torrolix.beans.App;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: SplashActivity loads the config from the server and opens MainActivity, whose live
 * tab shows the server's first feed page.
 */
public class StartTest extends AppTestCase {

    @Test
    public void splashOpensMainWithItsTabsAndTheFirstFeedPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(App.config);

        MainActivity main = launch(MainActivity.class, next);
        waitFor("the first feed page", () -> App.feed != null && App.feed.getCount() > 0);
        StringBuilder screen = new StringBuilder();
        for (int id : new int[]{R.id.tv_main_tab_live, R.id.tv_main_tab_journal, R.id.tv_main_tab_abonnes})
            screen.append("tab: ").append(((TextView) main.findViewById(id)).getText()).append('\n');
        for (int i = 0; i < App.feed.getCount(); i++)
            screen.append("feed item: ").append(App.feed.getItem(i)).append('\n');
        System.out.println(screen);
        assertTrue(App.feed.showedArticles.size() > 0);
    }
}
