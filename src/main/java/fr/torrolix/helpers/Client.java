/*
 * Builds one HTTP request and sends it through a shared OkHttpClient, handing the result back on
 * the main thread. Each Client is made per request through with(context): the constructor sets the
 * fixed app headers and the access token, optional setters add headers or a body, and get, post,
 * put or delete sends it. The HTTP method comes from the setters: get, post and put run identical
 * code. Callbacks get the body text on success, the status code and body on an HTTP error, or code
 * 0 and the exception on a network failure.
 */
package fr.torrolix.helpers;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import fr.torrolix.BuildConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Client {

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType JPG
            = MediaType.parse("image/jpg");
    /**
     * One client for all instances, so they share its connection pool and threads.
     */
    private static OkHttpClient client = new OkHttpClient();
    /**
     * Static and replaced by each constructor with the application context; it is used only to
     * reach the main looper.
     */
    private static Context context;
    private Request.Builder requestBuilder;
    private MultipartBody.Builder multiPartBuilder = null;
    private Call call;

    public Client(Context c) {
        Log.d("Client", "Debug : false");
        requestBuilder = new Request.Builder();
        context = c.getApplicationContext();

        // addHeader appends, so setHeader with one of these names sends that header twice;
        // deleteHeader removes every value for a name.
        requestBuilder.addHeader("NM-Application-ID", "YOUR_APPLICATION_ID");
        requestBuilder.addHeader("APP-OS", "android");

        // The Authorization header is added only in debug builds.
        if (BuildConfig.IS_DEBUG) {
            requestBuilder.addHeader("Authorization", getCredentials());
        }

        requestBuilder.addHeader("APP-Build", "3.9.6");
        // The token is read once here, so a token changed later is not seen by this instance.
        requestBuilder.addHeader("NM-Access-Token", Helper.getAccessToken());
    }

    private String getCredentials(){
        final String user = "YOUR_USERNAME";
        final String password = "YOUR_PASSWORD";
        // NO_WRAP keeps the base64 text on a single line, as a header value needs.
        return "Basic " + Base64.encodeToString(String.format("%s:%s", user, password).getBytes(), Base64.NO_WRAP);
    }

    public static Client with(Context c) {
        return new Client(c);
    }

    public void cancel() {
        if (call != null)
            call.cancel();
    }

    /**
     * Parts are named img_0, img_1 and so on in list order, each sent as a JPEG file; the body is
     * posted at once, making the request a POST.
     */
    public void setMultiPart(List<byte[]> images) {
        multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int i = 0;
        for (byte[] image : images) {
            multiPartBuilder.addFormDataPart("img_" + i, "img_" + i + ".jpg", RequestBody.create(JPG, image));
            i++;
        }
        requestBuilder.post(multiPartBuilder.build());
    }

    public void setHeader(String key, String value) {
        requestBuilder.addHeader(key, value);
    }

    public void setHeaders(Map<String, String> headers) {
        for (String key : headers.keySet()) {
            requestBuilder.addHeader(key, headers.get(key));
        }
    }

    /**
     * A null body leaves the method as it was, which is GET on a fresh builder.
     */
    public void setPostContent(RequestBody postContent) {
        if (postContent != null)
            requestBuilder.post(postContent);
    }

    public void setPutContent(String putContent) {
        if (putContent != null)
            requestBuilder.put(RequestBody.create(JSON, putContent));
    }

    /**
     * Sends PUT with an empty JSON body.
     */
    public void setPutContent() {
        requestBuilder.put(RequestBody.create(JSON, ""));
    }

    public void setDelete() {
        requestBuilder.delete();
    }

    public void setDeleteContent(String deleteContent) {
        if (deleteContent != null)
            requestBuilder.delete(RequestBody.create(JSON, deleteContent));
    }

    public void setPostForm(Map<String, String> content) {
        FormBody.Builder b = new FormBody.Builder();
        for (String key : content.keySet()) {
            b.add(key, content.get(key));
        }
        requestBuilder.post(b.build());
    }

    public void get(String url, ClientCallback callback) {
        request(url, callback);
    }

    public void post(String url, ClientCallback callback) {
        request(url, callback);
    }

    public void put(String url, ClientCallback callback) {
        request(url, callback);
    }

    /**
     * Forces DELETE without a body, overriding any method chosen earlier.
     */
    public void delete(String url, ClientCallback callback) {
        requestBuilder.delete();
        request(url, callback);
    }

    public void deleteHeader(String key) {
        requestBuilder.removeHeader(key);
    }

    private void request(String url, final ClientCallback callback) {
        requestBuilder.url(url);
        // call is kept so cancel can stop it; a second send on the same Client replaces the
        // reference.
        call = client.newCall(requestBuilder.build());

        final Handler mainHandler = new Handler(context.getMainLooper());

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Code 0 with a null body marks a transport failure rather than an HTTP
                        // status.
                        if (callback != null)
                            callback.onFailure(0, null, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, on OkHttp's worker thread, so no network read happens on
                // the main thread; only the finished text is posted.
                final String resp = response.body().string();
                if (response.isSuccessful()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onSuccess(resp);
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any non-2xx status arrives here with its code and body, and the
                            // exception is null.
                            if (callback != null)
                                callback.onFailure(response.code(), resp, null);
                        }
                    });

                }
            }
        });
    }

    /**
     * Both methods run on the main thread; e is non-null only for network failures.
     */
    public interface ClientCallback {
        void onSuccess(String result);
        void onFailure(int code, String result, IOException e);
    }

}
