/*
 * Plays one Dailymotion video in a WebView by loading the embed page for its id, with the title
 * shown above it. The WebView is paused and resumed along with the activity, so playback stops
 * when the screen leaves the foreground.
 */
package fr.torrolix.articleDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import fr.torrolix.R;
import fr.torrolix.elements.NMActivity;

/**
 * Plays a Dailymotion video through its embed page, under the article title.
 */
public class ArticleVideoActivity extends NMActivity {

    private static final String VIDEO_KEY = "video";
    private static final String TITLE_KEY = "title";

    private WebView wv;

    public static void startVideoActivity(Context context, String dailymotionId, String title) {
        Intent intent = new Intent(context, ArticleVideoActivity.class);
        intent.putExtra(VIDEO_KEY, dailymotionId);
        intent.putExtra(TITLE_KEY, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_video);
        ((TextView) findViewById(R.id.tv_video_title)).setText(getIntent().getStringExtra(TITLE_KEY));
        wv = findViewById(R.id.wv_video);
        // The embed player needs JavaScript, and the WebChromeClient lets the WebView handle page
        // features such as HTML5 video.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient());
        // The id is appended as given: an id of x7abc gives a URL ending in /embed/video/x7abc.
        wv.loadUrl("https://www.dailymotion.com/embed/video/" + getIntent().getStringExtra(VIDEO_KEY));
    }

    @Override
    protected void onPause() {
        super.onPause();
        wv.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wv.onResume();
    }
}
