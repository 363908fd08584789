/*
 * Robolectric tests of the ad SDK's rc prediction, fc and ut requests against the server
 * AppTestCase starts. Two shadows replace the Play services availability check and the advertising
 * id lookup, each returning a static field that @Before resets, so a test can switch either one
 * midway. Events collects every callback in arrival order, waitFor polls until enough have come,
 * and server.requests(name) gives each recorded request's parameters for the asserts.
 */
package ad.nugg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.nugg.android.Config.AdvertisingIdConfig;
import ad.nugg.android.Tasks.FCTask;
import ad.nugg.android.Tasks.UTTask;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import fr.torrolix.AppTestCase;
import fr.torrolix.SplashActivity;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.UrlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The SDK's rc, fc and ut requests against the stand-in server, with the device's Play services stood in. */
@Config(shadows = {NuggAdTest.ShadowPlayServices.class, NuggAdTest.ShadowAdId.class})
public class NuggAdTest extends AppTestCase {

    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        /**
         * Static because Robolectric creates the shadow itself; the tests reach it only through
         * this field.
         */
        static int available;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return available;
        }
    }

    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdId {
        static AdvertisingIdClient.Info info;

        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return info;
        }
    }

    /** Records what a prediction's or a UT task's listener receives, in order. */
    static class Events extends NuggAdPrediction.Listener implements UTTask.UTTaskListener {
        /**
         * Synchronized because callbacks may add from other threads while waitFor reads the size
         * on the test thread.
         */
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());

        @Override public void onResponse(JSONObject response) { got.add(response); }
        @Override public void onError(Exception exception) { got.add(exception); }
        /**
         * A fixed string, since a UT success carries no object to record.
         */
        @Override public void onResponse() { got.add("ut ok"); }
        @Override public void onFailure(Exception exception) { got.add(exception); }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void standInTheDevice() {
        ShadowPlayServices.available = ConnectionResult.SUCCESS;
        ShadowAdId.info = new AdvertisingIdClient.Info("ad-id-42", false);
    }

    @Test
    public void predictionSendsTheThematicAndOpensTheSurvey() throws Exception {
        Events events = new Events();
        // The second argument is passed as given; only the thematic shows up in the asserts.
        new NuggAdPrediction(events).retrievePrediction(app, "sports", "NUGG_AD_TG_STYLE_EDITORIAL_CONTENT");
        waitFor("the prediction", () -> events.got.size() == 1);

        Map<String, String> rc = server.requests("rc").get(0);
        // Joining the four parameters checks them in one assert: nuggn 5, nuggsid 7, the thematic,
        // and the advertising id as tok.
        assertEquals("5/7/sports/ad-id-42", rc.get("nuggn") + "/" + rc.get("nuggsid") + "/" + rc.get("nuggtg") + "/" + rc.get("tok"));
        JSONObject answer = (JSONObject) events.got.get(0);
        assertEquals("[\"nugg_sports\",\"nugg_outdoor\"]", answer.getJSONArray("segments").toString());
        // The listener's JSON has no url, yet a view intent opens the survey address carrying the
        // same four values as the rc request.
        assertFalse(answer.has("url"));
        Intent survey = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals("http://localhost:8780/nugg/survey?nuggn=5&nuggsid=7&nuggtg=sports&tok=ad-id-42", survey.getDataString());
    }

    @Test
    public void frequencyCappingSendsCounter1Or99OnCompletion() {
        new FCTask(app, false).execute();
        new FCTask(app, true).execute();
        // Requests are asserted in execution order: the false task gives counter 1, the true one
        // 99.
        waitFor("two fc requests", () -> server.requests("fc").size() == 2);

        assertEquals("1", server.requests("fc").get(0).get("counter"));
        assertEquals("99", server.requests("fc").get(1).get("counter"));
        assertEquals("ad-id-42", server.requests("fc").get(1).get("tok"));
    }

    @Test
    public void userTrackingSendsProductsAndDataProvider() {
        Events events = new Events();
        // The -1 and null product is expected as an empty value, products[cd]=, next to
        // products[ab]=3,30.
        new UTTask(app, new UTProduct[]{new UTProduct(3, 30, "ab"), new UTProduct(-1, null, "cd")}, events).execute();
        waitFor("the ut answer", () -> events.got.size() == 1);

        assertEquals("ut ok", events.got.get(0));
        // The whole recorded map is compared as text, so it also pins dpid=3 and the token
        // alongside the products.
        assertEquals("{products[ab]=3,30, products[cd]=, dpid=3, tok=ad-id-42}", server.requests("ut").get(0).toString());
    }

    @Test
    public void openingAnArticleReportsItsMappedThematicOnly() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Takes the intent the splash started, so the loop's later waitForStarted calls see only
        // ArticleDetailActivity's intents.
        waitForStarted(splash);
        waitFor("the start's prediction", () -> server.requests("rc").size() == 1);
        // The start's prediction is sent without a thematic.
        assertFalse(server.requests("rc").get(0).containsKey("nuggtg"));

        // Article 8 ("societe", unmapped) first: the tasks run in order, so its request would come before article 3's.
        for (String id : new String[]{"8", "3"}) {
            JSONObject[] json = new JSONObject[1];
            UrlHelper.with(splash).getArticle(id, new UrlHelper.UrlHelperListener() {
                @Override public void onSuccess(JSONObject j) { json[0] = j; }
                @Override public void onFailure(int statusCode, String body, IOException e) { throw new AssertionError(body, e); }
            });
            waitFor("article " + id, () -> json[0] != null);
            ArticleDetailActivity.startArticleActivity(splash, new Article(json[0].getJSONObject("article")), "", new ArrayList<>());
            // Builds the article screen from the intent that startArticleActivity recorded.
            Robolectric.buildActivity(ArticleDetailActivity.class, waitForStarted(splash)).setup();
        }
        // Ends at the first request after the splash's; each later one must name sports.
        waitFor("the sports prediction", () -> server.requests("rc").size() > 1);
        for (Map<String, String> rc : server.requests("rc").subList(1, server.requests("rc").size()))
            assertEquals("sports", rc.get("nuggtg"));
    }

    @Test
    public void limitedAdTrackingOrMissingPlayServicesSendNothing() {
        ShadowAdId.info = new AdvertisingIdClient.Info("ad-id-42", true);
        Events events = new Events();
        new FCTask(app, false).execute();
        new UTTask(app, new UTProduct[]{new UTProduct(3, 30, "ab")}, events).execute();
        new NuggAdPrediction(events).retrievePrediction(app);
        // Three calls but two events: FCTask takes no listener, so only UT and the prediction
        // report, each with InterestBasedAdsDisabledException.
        waitFor("two failures", () -> events.got.size() == 2);
        for (Object e : events.got)
            assertTrue(e instanceof AdvertisingIdConfig.InterestBasedAdsDisabledException);

        ShadowPlayServices.available = ConnectionResult.SERVICE_MISSING;
        new NuggAdPrediction(events).retrievePrediction(app, "sports", "");
        waitFor("a third failure", () -> events.got.size() == 3);
        // The third event carries the SERVICE_MISSING code from the shadowed availability check.
        assertEquals(ConnectionResult.SERVICE_MISSING, ((GooglePlayServicesNotAvailableException) events.got.get(2)).errorCode);
        // No call in this test reached the server.
        assertEquals("[]", server.requests().toString());
    }

    @Test
    public void answersWithoutUrlOrFromADownServerReachNoResponse() {
        Events events = new Events();
        // A thematic the site does not know is answered without "url", which reaches no callback.
        new NuggAdPrediction(events).retrievePrediction(app, "weather", "");
        new NuggAdPrediction(events).retrievePrediction(app, "culture", "");
        waitFor("the culture prediction", () -> events.got.size() == 1);
        // Both predictions were sent, though only the culture one produced a callback.
        assertEquals(2, server.requests("rc").size());
        assertEquals("culture", ((JSONObject) events.got.get(0)).optString("thematic"));

        server.stop();
        // With the server down, the UT task with no products and a prediction without thematic
        // fail with IOException, at indexes 1 and 2 after culture's response at 0.
        new UTTask(app, new UTProduct[0], events).execute();
        new NuggAdPrediction(events).retrievePrediction(app);
        waitFor("two failures", () -> events.got.size() == 3);
        assertTrue(events.got.get(1) instanceof IOException);
        assertTrue(events.got.get(2) instanceof IOException);
    }
}
