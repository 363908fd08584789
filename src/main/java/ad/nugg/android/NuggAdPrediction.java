package ad.nugg.android;

import ad.nugg.android.Tasks.RCPredictionTask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Asks the nugg.ad "rc" endpoint for a prediction. The thematic, URL-encoded, is sent as the referrer
 * (nuggtg); the style is not sent. A survey URL in the answer is opened for the user. The listener is
 * called on the task's background thread.
 */
public class NuggAdPrediction {
    private final Listener listener;

    public NuggAdPrediction(Listener listener) {
        this.listener = listener;
    }

    public void retrievePrediction(Context context) {
        retrieve(context, null);
    }

    public void retrievePrediction(Context context, String thematic, String style) {
        retrieve(context, Uri.encode(thematic));
    }

    private void retrieve(Context context, String referrer) {
        final Context appContext = context.getApplicationContext();
        new RCPredictionTask(context, referrer, new RCPredictionTask.RCPredictionTaskListener() {
            @Override
            public void onShowSurvey(final String url) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });
            }

            @Override
            public void onResponse(JSONObject result) {
                listener.onResponse(result);
            }

            @Override
            public void onFailure(Exception exception) {
                listener.onError(exception);
            }
        }).execute();
    }

    public static class Listener {
        public void onResponse(JSONObject response) {
        }

        public void onError(Exception exception) {
        }
    }
}
