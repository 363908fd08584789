// Stand-in for the YouTube Android Player API (not served here): a plain ACTION_VIEW intent for the video's
// watch page, carrying the API key as an extra.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class YouTubeStandalonePlayer {
    public static Intent createVideoIntent(Activity activity, String apiKey, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId))
                .putExtra("developer_key", apiKey);
    }
}
