/*
 * Exercises MainActivity's newspaper and subscriber tabs under Robolectric against a local server.
 * main restores a stored login the way the splash does, starts MainActivity from the splash's
 * intent, waits for the first feed page and clicks a tab. openEdition then clicks an edition row
 * and builds SubscriberOfferActivity from the intent that was started, recording its controller so
 * @After can pause it. Assertions read the static App fields (user, activeEdition, savedArticles,
 * listeners) and check network effects through the server's recorded requests. The main looper
 * only runs when asked, so posted work is followed by idle(), idleFor or a waitFor poll.
 */
package fr.torrolix.subscriber;

import static fr.torrolix.R.id.*;
import static fr.torrolix.beans.config.NewspaperConfiguration.DisplayDateSDF;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import fr.torrolix.AppTestCase;
import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.SplashActivity;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.journal.JournalPlayerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Newspaper covers, subscriber editions, edition reading and saved articles, from MainActivity's tabs. */
public class SubscriberTest extends AppTestCase {

    /**
     * Gives the yyyy-MM-dd segment that cover paths contain; Locale.US keeps the digits
     * independent of the default locale.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Controllers of every SubscriberOfferActivity opened by openEdition; the last test removes
     * its entry itself and destroys it early.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void freshGlide() {
        // Without the teardown, an image cached by an earlier test could load without a new
        // request, and requested() would miss it.
        Glide.tearDown(); // covers are checked through the requests they make
    }

    @After
    public void pauseOpened() {
        opened.forEach(ActivityController::pause); // stops the panels' timers
    }

    /** Restores the session as the splash does, opens MainActivity, clicks a tab. */
    private ActivityController<MainActivity> main(String email, String password, int tab) {
        // A null email skips storing, so the app starts logged out.
        if (email != null) StorageHelper.with(RuntimeEnvironment.getApplication()).storeUser(email, password);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // MainActivity is built from the intent the splash started, so it receives whatever the
        // splash passed on.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, waitForStarted(splash)).setup();
        // App.feed is static and filled asynchronously, so the tab is clicked only once at least
        // one feed item exists.
        waitFor("the first feed page", () -> App.feed != null && App.feed.getCount() > 0);
        c.get().findViewById(tab).performClick();
        // Runs the work the tab click posted, so the tab's views are filled before the controller
        // is returned.
        idle();
        return c;
    }

    private MainActivity subscriber(int tab) {
        return main("abonne@torrolix.fr", "abonne123", tab).get();
    }

    private static ViewGroup group(Activity a, int id) {
        return a.findViewById(id);
    }

    private SubscriberOfferActivity openEdition(MainActivity main, int index) {
        // Edition rows alternate with spacers, so edition n is child 2n; for example, index 1
        // clicks child 2.
        group(main, ll_subscriber_summary_editions).getChildAt(2 * index).performClick();
        // Recording the controller lets pauseOpened stop the panel's timers after the test.
        ActivityController<SubscriberOfferActivity> c = Robolectric.buildActivity(SubscriberOfferActivity.class, waitForStarted(main)).setup();
        opened.add(c);
        return c.get();
    }

    private static SubscriberArticleFragment page(SubscriberOfferActivity offer, int articleId) {
        // Matches the "article" argument of each attached SubscriberArticleFragment by id; a page
        // the fragment manager does not hold yet is not found and fails the test.
        for (Fragment f : offer.getSupportFragmentManager().getFragments())
            if (f instanceof SubscriberArticleFragment && ((Article) f.getArguments().getSerializable("article")).id == articleId)
                return (SubscriberArticleFragment) f;
        throw new AssertionError("no page for article " + articleId);
    }

    /** App.savedArticles as StorageHelper stored it (it writes in the background). */
    private static List<Article> stored(Activity a) {
        // Called for its effect of refreshing the static App.savedArticles; its own return value
        // is ignored.
        StorageHelper.with(a).getSavedArticles();
        return App.savedArticles;
    }

