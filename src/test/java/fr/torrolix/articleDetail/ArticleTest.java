/*
 * Exercises the article screens against the test server. The helpers fetch JSON through UrlHelper
 * on a plain host Activity, store a Config as the splash does, and build an Article.
 * ArticleDetailActivity.startArticleActivity then records an intent on the host, and the test
 * launches the activity from it. Pages are found in the ViewPager by their article id tag. Their
 * content is read from the last HTML that Robolectric's ShadowWebView recorded, and is polled with
 * waitFor because the server's answers arrive asynchronously. Link taps are simulated through the
 * WebView client's shouldOverrideUrlLoading, and the next started activity is read afterwards.
 * Stopping the server drives the failure paths.
 */
package fr.torrolix.articleDetail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import fr.torrolix.AppTestCase;
import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.beans.user.User;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;
import fr.torrolix.uiElements.ArticleView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;
import tv.teads.sdk.android.InReadAdView;

/** ArticleDetailActivity's jobs (and ArticleActivity's page) on the server's articles. */
public class ArticleTest extends AppTestCase {

    /**
     * Built per test instance, since JUnit creates a new instance for each test. It serves as the
     * context for UrlHelper and as the starter whose recorded intents the tests read.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Turns UrlHelper's callback API into a blocking call: the listener writes into a one-element
     * array the lambda can change, and waitFor polls it. Any failure callback fails the test with
     * the code and body.
     */
    private JSONObject get(BiConsumer<UrlHelper, UrlHelper.UrlHelperListener> call) {
        JSONObject[] out = new JSONObject[1];
        call.accept(UrlHelper.with(host), new UrlHelper.UrlHelperListener() {
            public void onSuccess(JSONObject json) { out[0] = json; }
            public void onFailure(int code, String body, IOException e) { fail(code + body); }
        });
        waitFor("the server", () -> out[0] != null);
        return out[0];
    }

    /** Stores the server's config (as the splash does, plus the settings given) and reads an article. */
    private JSONObject json(int id, String... settings) throws Exception {
        JSONObject config = get(UrlHelper::getConfig);
        // settings come as key and JSON-text pairs; for example, a key and "{enabled:true,...}"
        // put one parsed object under that key. An odd count would throw
        // ArrayIndexOutOfBoundsException on settings[i + 1].
        for (int i = 0; i < settings.length; i += 2)
            config.put(settings[i], new JSONObject(settings[i + 1]));
        App.config = new Config(config);
        // Written to storage as well, so screens that read the config back from storage see the
        // same settings.
        StorageHelper.with(host).storeConfig();
        // The article endpoint wraps the article under an "article" key.
        return get((u, l) -> u.getArticle(String.valueOf(id), l)).getJSONObject("article");
    }

    private Article article(int id) throws Exception {
        return new Article(json(id));
    }

    private Intent intent(Article article) {
        ArticleDetailActivity.startArticleActivity(host, article, "default", new ArrayList<>());
        // Nothing launches here: the intent is only recorded on the host's shadow until a test
        // passes it to launch.
        return shadowOf(host).getNextStartedActivity();
    }

    private ArticleDetailActivity open(Article article) {
        return launch(ArticleDetailActivity.class, intent(article));
    }

    private static ArticleView view(Activity a, int id) {
        ViewPager vp = a.findViewById(R.id.vp_article);
        // Pages carry their article id as a tag and exist only once the pager has laid them out,
        // hence the wait.
        waitFor("page " + id, () -> vp.findViewWithTag(id) != null);
        return vp.findViewWithTag(id);
    }

    private static WebView wv(View page) {
        return page.findViewById(R.id.wv_article_detail);
    }

    private static String html(View page) {
        Object data = shadowOf(wv(page)).getLastLoadDataWithBaseURL();
        // Before any HTML is loaded the shadow returns null. It is mapped to "" so contains checks
        // simply fail and waitFor keeps polling.
        return data == null ? "" : ((ShadowWebView.LoadDataWithBaseURL) data).data;
    }

    /** Waits until the page holds the text (the server's answers come in meanwhile). */
    private static String waitHtml(View page, String text) {
        waitFor(text, () -> html(page).contains(text));
        return html(page);
    }

