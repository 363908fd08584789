/*
 * Reports a list of products to the ut endpoint in the background and tells a listener whether it
 * succeeded. Each product becomes a products[<data>]=<AIDA>,<ttl> pair, and the data provider ID
 * follows as dpid. NuggAdConfig then adds the domain and advertising ID before ApiClient sends the
 * request synchronously. Listener calls run on the background thread.
 */
package ad.nugg.android.Tasks;

import ad.nugg.android.Config.AdvertisingIdConfig;
import ad.nugg.android.Config.NuggAdConfig;
import ad.nugg.android.Network.ApiClient;
import ad.nugg.android.UTProduct;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class UTTask extends AsyncTask<Void, Void, Void> {
    private UTProduct[] products;
    private WeakReference<Context> mWeakContext;
    private UTTaskListener listener;

    /**
     * products and listener are used without null checks, so both must be non-null.
     */
    public UTTask(Context context, UTProduct[] products, UTTaskListener listener) {
        this.listener = listener;
        this.products = products;
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Void... v) {
        Context context = mWeakContext.get();
        if (context == null) {
            // A collected Context ends the task with no listener call.
            return null;
        }

        StringBuilder productsString = new StringBuilder();

        for (UTProduct product : products) {
            String value = "";

            // -1 means no AIDA. AIDA 5 with ttl 30 gives "5,30", AIDA -1 with ttl 30 gives ",30",
            // and neither gives an empty value.
            if (product.getAIDA() != -1) {
                value = Integer.toString(product.getAIDA());
            }

            if (product.getTtl() != null) {
                value = value + "," + product.getTtl();
            }

            try {
                // Only the key is URL-encoded, so products[abc] becomes products%5Babc%5D; the
                // value is appended as it is. If encoding failed, that product would simply be
                // left out.
                productsString.append(URLEncoder.encode("products[" + product.getData() + "]", "UTF-8") + "=" + value);
                // The trailing & lets dpid follow directly; an empty products array leaves only
                // dpid=<id>.
                productsString.append("&");
            } catch(UnsupportedEncodingException e) {
                Log.d("Nugg.ad", "Error encoding product param name: " + e);
                e.printStackTrace();
            }
        }

        NuggAdConfig adConfig = new NuggAdConfig(context, null);
        String endpoint = "ut";
        // Two products, "a" with 5 and "b" with ttl 30, give
        // products%5Ba%5D=5&products%5Bb%5D=,30&dpid=<id>.
        String params = productsString.append("dpid=" + adConfig.getDataProviderId()).toString();

        String url;
        try {
            url = adConfig.getUrlString(endpoint, params);

            Log.d("Nugg.ad", "UT URL: " + url);

            new ApiClient(new ApiClient.ApiClientListener() {
                @Override
                public void onResponse(Response response) {
                    // isSuccessful means codes 200 to 299; any other code is reported as an
                    // IOException such as "HTTP 404".
                    if (response.isSuccessful()) {
                        Log.d("Nugg.ad", "UT Success");
                        listener.onResponse();
                    } else {
                        Log.d("Nugg.ad", "UT Fail");
                        listener.onFailure(new IOException("HTTP " + response.code()));
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.d("Nugg.ad", "UT Fail");
                    listener.onFailure(e);
                }
            }).execute(url);

        } catch (AdvertisingIdConfig.InterestBasedAdsDisabledException | GooglePlayServicesNotAvailableException e) {
            // Limited tracking or missing Play services skips the request and goes straight to
            // onFailure.
            listener.onFailure(e);
            e.printStackTrace();
        }

        return null;
    }

    public interface UTTaskListener {
        public void onResponse();
        public void onFailure(Exception exception);
    }
}