    private static String html(SubscriberArticleFragment page) {
        // The page renders through loadDataWithBaseURL, so the last call's data is the HTML the
        // user sees.
        return shadowOf((WebView) page.getView().findViewById(wv_subscriber_article)).getLastLoadDataWithBaseURL().data;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int circle(Activity offer, int index) {
        // Child 0 of the panel is the duck, so circle i is child i + 1; the result is the drawable
        // resource its background was created from.
        return shadowOf(group(offer, fl_subscriber_pannel_articles).getChildAt(index + 1).getBackground()).getCreatedFromResId();
    }

    private boolean requested(String endpoint) {
        // True once the server has recorded at least one request to the endpoint.
        return !server.requests(endpoint).isEmpty();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSubscriberOpensTheNewspaperOfTheLastDateFromItsCover() {
        MainActivity main = subscriber(tv_main_tab_journal);
        // The seventh date of the first subscription, which the journal tab shows first.
        Date date = App.user.subscriptions.get(0).getDates().get(6);
        assertEquals("Le Torrolix Lille", text(main, tv_journal_city));
        assertEquals("Édition du " + DisplayDateSDF.format(date), text(main, tv_journal_date));
        // The cover is checked by its request path, made of the city slug and then the day.
        waitFor("the cover", () -> requested("covers/torrolix-lille/" + DAY.format(date) + ".jpg"));

        main.findViewById(iv_journal_cover).performClick();
        JournalPlayerActivity player = launch(JournalPlayerActivity.class, waitForStarted(main));
        assertEquals("Le Torrolix Lille", text(player, tv_journal_player_edition));
        assertEquals(DisplayDateSDF.format(date), text(player, tv_journal_player_date));
    }

    @Test
    public void thePickerAndTheDateTabsChangeEditionDateAndCover() {
        MainActivity main = subscriber(tv_main_tab_journal);
        main.findViewById(ll_journal_city).performClick();
        // The city picker is the latest dialog, with two cities and the current one checked.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(choices.getCount() == 2 && choices.isItemChecked(0));
        // Choosing item 1 switches to the second subscription, whose dates the date tabs then
        // show.
        shadowOf(choices).performItemClick(1);
        idle();
        assertEquals("Le Torrolix Dimanche", text(main, tv_journal_city));

        ViewGroup tabs = (ViewGroup) group(main, jdtv_journal_tabs).getChildAt(0);
        // Three date tabs, with the last one selected at first.
        assertTrue(tabs.getChildCount() == 3 && tabs.getChildAt(2).isSelected());
        tabs.getChildAt(0).performClick();
        // Tab 0 corresponds to date 0 of subscription 1, the city just picked.
        Date first = App.user.subscriptions.get(1).getDates().get(0);
        assertTrue(tabs.getChildAt(0).isSelected() && !tabs.getChildAt(2).isSelected());
        assertEquals("Édition du " + DisplayDateSDF.format(first), text(main, tv_journal_date));
        waitFor("the cover", () -> requested("covers/torrolix-dimanche/" + DAY.format(first) + ".jpg"));
        main.findViewById(iv_journal_cover).performClick();
        // The player receives the chosen date as its "date" extra.
        assertEquals(first, waitForStarted(main).getSerializableExtra("date"));

        server.stop(); // a cover that fails to load ends its loading too
        tabs.getChildAt(1).performClick();
        ViewGroup cover = main.findViewById(liv_journal_cover);
        View spinner = cover.getChildAt(cover.getChildCount() - 1); // brought to front while loading
        assertTrue(spinner instanceof ProgressBar && spinner.getVisibility() == View.VISIBLE);
        waitFor("the failed cover", () -> {
            // Moving the looper clock forward 100 ms on each poll lets the failed load's callbacks
            // and any delayed hide run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return spinner.getVisibility() == View.GONE;
        });
    }

    @Test
    public void withoutSubscriptionTheCoverIsGenericAndOpensTheOffer() {
        // Runs once logged out (null credentials) and once with an account that has no
        // subscription.
        for (String[] user : new String[][]{{null, null}, {"lecteur@torrolix.fr", "lecteur123"}}) {
            MainActivity main = main(user[0], user[1], tv_main_tab_journal).get();
            // The city picker is invisible when logged out and visible once a user is logged in.
            assertEquals(user[0] == null ? View.INVISIBLE : View.VISIBLE, main.findViewById(ll_journal_city).getVisibility());
            waitFor("the generic cover", () -> requested("covers/default.jpg"));
            main.findViewById(iv_journal_cover).performClick();
            assertEquals(OfferIAPActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
            // A user without a subscription gets no edition rows.
            assertEquals(0, group(main, ll_subscriber_summary_editions).getChildCount());
        }
    }

    @Test
    public void theSubscriberTabListsTheEditionsAndOpensOnlyAReadyOne() {
        MainActivity main = subscriber(tv_main_tab_abonnes);
        ViewGroup editions = group(main, ll_subscriber_summary_editions);
        assertEquals(5, editions.getChildCount()); // three editions, two spacers
        assertEquals("Édition de lundi", ((TextView) ((ViewGroup) editions.getChildAt(0)).getChildAt(0)).getText());
        assertTrue(editions.getChildAt(2).isSelected()); // lille-2, the last ready one
        editions.getChildAt(4).performClick(); // dimanche-1, not ready
        idle();
        // Tapping an edition that is not ready only shows a dialog, and the active edition stays
        // the last ready one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Édition de mercredi", App.activeEdition.label);
        // With nothing saved, the saved row shows the "none" text in white, and clicking it starts
        // nothing.
        assertEquals(main.getString(R.string.subscriber_summary_saved_article_none), text(main, tv_subscriber_summary_saved));
        assertEquals(main.getColor(R.color.finestWhite), ((TextView) main.findViewById(tv_subscriber_summary_saved)).getCurrentTextColor());
        main.findViewById(ll_subscriber_summary_saved).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Opening edition 0 makes it active and moves the selection from child 2 to child 0.
        openEdition(main, 0);
        assertEquals("Édition de lundi", App.activeEdition.label);
        assertTrue(editions.getChildAt(0).isSelected() && !editions.getChildAt(2).isSelected());
    }

    @Test
    public void readingAnEditionShowsThePanelThenAnArticleMarkedReadOnScroll() {
        SubscriberOfferActivity offer = openEdition(subscriber(tv_main_tab_abonnes), 1);
        assertEquals(4, group(offer, fl_subscriber_pannel_articles).getChildCount()); // the duck and 3 circles
        // Circles start unread, and the status reports zero articles read for this edition.
        assertEquals(R.drawable.subscriber_grid_bg_unread, circle(offer, 0));
        assertEquals(offer.getString(R.string.subscriber_panel_status_zero_read, "Édition de mercredi"), text(offer, tv_subscriber_panel_status));
        // The countdown shows hours, minutes and seconds as two digits each.
        assertTrue(text(offer, tv_subscriber_panel_counter).matches("\\d\\d : \\d\\d : \\d\\d"));

        // Child 1 is circle 0; its click moves the pager to item 1, the page for the edition's
        // first article, whose id is 2.
        group(offer, fl_subscriber_pannel_articles).getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) offer.findViewById(vp_subscriber_offer)).getCurrentItem());
        SubscriberArticleFragment page = page(offer, 2);
        // The page shows the preview first; "18 %" appears only in the full text fetched from the
        // server.
        waitFor("the full article", () -> html(page).contains("18 %"));
        // A 50 px vertical scroll is enough to mark the article read.
        page.onScrollChange(page.getView().findViewById(sv_subscriber_article), 0, 50, 0, 0);
        idle();
        assertTrue(App.activeEdition.articles.get(0).isRead(offer));
        assertEquals(R.drawable.subscriber_grid_bg_read, circle(offer, 0)); // the panel was rebuilt
    }

