// Stand-in for the Outbrain SDK OBBridge (not served here): paid links are those on an outbrain.com host;
// web (http/https) links open in Custom Tabs.
package com.outbrain.OBSDK;

import android.content.Context;
import android.net.Uri;

public class OBBridge {
    public static void registerWithPartnerKey(Context context, String key) {
    }

    public static boolean isOutbrainPaidUrl(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && (host.equals("outbrain.com") || host.endsWith(".outbrain.com"));
    }

    public static boolean shouldOpenInCustomTabs(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }
}
