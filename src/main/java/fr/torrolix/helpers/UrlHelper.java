/*
 * Builds each API address by appending a path and query to the api_url string resource, then hands
 * the request to a Client obtained from Client.with. Client's string callbacks are adapted into
 * JSONObject callbacks for the caller's UrlHelperListener. The feed, article and config calls are
 * GETs with their parameters in the address. Login, account creation and rating send a form by
 * POST through postForm. A UrlHelper holds only its Context, so with() can be called wherever one
 * is needed.
 */
package fr.torrolix.helpers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import fr.torrolix.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the app's API (root R.string.api_url), through Client. Answers arrive on the main thread.
 */
public class UrlHelper {

    private final Context context;

    private UrlHelper(Context context) {
        this.context = context;
    }

    public static UrlHelper with(Context context) {
        return new UrlHelper(context);
    }

    public void getFeed(String filter, List<String> values, int page, UrlHelperListener listener) {
        // The filter and each value are percent-encoded, but commas are left as they are so the
        // joined list stays split: values ["a b", "c"] become values=a%20b,c. An empty list gives
        // values= with nothing after it.
        Client.with(context).get(url("feed?filter=" + Uri.encode(filter)
                + "&values=" + Uri.encode(TextUtils.join(",", values), ",")
                + "&page=" + page), callback(listener));
    }

    public void getArticle(String nid, UrlHelperListener listener) {
        // The nid is encoded so a slash or space in it stays inside one path segment.
        Client.with(context).get(url("articles/" + Uri.encode(nid)), callback(listener));
    }

    public void getConfig(UrlHelperListener listener) {
        Client.with(context).get(url("config"), callback(listener));
    }

    public void login(String email, String password, UrlHelperListener listener) {
        Map<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", password);
        postForm("login", form, listener);
    }

    public void createAccount(String email, String password, String purchaseToken, String productId, UrlHelperListener listener) {
        Map<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", password);
        form.put("purchaseToken", purchaseToken);
        form.put("productId", productId);
        postForm("accounts", form, listener);
    }

    public void rate(int articleId, String action, UrlHelperListener listener) {
        Map<String, String> form = new HashMap<>();
        form.put("action", action);
        postForm("articles/" + articleId + "/rate", form, listener);
    }

    /**
     * The form is set on this Client instance before post is called on it.
     */
    private void postForm(String path, Map<String, String> form, UrlHelperListener listener) {
        Client client = Client.with(context);
        client.setPostForm(form);
        client.post(url(path), callback(listener));
    }

    /**
     * No separator is added: the path "config" is appended right after the api_url text.
     */
    private String url(String path) {
        return context.getString(R.string.api_url) + path;
    }

    /**
     * A 2xx body that is not a JSON object is reported as onFailure(200, body, null).
     */
    private static Client.ClientCallback callback(final UrlHelperListener listener) {
        return new Client.ClientCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    listener.onFailure(200, result, null);
                    return;
                }
                listener.onSuccess(json);
            }

            @Override
            public void onFailure(int code, String result, IOException e) {
                listener.onFailure(code, result, e);
            }
        };
    }

    /**
     * The IOException argument may be null, as it is when a body fails to parse, so implementers
     * should read statusCode and body without relying on e.
     */
    public interface UrlHelperListener {
        void onSuccess(JSONObject json);

        void onFailure(int statusCode, String body, IOException e);
    }
}
