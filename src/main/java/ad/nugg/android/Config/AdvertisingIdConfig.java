/*
 * Fetches the device advertising ID through Google Play services and refuses it when the user has
 * limited ad tracking. The method checks that Play services is available before reading the ID
 * info. A limited-tracking flag raises InterestBasedAdsDisabledException. Any other path that
 * yields no ID ends in GooglePlayServicesNotAvailableException, which carries the availability
 * status code.
 */
package ad.nugg.android.Config;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdConfig {

    public static String getAdvertisingId(Context context)
        throws InterestBasedAdsDisabledException, GooglePlayServicesNotAvailableException
    {
        int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if (isAvailable == ConnectionResult.SUCCESS) {
            AdvertisingIdClient.Info idInfo = null;

            //Get the advertising ID
            try {
                if (context != null) {
                    // This is a blocking call into Play services; each caller in this document
                    // reaches it from an AsyncTask background thread.
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    Log.d("Nugg.ad", "Got ID Client");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Nugg.ad", "IOException with Advertising ID");
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                Log.d("Nugg.ad", "Play not available");
            } finally {
                // This block also runs after either catch, so a failed lookup leaves idInfo null
                // and control falls through to the final throw.
                try {
                    if (idInfo != null) {
                        if (idInfo.isLimitAdTrackingEnabled()) {
                            throw new InterestBasedAdsDisabledException();
                        }

                        return idInfo.getId();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.d("Nugg.ad", "Play not available");
                }
            }
        }

        // Reached when Play services is unavailable, when the context is null or when the lookup
        // failed; in the last two cases the status passed is ConnectionResult.SUCCESS.
        throw new GooglePlayServicesNotAvailableException(isAvailable);
    }

    /**
     * Checked exception with no message, thrown only when limit-ad-tracking is on.
     */
    public static class InterestBasedAdsDisabledException extends Exception {}

}
