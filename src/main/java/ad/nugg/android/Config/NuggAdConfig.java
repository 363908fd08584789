/*
 * Reads the SDK's app, domain, data provider and network IDs from string resources through a
 * weakly held Context, and assembles request URLs from them. The one-argument getUrlString builds
 * the network, app and referrer parameters and delegates to the two-argument form. That form
 * fetches the advertising ID before anything else and appends it as tok, so both forms block and
 * share its exceptions.
 */
package ad.nugg.android.Config;

import ad.nugg.android.R;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.lang.ref.WeakReference;

public class NuggAdConfig {
    /**
     * Held weakly so this config does not keep the Context alive; once it is collected, each
     * getter returns null and getUrlString returns null.
     */
    public WeakReference<Context> mWeakContext;
    /**
     * Optional; when it is null or empty, the nuggtg parameter is left out.
     */
    public String mReferrer;

    public NuggAdConfig(Context context, String referrer) {
        mWeakContext = new WeakReference<>(context);
        mReferrer = referrer;
    }

    public String getAppId() {
        String appId = null;
        Context context = mWeakContext.get();

        if (context != null) {
            appId = context.getResources().getString(R.string.nugg_app_id);
        }

        return appId;
    }

    public String getDomain() {
        String domain = null;
        Context context = mWeakContext.get();

        if (context != null) {
            domain = context.getResources().getString(R.string.nugg_domain);
        }

        return domain;
    }

    public String getDataProviderId() {
        String dataProviderId = null;
        Context context = mWeakContext.get();

        if (context != null) {
            dataProviderId = context.getResources().getString(R.string.nugg_data_provider_id);
        }

        return dataProviderId;
    }

    public String getNetworkId() {
        String networkId = null;
        Context context = mWeakContext.get();

        if (context != null) {
            networkId = context.getResources().getString(R.string.nugg_networkid);
        }

        return networkId;
    }

    // Builds "<domain>/<endpoint>?<params>&tok=<advertising id>"
    public String getUrlString(String endpoint, String params)
            throws AdvertisingIdConfig.InterestBasedAdsDisabledException, GooglePlayServicesNotAvailableException
    {
        String url = null;
        Context context = mWeakContext.get();

        if (context == null) {
            return null;
        }

        // Fetched before the URL is assembled, so limited tracking or missing Play services throws
        // and no URL is built.
        String advertisingID = AdvertisingIdConfig.getAdvertisingId(context);

        url = getDomain();
        // For domain D, endpoint "fc" and params "counter=1", the result is
        // D/fc?counter=1&tok=<id>.
        url += "/" + endpoint + "?";
        url += params;
        url += "&tok=" + advertisingID;

        return url;
    }

    public String getUrlString(String endpoint) throws AdvertisingIdConfig.InterestBasedAdsDisabledException,
        GooglePlayServicesNotAvailableException
    {
        String params = "";

        // Values are appended as they are; network 7, app 3 and referrer r give
        // nuggn=7&nuggsid=3&nuggtg=r.
        params += "nuggn=" + getNetworkId();
        params += "&nuggsid=" + getAppId();

        // TextUtils.isEmpty treats null and "" alike.
        if (!TextUtils.isEmpty(mReferrer)) {
            params += "&nuggtg=" + mReferrer;
        }

        Log.d("nugg.ad", "params are " + params);

        return getUrlString(endpoint, params);
    }

}
