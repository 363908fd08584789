// Stand-in for the Outbrain SDK CustomTabActivityHelper (not served here): no Custom Tabs service is bound,
// so the fallback opens the link when given, else the Custom Tabs intent is launched as is.
package com.outbrain.OBSDK.ChromeCustomTabs;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public class CustomTabActivityHelper {

    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        if (fallback != null)
            fallback.openUri(activity, uri);
        else
            customTabsIntent.launchUrl(activity, uri);
    }
}