    @Test
    public void thePanelTellsHowManyAreReadAndLeadsToTheNextEditionOnceItsDateHasPassed() {
        MainActivity main = subscriber(tv_main_tab_abonnes);
        // Marking the edition's articles read before opening it makes the panel open in its
        // all-read state.
        for (Article a : App.user.subscriberEditions.get(0).articles) a.setRead(main); // 1 and 2
        SubscriberOfferActivity offer = openEdition(main, 0);
        assertEquals(View.VISIBLE, offer.findViewById(tv_subscriber_panel_yeah).getVisibility());
        assertEquals(offer.getString(R.string.subscriber_panel_status_all_read, "Édition de lundi"), text(offer, tv_subscriber_panel_status));
        // The countdown is hidden once everything is read.
        assertEquals(View.GONE, offer.findViewById(ll_subscriber_panel_counter).getVisibility());

        // The next link switches the same activity to the following edition.
        offer.findViewById(tv_subscriber_panel_next).performClick();
        idle();
        assertEquals("Édition de mercredi", App.activeEdition.label);
        assertEquals(offer.getString(R.string.subscriber_panel_status_one_read, "Édition de mercredi"), text(offer, tv_subscriber_panel_status));
        // The link is hidden for this edition, unlike the previous one.
        assertEquals(View.GONE, offer.findViewById(tv_subscriber_panel_next).getVisibility());

        // One article of this edition is already read, so this makes two.
        App.activeEdition.articles.get(2).setRead(offer);
        ViewPager pager = offer.findViewById(vp_subscriber_offer);
        // Leaving item 0 and coming back rebuilds the panel, which refreshes the status to the new
        // count.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        assertEquals(offer.getString(R.string.subscriber_panel_status_some_read, 2, "Édition de mercredi"), text(offer, tv_subscriber_panel_status));
    }

