// Stand-in for the Markelys ViewPay SDK (not served here): no video ad is ever available; checkVideo()
// reports checkVideoErrorVP() and presentAd() reports errorVP(), on the main thread, to the activity given
// to init() when it implements ViewPayEventsListener.
package com.markelys.viewpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ViewPay {
    private static ViewPayEventsListener listener;

    public static void init(Activity activity, String viewPayId) {
        listener = activity instanceof ViewPayEventsListener ? (ViewPayEventsListener) activity : null;
    }

    public static void checkVideo() {
        final ViewPayEventsListener l = listener;
        if (l != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.checkVideoErrorVP();
                }
            });
    }

    public static void presentAd() {
        final ViewPayEventsListener l = listener;
        if (l != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.errorVP();
                }
            });
    }
}
