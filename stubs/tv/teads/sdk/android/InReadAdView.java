// Stand-in for the Teads SDK 4.x InReadAdView (not served here): an ad that never loads; load() reports
// onAdFailedToLoad to the listener on the main thread.
package tv.teads.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class InReadAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pid;
    private TeadsListener listener;

    public InReadAdView(Context context) {
        super(context);
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getPlacementId() {
        return String.valueOf(pid);
    }

    public void setListener(TeadsListener listener) {
        this.listener = listener;
    }

    public void load(AdSettings settings) {
        final TeadsListener l = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onAdFailedToLoad(new AdFailedReason());
            }
        });
    }

    /** Drops the listener and any report not yet delivered. */
    public void clean() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