    /** Opens an ArticleActivity on the intent's extras; waits for its pager and a page holding the text. */
    private ViewPager articleActivity(Intent intent, String text) {
        // Reuses the same extras by retargeting the intent's class, so both screens get identical
        // input.
        ArticleActivity a = launch(ArticleActivity.class, intent.setClass(host, ArticleActivity.class));
        ViewPager vp = a.findViewById(R.id.vp_article_pages);
        // Any fragment's page may match, because the pager can also hold neighbouring pages; the
        // pager itself must be shown too.
        waitFor(text, () -> vp.isShown() && a.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getView() != null && html(f.getView()).contains(text)));
        return vp;
    }

    private static Intent link(View page, String url) {
        // Returns the intent the link started, or null when the page handles the URL itself, as
        // with the reload link.
        shadowOf(wv(page)).getWebViewClient().shouldOverrideUrlLoading(wv(page), url);
        return shadowOf((Activity) page.getContext()).getNextStartedActivity();
    }

    @Test
    public void pageShowsTheArticleAsTheServerHasIt() throws Exception {
        // The title is outdated and the blocks are removed, so the upper-cased title and the body
        // text can only come from the update the screen fetches from the server.
        Article stale = new Article(json(1).put("title", "Ancien titre").put("blocks", null));
        ArticleView page = view(launch(ArticleDetailActivity.class, intent(stale)), 1);
        String html = waitHtml(page, "LE CONSEIL MUNICIPAL VOTE LE BUDGET 2021");
        assertEquals("La salle du conseil", ((TextView) page.findViewById(R.id.tv_article_detail_caption_title)).getText());
        // Dates are formatted from the stale object with Helper.SDF_VH; they still match because
        // only the title and blocks were altered.
        assertTrue(html.contains("Le " + Helper.SDF_VH.format(stale.publishedAt)) && html.contains("MàJ " + Helper.SDF_VH.format(stale.updatedAt)));
        assertTrue(html.contains("35 voix contre 12") && html.contains("/api/images/vote.png") && html.contains("#Mairie"));
        articleActivity(intent(stale), "35 voix contre 12");
    }

    @Test
    public void failedUpdateShowsARetryLinkThatReloads() throws Exception {
        Article article = article(8);
        // The port is kept so the restarted server answers at the address the stored config points
        // to.
        int port = server.port();
        server.stop();
        ArticleView page = view(open(article), 8);
        // With the server down, the update fails and the page shows the reload link instead of the
        // body text.
        assertFalse(waitHtml(page, "#reload_data").contains("15 minutes"));
        // ArticleActivity must show the same fallback page even though its image request fails as
        // well.
        articleActivity(intent(article), "#reload_data"); // its image fails too: the page still shows
        server = StubServer.start(port, new File("stubs/server-data"));
        // A null here means the reload link started no activity; the page refetches in place,
        // which the next wait confirms.
        assertNull(link(page, "http://#reload_data"));
        waitHtml(page, "15 minutes");
    }

    @Test
    public void restrictedArticleShowsTheTeaserUntilASubscriberLogsIn() throws Exception {
        // A fresh subject, so pages from earlier tests that subscribed to user-state changes do
        // not react to setUser here.
        App.onUserStateChanged = io.reactivex.subjects.PublishSubject.create(); // not the earlier tests' screens
        ArticleDetailActivity a = open(article(2));
        ArticleView page = view(a, 2);
        assertFalse(waitHtml(page, "#go_subscribe").contains("18 %"));
        assertTrue(link(page, "http://#go_connect").getComponent().getClassName().endsWith("UserLoginActivity"));
        assertTrue(link(page, "http://#go_subscribe").getComponent().getClassName().endsWith("OfferIAPActivity"));
        assertEquals("https://www.example.com/x", link(page, "https://www.example.com/x").getDataString());
        // Each login rebuilds the page. The new load is detected by reference (!=), since each
        // load records a new object, and only the subscriber sees the restricted text.
        for (String name : new String[]{"lecteur", "abonne"}) {
            Object before = shadowOf(wv(page)).getLastLoadDataWithBaseURL();
            App.setUser(a, new User(get((u, l) -> u.login(name + "@torrolix.fr", name + "123", l)).getJSONObject("user")));
            waitFor("the rebuilt page", () -> shadowOf(wv(page)).getLastLoadDataWithBaseURL() != before);
            assertEquals(name.equals("abonne"), html(page).contains("18 %"));
        }
        assertEquals(View.GONE, a.findViewById(R.id.clSubscription).getVisibility());
    }

    @Test
    public void actionsChangeTheFontShareOfferTheSubscriptionAndGoBack() throws Exception {
        ArticleDetailActivity a = open(article(1));
        ArticleView page = view(a, 1);
        waitHtml(page, "OUTBRAIN");
        // Each tap steps the size 16 → 18 → 20 and back to 16; the stored padding is size minus
        // 16, giving 2, 4, then 0.
        for (int size : new int[]{18, 20, 16}) {
            a.findViewById(R.id.iv_article_font_size).performClick();
            waitHtml(page, "font-size:" + size + "px");
            assertEquals(size - 16, StorageHelper.with(a).getFontPadding());
        }
        a.findViewById(R.id.iv_article_share).performClick();
        // Sharing goes through a chooser, whose wrapped share intent sits in EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("budget-2021-1"));
        View header = a.findViewById(R.id.clSubscription);
        // Scrolling far down the page is what makes the subscription header appear.
        wv(page).scrollTo(0, 3000);
        waitFor("the subscription header", () -> header.getVisibility() == View.VISIBLE);
        header.performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getComponent().getClassName().endsWith("OfferIAPActivity"));
        a.findViewById(R.id.iv_article_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoAndGalleryActionsOpenTheirScreens() throws Exception {
        ArticleDetailActivity a = open(article(3));
        view(a, 3).findViewById(R.id.iv_article_detail_action).performClick();
        // The intent started by the action button is launched as ArticleVideoActivity, and its
        // title and loaded URL are checked.
        Activity video = launch(ArticleVideoActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("Vidéo : le but victorieux du LOSC", ((TextView) video.findViewById(R.id.tv_video_title)).getText());
        assertTrue(shadowOf((WebView) video.findViewById(R.id.wv_video)).getLastLoadedUrl().endsWith("/x7tgad0"));

        a = open(article(4));
        view(a, 4).findViewById(R.id.iv_article_detail_action).performClick();
        Activity gallery = launch(ArticleGalleryActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals(3, ((ViewPager) gallery.findViewById(R.id.vp_gallery)).getAdapter().getCount());
        // A second tap on the same page must start the gallery again, not only the first time.
        view(a, 4).findViewById(R.id.iv_article_detail_action).performClick(); // back from it, again
        assertEquals(ArticleGalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // ArticleActivity's page: its action opens the gallery on each tap; closed, it leaves App.listeners.
        ActivityController<ArticleActivity> pages = Robolectric.buildActivity(ArticleActivity.class, intent(article(4)).setClass(host, ArticleActivity.class)).setup();
        View pager = pages.get().findViewById(R.id.vp_article_pages);
        waitFor("the page", () -> pager.findViewById(R.id.wv_article_detail) != null && html(pager).contains("#Noël"));
        for (int tap = 0; tap < 2; tap++) {
            pages.get().findViewById(R.id.fl_article_detail_action).performClick();
            assertEquals(ArticleGalleryActivity.class.getName(), shadowOf(pages.get()).getNextStartedActivity().getComponent().getClassName());
        }
        pages.pause().stop().destroy();
        assertFalse(App.listeners.stream().anyMatch(l -> l instanceof ArticleDetailFragment));

        // A YouTube video: the server's article 7 as a video (the server off, no update changes it back).
        Article youtube = article(7);
        // The format is forced locally; with the server stopped, the screen's update cannot
        // replace it, so the action opens a view intent on the video's URL.
        youtube.format = Article.ArticleFormat.VIDEO;
        server.stop();
        a = open(youtube);
        view(a, 7).findViewById(R.id.iv_article_detail_action).performClick();
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsComeWithTheBannerInterstitialTeadsAndViewPay() throws Exception {
        // Injects a setting into the config so the page includes that script and a widget slot for
        // article 2.
        ArticleDetailActivity a = open(new Article(json(2, "ligatusConfiguration", "{enabled:true,scriptUrl:'https://ligatus.example/w.js'}")));
        ArticleView page = view(a, 2);
        assertTrue(waitHtml(page, "data-widget-id='MB_2'").contains("ligatus.example/w.js"));
        ViewGroup liv = a.findViewById(R.id.liv_article);
        // The banner is the header container's second child; on tablets only one child exists, as
        // tabletsHaveNoBanner checks.
        assertEquals("/6499/example/torrolix/article-header", ((PublisherAdView) liv.getChildAt(1)).getAdUnitId());
        // The interstitial: one requested, then none for the next article within the pause.
        java.lang.reflect.Field inter = ArticleDetailActivity.class.getDeclaredField("mInterstitialAd");
        inter.setAccessible(true);
        assertNotNull(inter.get(a));
        // In seconds: the stored time lies at least 89 seconds past now, and until then opening
        // another article requests no interstitial.
        assertTrue(StorageHelper.with(a).getLastInterShowed() >= System.currentTimeMillis() / 1000 + 89);
        assertNull(inter.get(open(article(8))));
        // Teads: once the page is loaded, the ad's container goes over the slot the script finds.
        WebView wv = wv(page);
        // Finishing the page makes the screen evaluate a script that looks for the slot. Answering
        // its callback with "300" places an InReadAdView inside a container as the WebView's first
        // child.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://localhost");
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("\"torrolix-inread\""));
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("300");
        assertEquals("84242", ((InReadAdView) ((ViewGroup) wv.getChildAt(0)).getChildAt(0)).getPlacementId());
        // ViewPay: a video on offer adds its link to the teaser; a video watched opens the article.
        a.checkVideoSuccesVP();
        waitHtml(page, "app.action('viewPay')");
        a.completeAdsVP();
        waitHtml(page, "18 %");
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw720dp")
    public void tabletsHaveNoBanner() throws Exception {
        ArticleDetailActivity a = open(article(1));
        ViewGroup liv = a.findViewById(R.id.liv_article);
        assertEquals(View.GONE, liv.getVisibility());
        // No banner is added, so only the container's original first child remains.
        assertEquals(1, liv.getChildCount());
    }

    @Test
    public void feedStartsOpenTheShownArticleAtTheIndex() throws Exception {
        // Called only for its side effect of storing the server's config.
        article(1);
        // A fresh "home" feed, refreshed from the server, supplies the showed articles that the
        // index points into.
        App.feed = new Feed("home", new ArrayList<>());
        boolean[] done = new boolean[1];
        App.feed.refresh(host, new BeansCallback() {
            public void onSuccess() { done[0] = true; }
            public void onFailure() { }
        });
        waitFor("the feed", () -> done[0]);
        for (int index = 2; index <= 3; index++) {
            // Index 2 uses the plain overload; index 3 uses the one that also passes a thumbnail's
            // position and size.
            if (index == 2) ArticleDetailActivity.startArticleActivity(host, 2, "home", new ArrayList<>());
            else ArticleDetailActivity.startArticleActivity(host, 3, 100, 20, 160, 90, "home", new ArrayList<>()); // thumbnail
            // The index selects an article in App.feed.showedArticles, and both screens must open
            // their pager on that same position.
            Article shown = App.feed.showedArticles.get(index);
            Intent intent = shadowOf(host).getNextStartedActivity();
            ArticleDetailActivity a = launch(ArticleDetailActivity.class, intent);
            waitHtml(view(a, shown.id), shown.title.toUpperCase());
            assertEquals(index, ((ViewPager) a.findViewById(R.id.vp_article)).getCurrentItem());
            assertNotNull(((PublisherAdView) ((ViewGroup) a.findViewById(R.id.liv_article)).getChildAt(1)).getAdUnitId());
            assertEquals(index, articleActivity(intent, shown.title.toUpperCase()).getCurrentItem());
        }
    }
}
