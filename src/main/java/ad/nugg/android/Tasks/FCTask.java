/*
 * Sends a one-shot request to the fc endpoint from a background thread, encoding a completion flag
 * as a counter. The URL comes from NuggAdConfig, which adds the advertising ID. It is sent by an
 * ApiClient with no listener, so the response and any I/O error are dropped. A missing ID or
 * missing Play services only produces a log line.
 */
package ad.nugg.android.Tasks;

import ad.nugg.android.Config.AdvertisingIdConfig;
import ad.nugg.android.Config.NuggAdConfig;
import ad.nugg.android.Network.ApiClient;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.lang.ref.WeakReference;

public class FCTask extends AsyncTask<Void, Void, Void> {
    private Boolean mDidComplete;
    private WeakReference<Context> mWeakContext;

    public FCTask(Context context, Boolean didComplete) {
        mDidComplete = didComplete;
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context context = mWeakContext.get();
        // The Context may be collected before the task runs; then nothing is sent.
        if (context == null) {
            return null;
        }

        Log.d("Nugg.ad", "Do FC request with completion = " + mDidComplete);

        // true gives counter=99 and false gives counter=1; a null mDidComplete would throw on
        // unboxing.
        Integer counter = mDidComplete ? 99 : 1;
        // A null referrer means this request never carries nuggtg.
        NuggAdConfig adConfig = new NuggAdConfig(context, null);

        try {
            String endpoint = "fc";
            String params = "counter=" + counter;
            String fcURL = adConfig.getUrlString(endpoint, params);

            Log.d("Nugg.ad", "FC Url = " + fcURL);

            new ApiClient(null).execute(fcURL);
        } catch (AdvertisingIdConfig.InterestBasedAdsDisabledException e) {
            Log.e("Nugg.ad", "Interest based ads are not enabled");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("Nugg.ad", "Play services are not available");
        }

        return null;
    }
}
