/*
 * Covers the live tab's feed list on a phone and, with the sw720dp qualifier, on a tablet; most
 * tests loop over both. main() starts the server on port 8780 if needed, clears App.feed, runs the
 * splash into MainActivity and waits for rows. The list is reached through the live fragment's
 * child fragment: its view is a LoadingRecyclerView, and the fragment is also the refresh
 * listener. Expected orders are written with ids(), and pages() joins the page parameters of the
 * recorded feed requests, so "23" means pages 2 then 3 were requested. settle() advances the main
 * looper and sleeps in real time, so background loads and posted UI updates both land before any
 * assertion.
 */
package fr.torrolix.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mopub.nativeads.MoPubRecyclerAdapter;

import fr.torrolix.AppTestCase;
import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.SplashActivity;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.DFPItem;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.feed.viewHolders.ArticleViewHolder;
import fr.torrolix.feed.viewHolders.LoadingViewHolder;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.recyclerView.LoadingRecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** The live tab's feed on a phone and on a tablet (sw720dp), over the stand-in server's pages. */
public class FeedTest extends AppTestCase {

    /**
     * The two device kinds each looping test runs: phone first, then tablet.
     */
    private static final boolean[] BOTH = {false, true};
    /**
     * Directory the server answers from; it is also copied to build the empty-feed case.
     */
    private static final File DATA = new File("stubs/server-data");

