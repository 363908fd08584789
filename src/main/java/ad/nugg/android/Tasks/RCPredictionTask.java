/*
 * Requests a prediction from the rc endpoint in the background and hands the JSON reply to a
 * listener. doInBackground builds the URL with the referrer and advertising ID, then runs
 * ApiClient synchronously. The anonymous ApiClient listener parses the body. When the body holds a
 * url field, it first offers a survey link with a fresh token via onShowSurvey, then passes the
 * remaining JSON to onResponse. All callbacks run on the task's background thread.
 */
package ad.nugg.android.Tasks;

import ad.nugg.android.Config.AdvertisingIdConfig;
import ad.nugg.android.Config.NuggAdConfig;
import ad.nugg.android.Network.ApiClient;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class RCPredictionTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<Context> mWeakContext;
    /**
     * Called without null checks, so it must be non-null.
     */
    private RCPredictionTaskListener mListener;
    private String mReferrer;

    public RCPredictionTask(Context context, String referrer, RCPredictionTaskListener listener) {
        mWeakContext = new WeakReference<>(context);
        mListener = listener;
        mReferrer = referrer;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context context = mWeakContext.get();
        if (context == null) {
            // A collected Context ends the task silently, with no listener call.
            return null;
        }

        NuggAdConfig adConfig = new NuggAdConfig(context, mReferrer);
        String rcURL;

        try {
            // The one-argument overload adds nuggn and nuggsid, plus nuggtg when a referrer is
            // set.
            rcURL = adConfig.getUrlString("rc");
        } catch (AdvertisingIdConfig.InterestBasedAdsDisabledException e) {
            mListener.onFailure(e);
            return null;
        } catch (GooglePlayServicesNotAvailableException e) {
            mListener.onFailure(e);
            return null;
        }

        ApiClient client = new ApiClient(new ApiClient.ApiClientListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The HTTP status is not checked, so any reply whose body is not a JSON object
                    // reaches onFailure through JSONException.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    Log.d("Nugg.ad", "API request was successful");

                    // A reply without a url key triggers no listener callback at all.
                    if (jsonResponse.has("url")) { // show the survey
                        final String url = jsonResponse.optString("url");

                        if (!TextUtils.isEmpty(url)) {
                            Context context = mWeakContext.get();

                            if (context != null) {
                                try {
                                    // The token is appended directly, so the server's url must
                                    // already end in ? or &; for example, S?a=1& becomes
                                    // S?a=1&tok=<id>.
                                    String formattedUrl = url + "tok=" + AdvertisingIdConfig.getAdvertisingId(context);
                                    mListener.onShowSurvey(formattedUrl);
                                } catch (AdvertisingIdConfig.InterestBasedAdsDisabledException e) {
                                    mListener.onFailure(e);
                                } catch (GooglePlayServicesNotAvailableException e) {
                                    mListener.onFailure(e);
                                }
                            }
                        }

                        // Removed after the survey step so onResponse gets only the other fields;
                        // this still runs when the url was empty or the token lookup failed.
                        jsonResponse.remove("url");
                        mListener.onResponse(jsonResponse);
                    }
                } catch (JSONException | IOException e) {
                    Log.d("Nugg.ad", "Prediction request failed");
                    mListener.onFailure(e);

                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                Log.d("Nugg.ad", "API request failed");
                mListener.onFailure(exception);
            }
        });

        Log.d("Nugg.ad", "API request = " + rcURL);
        client.execute(rcURL);

        return null;
    }

    public interface RCPredictionTaskListener {
        public void onShowSurvey(String url);
        public void onResponse(JSONObject result);
        public void onFailure(Exception exception);
    }
}
