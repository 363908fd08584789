/*
 * Covers login, in-app purchase handling and account creation under Robolectric, driving real
 * activities against the local server and a BillingClient whose test purchase each test sets.
 * Helpers fill forms from id triples, block on UrlHelper callbacks with fetch, and read article
 * HTML from the shadow WebView. openArticle and html are public and static because other tests
 * reuse them. After each test, resetBilling destroys any offer activity and clears the static test
 * purchase so it does not carry into the next test. Outcomes are read from App.user, StorageHelper
 * and the server's recorded requests.
 */
package fr.torrolix.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import fr.torrolix.AppTestCase;
import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.SplashActivity;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;
import fr.torrolix.iap.OfferIAPActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Login, in-app subscription and account creation against the stand-in server and billing client. */
public class AccountTest extends AppTestCase {

    /**
     * The product id the tests buy and store; in the second billing test, a purchase of another
     * product clears the stored one.
     */
    static final String SKU = "android.nm.subscription.num";
    static final int PURCHASED = Purchase.PurchaseState.PURCHASED;
    /**
     * Set by the billing tests so that teardown can destroy the activity.
     */
    ActivityController<OfferIAPActivity> iap;

    @After
    public void resetBilling() {
        if (iap != null) iap.destroy(); // ends its BillingHelper subscriptions
        BillingClient.setTestPurchase(null);
    }

    static JSONObject fetch(Consumer<UrlHelper.UrlHelperListener> call) {
        // The one-element array carries the result out of the anonymous listener.
        JSONObject[] out = new JSONObject[1];
        call.accept(new UrlHelper.UrlHelperListener() {
            public void onSuccess(JSONObject json) { out[0] = json; }
            public void onFailure(int status, String body, IOException e) { }
        });
        // onFailure never sets the result, so a failed call makes this wait time out instead of
        // returning null.
        waitFor("server", () -> out[0] != null);
        return out[0];
    }

    /** Sets the config as the splash screen does, then opens an article page (by intent or id). */
    public static ArticleDetailActivity openArticle(Intent intent, String id) throws Exception {
        UrlHelper api = UrlHelper.with(RuntimeEnvironment.getApplication());
        // ArticleDetailActivity needs App.config, so it is loaded first, as the splash would load
        // it.
        App.config = new Config(fetch(api::getConfig));
        // With an id, the article is fetched and wrapped in a new intent with an empty values
        // list; with a null id, the given intent is used as is.
        if (id != null)
            intent = new Intent().putExtra("article", new Article(fetch(l -> api.getArticle(id, l)).getJSONObject("article")))
                    .putStringArrayListExtra(ArticleDetailActivity.VALUES_KEY, new ArrayList<>());
        return launch(ArticleDetailActivity.class, intent);
    }

    static StorageHelper storage() {
        return StorageHelper.with(RuntimeEnvironment.getApplication());
    }

    /**
     * ids holds the email field, the password field and the submit button in that order, as LOGIN
     * and CREATE do.
     */
    static void submit(Activity a, String email, String password, int... ids) {
        ((TextView) a.findViewById(ids[0])).setText(email);
        ((TextView) a.findViewById(ids[1])).setText(password);
        a.findViewById(ids[2]).performClick();
    }