    @Test
    public void anArticlePageFallsBackToThePreviewThenSavesAndRates() throws Exception {
        MainActivity main = subscriber(tv_main_tab_abonnes);
        // Stopping the server before the page loads makes the full-article fetch fail.
        server.stop();
        SubscriberArticleFragment page = page(openEdition(main, 1), 2);
        // A real sleep gives the failed connection time to return on its background thread before
        // the looper runs the callback.
        Thread.sleep(300);
        idle();
        // After the failure, the page shows the retry prompt with only the preview.
        assertTrue(html(page).contains("Réessayer") && !html(page).contains("18 %"));
        // A new server on the same data replaces the stopped one, so the page's next request
        // succeeds and later server.requests calls read the new instance.
        server = StubServer.start(8780, new File("stubs/server-data"));
        WebView wv = page.getView().findViewById(wv_subscriber_article);
        // The reload URL is consumed (true) and starts a new fetch of the full article.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://#reload_data"));
        waitFor("the full article", () -> html(page).contains("18 %") && !html(page).contains("Réessayer"));
        // A link opens outside the page, which the WebView then leaves; a second one is ignored.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.example.com/x"));
        assertEquals("https://www.example.com/x", shadowOf(page.getActivity()).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.example.com/y"));
        assertNull(shadowOf(page.getActivity()).getNextStartedActivity());

        View readLater = page.getView().findViewById(ll_subscriber_article_read_later);
        readLater.performClick();
        idle();
        Dialog saved = ShadowDialog.getLatestDialog();
        assertTrue(saved.isShowing());
        // 2.1 s of looper time is enough for the save confirmation to close by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(saved.isShowing());
        // Storage writes in the background, so this polls until the edition's first article is
        // stored.
        waitFor("the stored article", () -> stored(main).contains(App.activeEdition.articles.get(0)));
        // A second click on the same control removes the saved article.
        readLater.performClick();
        waitFor("the article removed", () -> stored(main).isEmpty());

        page.getView().findViewById(iv_subscriber_article_rate_up).performClick();
        waitFor("the like", () -> requested("articles/2/rate"));
        page.getView().findViewById(iv_subscriber_article_rate_down).performClick();
        // Both ratings are recorded in click order, like first and then dislike, each in its
        // "action" field.
        waitFor("the dislike", () -> server.requests("articles/2/rate").size() == 2);
        assertEquals("dislike", server.requests("articles/2/rate").get(1).get("action"));
        assertEquals("like", server.requests("articles/2/rate").get(0).get("action"));
    }

    @Test
    public void anArticleSavedForLaterOpensFromTheSubscriberTab() {
        ActivityController<MainActivity> c = main("abonne@torrolix.fr", "abonne123", tv_main_tab_abonnes);
        MainActivity main = c.get();
        page(openEdition(main, 1), 2).getView().findViewById(ll_subscriber_article_read_later).performClick();
        opened.remove(0).pause().stop().destroy(); // left while the confirmation shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Once the reading screen is destroyed and the confirmation time has passed, no listener
        // is left registered in App.listeners.
        assertTrue(App.listeners.isEmpty());
        // Pausing and resuming makes the tab read the saved articles again.
        c.pause().resume(); // back from the reading screen
        // With one article saved, the row shows the count in the accent colour.
        assertEquals("1 article enregistré", text(main, tv_subscriber_summary_saved));
        assertEquals(main.getColor(R.color.accent_2), ((TextView) main.findViewById(tv_subscriber_summary_saved)).getCurrentTextColor());

        main.findViewById(ll_subscriber_summary_saved).performClick();
        SubscriberSavedActivity list = launch(SubscriberSavedActivity.class, waitForStarted(main));
        ListView lv = list.findViewById(lv_subscriber_saved);
        // The saved list shows each article by title.
        assertEquals("Enquête : les loyers flambent dans la métropole", lv.getItemAtPosition(0));
        shadowOf(lv).performItemClick(0);
        Intent article = waitForStarted(list);
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        // Tapping the entry opens ArticleDetailActivity for article 2.
        assertEquals(2, ((Article) article.getSerializableExtra(ArticleDetailActivity.ARTICLE_KEY)).id);
    }
}
