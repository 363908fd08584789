package ad.nugg.android.Network;

import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class ApiClient {
    private ApiClientListener mListener;

    public ApiClient(ApiClientListener listener) {
        mListener = listener;
    }

    /**
     * Blocking call, so run it off the main thread; callbacks run on that same thread. Any HTTP
     * status goes to onResponse, and only I/O failures reach onError. A null listener drops both.
     * The body is closed once onResponse has returned.
     */
    public void execute(String url) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", Integer.toString(Build.VERSION.SDK_INT))
                .header("Cache-Control", "no-cache")
                .header("nuggad-android-sdk-version", "3.0.0")
                .header("Device", Build.MODEL)
                .build();

        try {
            Response response = client.newCall(request).execute();

            if (mListener != null) {
                mListener.onResponse(response);
            }
            response.body().close();
        } catch (IOException e) {
            if (mListener != null) {
                mListener.onError(e);
            }

            e.printStackTrace();
        }
    }

    public interface ApiClientListener {
        public void onResponse(Response response);
        public void onError(Exception exception);
    }
}