    public static String html(ArticleDetailActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.wv_article_detail)).getLastLoadDataWithBaseURL().data;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static final int[] LOGIN = {R.id.et_user_login_email, R.id.et_user_login_password, R.id.btn_user_login};
    static final int[] CREATE = {R.id.et_create_account_email, R.id.et_create_account_password, R.id.btn_create_account};

    @Test
    public void afterALoginTheEditionsTabListsTheUsersEditions() {
        MainActivity main = launch(MainActivity.class, waitForStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        main.findViewById(R.id.tv_main_tab_abonnes).performClick();
        // Before login, the editions tab has no rows.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ll_subscriber_summary_editions)).getChildCount());
        // Switching to another tab means the later click on the editions tab rebuilds it for the
        // new user.
        main.findViewById(R.id.tv_main_tab_live).performClick();

        UserLoginActivity login = launch(UserLoginActivity.class, new Intent());
        submit(login, "abonne@torrolix.fr", "abonne123", LOGIN);
        waitFor("login", login::isFinishing);
        main.findViewById(R.id.tv_main_tab_abonnes).performClick();
        // Five children (three editions and two spacers) appear once the logged-in user is known.
        waitFor("the editions", () -> ((ViewGroup) main.findViewById(R.id.ll_subscriber_summary_editions)).getChildCount() == 5);
    }

    @Test
    public void loginFromALockedArticleUnlocksItAndAnswersTheCaller() throws Exception {
        ArticleDetailActivity page = openArticle(null, "2");
        assertTrue(html(page).contains("teaser"));
        Object bridge = shadowOf((WebView) page.findViewById(R.id.wv_article_detail)).getJavascriptInterface("app");
        // Calls the page's "app" JavaScript interface by reflection, as the page's script would,
        // with the connect action.
        bridge.getClass().getMethod("action", String.class).invoke(bridge, "#go_connect");

        // The login screen gets the intent the article started for a result, so finishing it
        // answers the article.
        UserLoginActivity login = launch(UserLoginActivity.class, shadowOf(page).getNextStartedActivityForResult().intent);
        // A wrong password shows the credentials error, stores nothing and leaves the screen open.
        submit(login, "abonne@torrolix.fr", "abonne", LOGIN);
        waitFor("the error", () -> login.findViewById(R.id.tv_user_login_error).isShown());
        assertEquals(login.getString(R.string.user_login_error_credentials), text(login, R.id.tv_user_login_error));
        assertTrue(App.user == null && storage().getEmail().isEmpty() && !login.isFinishing());

        submit(login, "abonne@torrolix.fr", "abonne123", LOGIN);
        waitFor("login", login::isFinishing);
        // A correct login returns RESULT_OK, stores the credentials and reloads the article
        // without the teaser.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(App.user.isSubscribed());
        assertEquals("abonne@torrolix.fr abonne123", storage().getEmail() + " " + storage().getPassword());
        assertFalse(html(page).contains("teaser"));
    }

    @Test
    public void aPurchaseIsAcknowledgedStoredAndAsksForTheAccount() {
        // The billing client reports this purchase when the subscribe flow runs.
        BillingClient.setTestPurchase(new Purchase(SKU, "tok", PURCHASED, false));
        OfferIAPActivity offer = (iap = Robolectric.buildActivity(OfferIAPActivity.class).setup()).get();
        offer.findViewById(R.id.btn_offer_iap_subscribe).performClick();
        assertEquals(CreateAccountActivity.class.getName(), waitForStarted(offer).getComponent().getClassName());
        // The token and product id are stored before account creation is asked for.
        assertEquals("tok " + SKU, storage().getPurchaseToken() + " " + storage().getProductId());
        assertEquals(offer.getString(R.string.offer_iap_subscribed), text(offer, R.id.tv_offer_iap_status));
    }

    @Test
    public void unpaidBillingShowsTheErrorAndAPurchaseGoneIsCleared() {
        OfferIAPActivity offer = (iap = Robolectric.buildActivity(OfferIAPActivity.class).setup()).get();
        // With no test purchase set, billing fails, and the status shows the error formatted with
        // code 3.
        assertEquals(offer.getString(R.string.offer_iap_error, 3), text(offer, R.id.tv_offer_iap_status));
        offer.findViewById(R.id.btn_offer_iap_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Subscribing while billing fails leaves nothing to sync.
        assertFalse(storage().purchaseSync());

        iap.destroy();
        // The stored purchase no longer matches what billing reports (another product), so the
        // next start clears it.
        storage().storePurchase(new Purchase(SKU, "old", PURCHASED, true));
        BillingClient.setTestPurchase(new Purchase("other.product", "x", PURCHASED, true));
        offer = (iap = Robolectric.buildActivity(OfferIAPActivity.class).setup()).get();
        assertFalse(storage().purchaseSync());
        assertEquals(offer.getString(R.string.offer_iap_text), text(offer, R.id.tv_offer_iap_status));
    }

    @Test
    public void theNextStartAfterAPurchaseCreatesTheAccount() {
        storage().storePurchase(new Purchase(SKU, "tok", PURCHASED, true));
        // With a stored purchase, the splash still goes to MainActivity, which then starts account
        // creation.
        Intent next = waitForStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        next = shadowOf(launch(MainActivity.class, next)).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());

        CreateAccountActivity create = launch(CreateAccountActivity.class, next);
        submit(create, "neuf@torrolix.fr", "secret1", CREATE);
        waitFor("account", create::isFinishing);
        // The new account gets the first subscription, and the purchase is marked synced.
        assertTrue(App.user.subscriptions.get(0).slug.equals("torrolix-lille") && storage().isInappSync());
        assertEquals("neuf@torrolix.fr secret1", storage().getEmail() + " " + storage().getPassword());
        // The account request carried the stored purchase token.
        assertEquals("tok", server.requests("accounts").get(0).get("purchaseToken"));
        // Once the purchase is synced, MainActivity no longer asks for an account.
        assertNull(shadowOf(launch(MainActivity.class, new Intent())).getNextStartedActivity());
    }

    @Test
    public void loginAndAccountScreensDoNotAskAndAKnownEmailIsRefused() {
        storage().storePurchase(new Purchase(SKU, "tok", PURCHASED, true));
        UserLoginActivity login = launch(UserLoginActivity.class, new Intent());
        CreateAccountActivity create = launch(CreateAccountActivity.class, new Intent());
        // Neither screen redirects to account creation despite the unsynced purchase.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(shadowOf(create).getNextStartedActivity());
        submit(create, "lecteur@torrolix.fr", "secret1", CREATE);
        // An email that already has an account gets the error text formatted with 409.
        waitFor("a 409", () -> text(create, R.id.tv_create_account_error).equals(create.getString(R.string.user_error, 409)));
        // The refusal stores no user or credentials and leaves the purchase unsynced.
        assertTrue(App.user == null && !storage().isInappSync() && storage().getEmail().isEmpty());
    }
}