    /** Splash, then MainActivity with the live tab's first page listed. */
    private MainActivity main(boolean tablet) throws Exception {
        // Tests that stop the server set it to null, and this brings it back on the same port.
        if (server == null) server = StubServer.start(8780, DATA);
        App.feed = null;
        // The "+" adds sw720dp to the current qualifiers, switching the live tab to its tablet
        // fragment.
        if (tablet) RuntimeEnvironment.setQualifiers("+sw720dp");
        MainActivity main = launch(MainActivity.class, waitForStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        waitFor("the first page", () -> App.feed != null && App.feed.getCount() > 0 && list(main).rv.getAdapter().getItemCount() > 0);
        settle();
        return main;
    }

    private static LoadingRecyclerView list(MainActivity main) {
        return (LoadingRecyclerView) ((Fragment) feed(main)).getView();
    }

    private static SwipeRefreshLayout.OnRefreshListener feed(MainActivity main) {
        return (SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag("live")
                .getChildFragmentManager().getFragments().get(0);
    }

    /** Article ids, B for a banner, V for the video block, - for the loading row. */
    private static String ids(List<? extends FeedItem> items) {
        // A null item stands for the loading row, shown as "-"; for example, a phone's first page
        // reads "5 B 1 6 8 V 2 3".
        return items.stream().map(i -> i instanceof Article ? "" + ((Article) i).id : i instanceof DFPItem ? "B" : i == null ? "-" : "V")
                .collect(Collectors.joining(" "));
    }

    private String pages() {
        return server.requests("feed").stream().map(r -> r.get("page")).collect(Collectors.joining());
    }

    /** The list, or the text in its place. */
    private static String shown(LoadingRecyclerView lrv) {
        // The first visible TextView child is the error or empty text. Without one, "list" means
        // the RecyclerView is visible, and "" means nothing is shown.
        for (int i = 0; i < lrv.getChildCount(); i++)
            if (lrv.getChildAt(i) instanceof TextView && lrv.getChildAt(i).getVisibility() == View.VISIBLE)
                return ((TextView) lrv.getChildAt(i)).getText().toString();
        return lrv.rv.getVisibility() == View.VISIBLE ? "list" : "";
    }

    private static void settle() throws InterruptedException {
        // Ten rounds, each idling the main looper 50 ms of shadow time and sleeping 20 ms of real
        // time, about 200 ms in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void scrollToEnd(RecyclerView rv) {
        // The small upward scroll means the large downward one still moves the list when it
        // already sits at its end, so the scroll listeners that load more fire again.
        rv.scrollBy(0, -10);
        rv.scrollBy(0, 100000);
    }

    @Test
    public void phoneRulesPlacePinnedSponsoredVideoAndBanners() throws Exception {
        MainActivity main = main(false);
        // The first item is not part of App.feed.articles, as the assertion two lines below
        // checks, and the banner goes at position 1.
        assertEquals("5 B 1 6 8 V 2 3", ids(App.feed.items));
        assertEquals("/6499/example/torrolix/home", ((DFPItem) App.feed.getItem(1)).adUnitId);
        assertFalse(App.feed.articles.contains(App.feed.getItem(0)));
        RecyclerView rv = list(main).rv;
        assertTrue(rv.getAdapter() instanceof MoPubRecyclerAdapter);
        String holders = "";
        // Takes the first letter of each view holder class for the first eight rows; "ADAAAVAA"
        // lines up with "5 B 1 6 8 V 2 3".
        for (int i = 0; i < 8; i++) holders += rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(i)).getClass().getSimpleName().charAt(0);
        assertEquals("ADAAAVAA", holders);

        // A thematic feed built by hand: its banner also sits at position 1, with the thematic ad
        // unit, and its showedArticles leave out the banner and article 9.
        Feed sport = new Feed("thematic", new ArrayList<>(List.of("sport")));
        boolean[] done = {false};
        sport.load(main, new BeansCallback() {
            public void onSuccess() { done[0] = true; }
            public void onFailure() { }
        });
        waitFor("the sport feed", () -> done[0]);
        assertEquals("3 B 7 6 9", ids(sport.items));
        assertEquals("/6499/example/torrolix/thematic", ((DFPItem) sport.getItem(1)).adUnitId);
        assertEquals("3 7 6", ids(sport.showedArticles));
    }

    @Test
    public void tabletGridSpansPinnedAndBannersOverTwoColumns() throws Exception {
        MainActivity main = main(true);
        assertTrue(feed(main) instanceof FeedTabletFragment);
        // The tablet order differs from the phone's: 8 comes before 6.
        assertEquals("5 B 1 8 6 V 2 3", ids(App.feed.items));
        GridLayoutManager grid = (GridLayoutManager) list(main).rv.getLayoutManager();
        String spans = "";
        for (int i = 0; i < App.feed.getCount(); i++) spans += grid.getSpanSizeLookup().getSpanSize(i);
        assertEquals(2, grid.getSpanCount());
        // The first two rows (the leading article and the banner) span both columns; every other
        // row takes one.
        assertEquals("22111111", spans);
    }

    @Test
    public void pullToRefreshReloadsPageOneInPlaceOfALongerList() throws Exception {
        for (boolean tablet : BOTH) {
            MainActivity main = main(tablet);
            String firstPage = ids(App.feed.items);
            LoadingRecyclerView lrv = list(main);
            int rows = lrv.rv.getAdapter().getItemCount();
            scrollToEnd(lrv.rv);
            // More than rows + 1 means page 2 has arrived, not just the loading row.
            waitFor("page 2", () -> lrv.rv.getAdapter().getItemCount() > rows + 1);
            lrv.srl.setRefreshing(true);
            feed(main).onRefresh();
            waitFor("the refresh", () -> !lrv.srl.isRefreshing());
            settle();
            // A tablet shows page 1 whole, so its end is in view and page 2 follows at once.
            assertTrue(pages().matches(".*21(2)?"));
            assertTrue(ids(App.feed.items).startsWith(firstPage));
            assertEquals(App.feed.getCount(), lrv.rv.getAdapter().getItemCount());

            // The server is stopped, so this refresh must fail.
            server.stop(); // a refresh that fails leaves the feed as it was, then goes on from it
            String shown = ids(App.feed.items);
            lrv.srl.setRefreshing(true);
            feed(main).onRefresh();
            waitFor("the failed refresh", () -> !lrv.srl.isRefreshing());
            settle();
            assertEquals(App.feed.getCount(), lrv.rv.getAdapter().getItemCount());
            // A new server starts with an empty request log, so the wait below counts only the
            // next page's request.
            server = StubServer.start(8780, DATA);
            scrollToEnd(lrv.rv);
            waitFor("the next page", () -> server.requests("feed").size() == 1);
            settle();
            assertTrue(ids(App.feed.items).startsWith(shown));
            assertEquals(App.feed.getCount(), lrv.rv.getAdapter().getItemCount());
        }
    }

    @Test
    public void aRecreatedMainScreenShowsOneLiveFeedWithItsRows() throws Exception {
        for (boolean tablet : BOTH) {
            if (tablet) RuntimeEnvironment.setQualifiers("+sw720dp");
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, waitForStarted(Robolectric.buildActivity(SplashActivity.class).setup().get())).setup();
            waitFor("the first page", () -> App.feed.getCount() > 0 && list(main.get()).rv.getAdapter().getItemCount() > 0);
            main.recreate();
            assertEquals(1, main.get().getSupportFragmentManager().findFragmentByTag("live").getChildFragmentManager().getFragments().size());
            assertEquals(App.feed.getCount(), list(main.get()).rv.getAdapter().getItemCount());
        }
    }

    @Test
    public void loadMoreAsksAFailedPageAgainAndStopsAtAnEmptyOne() throws Exception {
        for (boolean tablet : BOTH) {
            MainActivity main = main(tablet);
            RecyclerView rv = list(main).rv;
            int firstPage = rv.getAdapter().getItemCount();
            server.stop();
            scrollToEnd(rv);
            // A failed page 2 leaves lastPage at 1 and adds no rows, and the loading row is
            // removed again.
            waitFor("the failed page", () -> App.feed.lastPage == 1);
            settle();
            assertEquals(firstPage, rv.getAdapter().getItemCount());
            assertFalse(ids(App.feed.items).contains("-"));
            server = StubServer.start(8780, DATA);
            // Holds the layout task back: meanwhile the list must still find its rows in the feed.
            CountDownLatch layingOut = new CountDownLatch(1);
            // Blocks AsyncTask's serial executor so work queued there waits. Meanwhile the adapter
            // must report firstPage + 1 rows, the last one a loading row.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { layingOut.await(); } catch (InterruptedException e) { } });
            scrollToEnd(rv);
            waitFor("the answer", () -> pages().equals("2"));
            settle();
            int rowsWhileLayingOut = rv.getAdapter().getItemCount();
            RecyclerView.ViewHolder lastRow = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(firstPage));
            layingOut.countDown();
            assertEquals(firstPage + 1, rowsWhileLayingOut);
            assertTrue(lastRow instanceof LoadingViewHolder);
            waitFor("page 2", () -> rv.getAdapter().getItemCount() > firstPage + 1);
            // Page 2 is appended after page 1; it places its banner differently on phone and
            // tablet.
            assertEquals(tablet ? "5 B 1 8 6 V 2 3 7 B 4 9" : "5 B 1 6 8 V 2 3 B 7 4 9", ids(App.feed.items));
            assertEquals(App.feed.getCount(), rv.getAdapter().getItemCount());
            // Article 9 is listed in the items but left out of the articles the detail pager will
            // show.
            assertFalse(ids(App.feed.showedArticles).contains("9"));
            settle();
            scrollToEnd(rv);
            settle();
            int twoPages = rv.getAdapter().getItemCount();
            // The last row is a card that starts nothing on click.
            assertFalse(rv.findViewHolderForAdapterPosition(twoPages - 1).itemView.performClick());
            assertNull(shadowOf(main).getNextStartedActivity());

            // Page 3 comes back empty and sets canLoadMore to false; scrolling again must not
            // request page 4, so the log stays "23".
            waitFor("the end of the feed", () -> !App.feed.canLoadMore);
            settle();
            scrollToEnd(rv);
            settle();
            assertEquals("23", pages());
            assertEquals(twoPages, rv.getAdapter().getItemCount());

            list(main).srl.setRefreshing(true);
            feed(main).onRefresh();
            waitFor("the refresh", () -> !list(main).srl.isRefreshing());
            settle();
            scrollToEnd(rv);
            // After the refresh, load-more starts over at page 2, giving "2312", with the same row
            // count as before.
            waitFor("page 2 after the refresh", () -> pages().startsWith("2312") && rv.getAdapter().getItemCount() == twoPages);
        }
    }

    @Test
    public void offlineShowsTheStoredFeedElseTheErrorViewAndEmptyTheEmptyView() throws Exception {
        // A copy of the server data with an empty articles list, used to serve an empty feed.
        Path empty = Files.createTempDirectory("empty-feed");
        for (File f : DATA.listFiles()) Files.copy(f.toPath(), empty.resolve(f.getName()));
        Files.writeString(empty.resolve("articles.json"), "{\"articles\": []}");
        for (boolean tablet : BOTH) {
            MainActivity main = main(tablet);
            String stored = ids(App.feed.items);
            File file = new File(main.getFilesDir(), "feed");
            Intent again = new Intent(main, MainActivity.class);
            waitFor("the stored feed", () -> file.length() > 0);
            server.stop();
            server = null;
            // With the server down and App.feed cleared, the only source left is the stored file.
            App.feed = null;
            LoadingRecyclerView offline = list(launch(MainActivity.class, again));
            waitFor("the stored feed", () -> offline.rv.getAdapter().getItemCount() > 0);
            assertEquals(stored, ids(App.feed.items));
            assertEquals("list", shown(offline));

            // Once the file is deleted and the server is down, nothing can fill the list, so the
            // error text shows.
            assertTrue(file.delete());
            App.feed = null;
            LoadingRecyclerView error = list(launch(MainActivity.class, again));
            waitFor("the error view", () -> shown(error).equals(main.getString(R.string.feed_error)));

            // The server now answers with no articles, so the list ends at once and shows the
            // empty text.
            server = StubServer.start(8780, empty.toFile());
            App.feed = null;
            LoadingRecyclerView none = list(launch(MainActivity.class, again));
            waitFor("the empty page", () -> App.feed != null && !App.feed.canLoadMore);
            settle();
            assertEquals(main.getString(R.string.feed_empty), shown(none));
            server.stop();
            server = null;
        }
    }

    @Test
    public void aCardOpensItsArticleAndSharesItsUrl() throws Exception {
        for (boolean tablet : BOTH) {
            MainActivity main = main(tablet);
            RecyclerView rv = list(main).rv;
            rv.scrollToPosition(2);
            settle();
            ArticleViewHolder card = (ArticleViewHolder) rv.findViewHolderForAdapterPosition(2);
            assertEquals(1, card.afv.article.id);
            ShadowLog.clear();
            // Two downs: one at y = 10 on the image and one below the image's bottom on the title.
            // They are reported in that order as click_photo and click_titre.
            card.afv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            card.afv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, card.getImageView().getBottom() + 10, 0));
            card.itemView.performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(ArticleDetailActivity.class.getName(), open.getComponent().getClassName());
            // The card at list position 2 sends index 1, so the index is not the adapter position.
            assertEquals(1, open.getIntExtra("index", -1));
            assertEquals(card.getImageView().getWidth(), open.getIntExtra("width", -1));

            card.afv.getShareButton().performClick();
            Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(card.afv.article.url, share.getStringExtra(Intent.EXTRA_TEXT));
            // Analytics events are logged under the "Analytics" tag. The log was cleared before
            // the touches, so exactly these three lines must be present.
            String reports = ShadowLog.getLogsForTag("Analytics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
            assertEquals("action=click_photo category=liste label=article\naction=click_titre category=liste label=article\n"
                    + "action=partage_social category=liste_" + card.afv.article.title + " label=article_partager article=1", reports);
        }
    }

    @Test
    public void appBarFollowsTheListScroll() throws Exception {
        for (boolean tablet : BOTH) {
            MainActivity main = main(tablet);
            View appBar = main.findViewById(R.id.v_main_app_bar);
            float height = Helper.getAppBarHeight(main);
            // The app bar's height is Helper.getAppBarHeight truncated to an int.
            assertEquals((int) height, appBar.getLayoutParams().height);
            RecyclerView rv = list(main).rv;
            // The bar's translation follows the scroll, clamped to its height: 20 down gives -20,
            // 100 more stops at -height, and 15 back up gives 15 - height.
            rv.scrollBy(0, 20);
            assertEquals(-20, appBar.getTranslationY(), 0);
            rv.scrollBy(0, 100);
            assertEquals(-height, appBar.getTranslationY(), 0);
            rv.scrollBy(0, -15);
            assertEquals(15 - height, appBar.getTranslationY(), 0);
        }
    }
}
