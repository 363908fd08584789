/*
 * Shows one article inside an ArticleActivity: a top image with a caption that shrinks and fades
 * as the user scrolls, over a web view that renders the article as HTML built here. The Article
 * comes from the fragment arguments; onCreateView wires the views, starts the main image load and
 * sets up the scroll effects. onResume, visibility changes, font changes and each update result
 * all call buildArticle, which reads the advertising ID off the main thread and then loads the
 * HTML. Links tapped in the page go through ArticleClient, which sends paid recommendation links
 * to custom tabs or the web view and other URLs to overrideUrl. Every cast of getActivity() to
 * ArticleActivity means the fragment must be hosted by that activity.
 */
package fr.torrolix.articleDetail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.outbrain.OBSDK.ChromeCustomTabs.CustomTabActivityHelper;
import com.outbrain.OBSDK.OBBridge;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.Item;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.articles.ArticleBlock;
import fr.torrolix.beans.articles.ImageMedia;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.ArticleWebView;
import fr.torrolix.uiElements.NMScrollView;
import fr.torrolix.user.UserLoginActivity;

import java.util.List;

public class ArticleDetailFragment extends Fragment implements ArticleActivity.ArticleFragmentListener,ArticleDetailListener  {

    /**
     * Bundle key under which newInstance stores the Article and onCreate reads it back.
     */
    private static final String ARTICLE_KEY = "article";
    /**
     * Set only in onCreate from the arguments; most methods dereference it without a null check,
     * so the fragment must be created through newInstance.
     */
    private Article article;
    private View llCaption;
    private ImageView ivTop;
    private FrameLayout flWv;
    private ArticleWebView wv;

    private ArticleClient client;
    /**
     * Cleared after overrideUrl hands a URL to an external page and set again in onResume; while
     * false, shouldOverrideUrlLoading returns false for non-paid links and the web view loads them
     * itself.
     */
    private boolean canOpenPages = true;
    private FrameLayout flAction;
    /**
     * Guards the main action against re-entry from the action overlay and from taps on the image
     * area; mainAction resets it when it finishes.
     */
    private boolean actionDone = false;
    private NMScrollView sv;
    private FrameLayout flTop;




    /**
     * The article is stored as a Serializable argument rather than a field, so the framework can
     * hand it back to onCreate when it recreates the fragment.
     */
    public static ArticleDetailFragment newInstance(Article article) {
        ArticleDetailFragment fragment = new ArticleDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARTICLE_KEY,article);
        fragment.setArguments(args);
        return fragment;
    }

    public ArticleDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments can be absent if the fragment was built with the empty constructor, in which
        // case article stays null.
        if (getArguments() != null) {
            this.article = (Article) getArguments().getSerializable(ARTICLE_KEY);
        }
        // Registers for App-wide listener callbacks such as onFontChanged; onDestroy removes the
        // registration.
        App.listeners.add(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_article_detail, container, false);

        llCaption = v.findViewById(R.id.ll_article_detail_caption);
        ivTop = v.findViewById(R.id.iv_article_detail_top);
        flWv = v.findViewById(R.id.fl_article_detail_wv);
        wv = v.findViewById(R.id.wv_article_detail);
        flAction = v.findViewById(R.id.fl_article_detail_action);
        ImageView ivAction = v.findViewById(R.id.iv_article_detail_action);


        // A second tap while actionDone is true is ignored, so one open request is sent at a time.
        flAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionDone){
                    actionDone = true;
                    mainAction();
                }
            }
        });

        Helper.setColorFilter(getActivity(),(ImageView) v.findViewById(R.id.iv_article_detail_caption),R.color.colorAccent);


        // Returning false leaves the click listener above in charge of taps.
        flAction.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // Only VIDEO and DIAPORAMA articles show the action overlay, each with its own icon; other
        // formats leave the overlay as the layout defines it.
        switch (article.format) {
            case VIDEO:
                flAction.setVisibility(View.VISIBLE);
                Helper.setImageResource(getContext(), ivAction, R.drawable.ic_player);
                break;
            case DIAPORAMA:
                flAction.setVisibility(View.VISIBLE);
                Helper.setImageResource(getContext(), ivAction, R.drawable.ic_sheets_diapo);
                flAction.setBackgroundColor(Color.parseColor("#80000000"));
                break;
            default:
                break;
        }


        // One ArticleClient per view creation handles every navigation from the article page.
        client = new ArticleClient();
        wv.setWebViewClient(client);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);

        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setAllowFileAccessFromFileURLs(false);
        wv.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // loadMainImage reports to the activity when the image is ready or has failed, so the
        // activity can show the article in either case.
        loadMainImage();
        buildCaption(v);

        sv = v.findViewById(R.id.sv_article_detail);

        // Drives the header effects from the scroll offset: the image moves at half the scroll
        // speed and its height shrinks, the caption follows the scroll and fades out, and the
        // activity's ads are toggled.
        sv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            final float ivHeight = getResources().getDimensionPixelSize(R.dimen.article_iv_height);

            // Caption's resting Y, captured on the first scroll event; -1 means not yet read.
            float baseY = -1;

            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int newScroll, int oldScrollX, int oldScroll) {

                if (baseY < 0)
                    baseY = llCaption.getY();

                float captionY = baseY - newScroll;
                // Caption fades as it nears the top: with baseY 500, newScroll 400 and caption
                // height 200, captionY is 100 and alpha is 0.5; above its own height from the top
                // it stays fully opaque.
                float alpha = captionY <= llCaption.getHeight() ? ((captionY)/(llCaption.getHeight())) : 1;

                float coef = 1;

                if (captionY <= ivTop.getHeight()){
                    // Shrinks the image by up to 40% of the scrolled ratio: image height 600 and
                    // newScroll 300 give 1 - 0.5 * 0.4 = 0.8.
                    coef = 1 - (newScroll / (float) ivTop.getHeight()) * 0.4f;
                }

                // Once the scroll passes the whole top block, its height plus the top margin set
                // below, the activity hides its ads; scrolling back above that point shows them
                // again.
                if (Math.abs(newScroll) >= flTop.getHeight() + ((FrameLayout.LayoutParams) flTop.getLayoutParams()).topMargin) {
                    ((ArticleActivity) getActivity()).hideAds();
                } else {
                    ((ArticleActivity) getActivity()).showAds();
                }

                // Keeps the height factor within 0.8 to 1, so the image never drops below 80% of
                // its full height and never grows past it, even for negative overscroll values.
                if (coef <= 0.8f){
                    coef = 0.8f;
                } else if (coef > 1){
                    coef = 1;
                }

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (ivHeight * coef));
                ivTop.setLayoutParams(lp);
                // A zero duration makes the animate call an immediate move on every scroll event.
                ivTop.animate().y(-newScroll * 0.5f).setDuration(0).start();

                if (llCaption.getVisibility() != View.GONE)
                    llCaption.animate().alpha(alpha).y(captionY).setDuration(0).start();
            }
        });

        // Feeds web view touches to the activity's gesture detector and reports each release via
        // onUp.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                ((ArticleActivity)getActivity()).gestureDetector.onTouchEvent(motionEvent);
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    ((ArticleActivity)getActivity()).onUp();
                    // A release whose raw screen Y lies within the top image's height counts as a
                    // tap on the image and runs the main action, consuming the event.
                    if (motionEvent.getRawY() < ivTop.getHeight() && !actionDone) {
                        flAction.callOnClick();
                        return true;
                    }
                }

                return false;
            }
        });

        // Same forwarding for the scroll view, without the image-tap check; returning false keeps
        // normal scrolling.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                ((ArticleActivity)getActivity()).gestureDetector.onTouchEvent(motionEvent);
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    ((ArticleActivity)getActivity()).onUp();
                }

                return false;
            }
        });

        // The top block and the web view content are pushed down by the height of the activity's
        // liv view, so nothing starts under it.
        flTop = v.findViewById(R.id.fl_article_top);
        ((FrameLayout.LayoutParams) flTop.getLayoutParams()).topMargin = ((ArticleActivity) getActivity()).liv.getHeight();
        flWv.setPadding(0, ((ArticleActivity) getActivity()).liv.getHeight(), 0 , 0);

        // Only the first thematic is reported, and only when the configuration has been loaded.
        if (!article.thematics.isEmpty() && App.config != null && App.config.nuggadConfiguration != null) {
            App.config.nuggadConfiguration.reportForThematic(getActivity(), article.thematics.get(0));
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Delegates to the custom scroll view so the activity can lock scrolling during its own
     * gestures.
     */
    public void enableScroll(boolean enable) {
        sv.enableScrolling(enable);
    }

    @Override
    public void onPause() {
        super.onPause();
        wv.onPause();
    }


    /**
     * Every override except the last two only calls the superclass; the page background goes
     * transparent once loading finishes, and navigations are routed as below.
     */
    private class ArticleClient extends WebViewClient {

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            wv.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Paid recommendation links are always consumed here: opened in a custom tab when the
            // SDK asks for it, otherwise loaded into this web view.
            if (OBBridge.isOutbrainPaidUrl(url)){
                if (OBBridge.shouldOpenInCustomTabs(url)) {
                    openRecommendationInCustomTabs(url);
                    return true;
                } else {
                    wv.loadUrl(url);
                    return true;
                }
            }
            return canOpenPages ? overrideUrl(url) : false;
        }
    }

    /**
     * From Jelly Bean on, tries a Chrome custom tab, with a fallback that opens the URL through
     * Helper.openURL; older versions go straight to Helper.openURL.
     */
    private void openRecommendationInCustomTabs(String url) {
        Uri uri = Uri.parse(url);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, uri, new CustomTabActivityHelper.CustomTabFallback() {
                @Override
                public void openUri(Activity activity, Uri uri) {
                    Helper.openURL(activity, uri.toString());
                }
            });
        } else {
            Helper.openURL(getActivity(), uri.toString());
        }
    }

    /**
     * Runs the format's action: VIDEO plays the article's video block with the provider string
     * "dailymotion" or "youtube" and reports the play to analytics, and DIAPORAMA opens the
     * gallery at the first image when there is at least one.
     */
    private void mainAction(){
        switch (article.format) {
            case VIDEO:
                ArticleBlock ab = article.getVideoBlock();
                if (ab != null) {
                    if (ab.provider.equals("dailymotion")) {
                        AnalyticsReporter.reportAction(getActivity(), "lecture_video", String.format("article_%s", article.title),String.format("%s_%s", ab.provider, ab.description), article.id);
                        String videoID = ab.getDailyMotionID();
                        // No player opens when no ID can be read from the block.
                        if (videoID != null)
                            ArticleVideoActivity.startVideoActivity(getContext(), videoID, article.title);


                    } else if (ab.provider.equals("youtube")) {
                        AnalyticsReporter.reportAction(getActivity(), "lecture_video", String.format("article_%s", article.title),String.format("%s_%s", ab.provider, ab.description), article.id);
                        Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), App.ytApiKey, ab.getYoutubeID());
                        startActivity(intent);
                    }
                }
                break;
            case DIAPORAMA:
                List<ImageMedia> images = article.galleryImages();
                if (!images.isEmpty())
                    ArticleGalleryActivity.startPhotoGallery(getActivity(), 0, images);
                break;
            default:
                break;
        }

        // Reset after the start calls return, so a later tap can start the action again.
        actionDone = false;
    }

    /**
     * True when the scroll view is within 50 px of the bottom of the web view: wv height 3000, sv
     * height 1000 and scrollY 1960 give 2000 <= 2010. Always false below KitKat.
     */
    public boolean canCloseUp(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && wv.getHeight() - sv.getHeight() <= sv.getScrollY() + 50;
    }

    /**
     * True when the scroll view is within 50 px of the top; always false below KitKat.
     */
    public boolean canCloseDown(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && sv.getScrollY() < 50;
    }

    /**
     * Handles in-app markers carried in the URL fragment and returns false for them; any other URL
     * opens in a separate page, blocks further overrides until onResume and is consumed.
     */
    private boolean overrideUrl(String url){

        if (url.contains("#reload_data")){
            updateArticle();
            return false;
        }

        if (url.contains("#go_connect")){
            UserLoginActivity.startUserLogin(getActivity());
            return false;
        }

        if (url.contains("#go_subscribe")){
            Helper.openUrlForSlug(getContext(), "subscribe" );
            return false;
        }

        Helper.showWebPage(getActivity(), url, null);
        canOpenPages = false;
        return true;
    }

    /**
     * Without a main image the placeholder is shown and the activity is told at once; otherwise
     * the bitmap loads through a Glide target and success and failure both notify the activity.
     */
    private void loadMainImage(){

        if (article.getMainImage(getActivity()) == null){
            ivTop.setImageResource(R.drawable.ph);
            onImageLoaded();
        } else {
            Log.d("ArticleImage", "loadMainImage");
            article.setMainImage(getActivity(), new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    if (bitmap != null)
                        ivTop.setImageBitmap(bitmap);
                    Log.d("ArticleImage", "onBitmapLoaded");
                    onImageLoaded();
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    onImageLoaded();
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }

    }

    /**
     * The image callback can arrive after the fragment is detached, so the activity is checked
     * before it is used.
     */
    private void onImageLoaded(){
        if (getActivity() != null) {
            ((ArticleActivity) getActivity()).setImageLoaded(article);
            ((ArticleActivity) getActivity()).showArticle();
        }
    }

    /**
     * Rebuilds the page at once from the data held, with ads only for the activity's first
     * article, then asks for fresh data, whose result rebuilds it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        wv.onResume();
        canOpenPages = true;

        buildArticle(false,false, ((ArticleActivity)getActivity()).isFirstArticle(article));

        updateArticle();

        AnalyticsReporter.reportAction(getActivity(), "consultation_article",article.title);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Log.d("userVisible", "is : " + isVisibleToUser);

        // A page that becomes visible is rebuilt with ads.
        if (article != null && isVisibleToUser) {
            buildArticle(false, false, true);
        }
    }

    /**
     * On success the page is rebuilt normally; on failure it is rebuilt with the fail button.
     * Either way ads are included only when the activity says this is its current article.
     */
    private void updateArticle(){
        Log.d("Outbrain", "updateArticle article : " +(article != null ? article.title : "null"));
        article.update(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {
                if (getActivity() != null)
                    buildArticle(false, false, ((ArticleActivity) getActivity()).isCurrentArticle(article) );
            }

            @Override
            public void onFailure() {
                if (getActivity() != null)
                    buildArticle(true, false, ((ArticleActivity) getActivity()).isCurrentArticle(article));
            }
        });
    }

    /**
     * Shows the caption block only when the main image has a formatted caption; a missing image
     * gives no caption and hides the block, and the author falls back to an empty string.
     */
    public void buildCaption(View v){

        String caption = article.mainImage != null ? article.mainImage.getFormattedCaption() : null;
        String auth = article.mainImage != null && !article.mainImage.author.isEmpty() ? article.mainImage.author : "";

        if (caption != null){
            v.findViewById(R.id.ll_article_detail_caption).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tv_article_detail_caption_title)).setText(caption);
            ((TextView) v.findViewById(R.id.tv_article_detail_caption_author)).setText(auth);
        } else {
            v.findViewById(R.id.ll_article_detail_caption).setVisibility(View.GONE);
        }

    }

    /**
     * fail replaces the body with a retry button, premium is passed to the article's style, and
     * showAd both reads the advertising ID and appends the ad markup.
     */
    private void buildArticle(final boolean fail, final boolean premium, final boolean showAd) {

        if (article != null) {
            Log.d("articleFragment", "buildArticle : " + showAd + " title : " +article.title);
        }

        // Skipped when the fragment is not attached, since the HTML build needs the activity.
        if (!isAdded() || article == null)
            return;

        // The advertising ID lookup cannot run on the main thread, so it runs in the background
        // and the HTML is built and loaded back on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                if (article == null)
                    return null;

                if (showAd) {
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                        // The ID is stored only when the user has not limited ad tracking;
                        // otherwise App.adId keeps its earlier value.
                        if (idInfo != null && !idInfo.isLimitAdTrackingEnabled())
                            App.adId = idInfo.getId();

                    } catch (Exception e) {
                        e.printStackTrace();
                        App.adId = "null";
                    }
                }

                // Always returns null; the ID is passed on through App.adId, which the ad markup
                // generators can read.
                return null;
            }

            @Override
            protected void onPostExecute(String adId) {
                super.onPostExecute(adId);

                try {
                    String html = "";

                    html += article.style(getActivity(), premium);

                    html += "<div class='header'></div>";
                    html += "<div class='body'>";

                    html += "<p class='title'>" + article.title.toUpperCase() + "</p>";
                    html += "<hr>";


                    html += "<p class='subtitle'><b class='for'>Par </b><b class='author_name'>" + article.credits.name + "</b>";
                    html += "<br><b class='date'>Le " + Helper.SDF_VH.format(article.publishedAt) + " <span class='dot'>&#9679;</span> MàJ " + Helper.SDF_VH.format(article.updatedAt) + "</b></p>";
                    html += "<p class='desc'>" + article.excerpt + "</p>";

                    // A failed update shows only the fail button, a restricted article only its
                    // teaser, and otherwise every block is rendered, followed by the tags.
                    if (fail)
                        html += article.addFailBtn();
                    else if (article.restricted())
                        html += article.addTeaser(false);
                    else {
                        for (ArticleBlock ab : article.blocks)
                            html += ab.render(getActivity());

                        html += "<div class='tag_container'>";

                        for (Item tag : article.tags)
                            html += "<span class='footer_tag'>#" + tag.name + "</span>";

                        html += "</div>";
                    }

                    if (showAd) {

                        html += App.config.ligatusConfiguration.generate();
                        html += App.config.outBrainConfiguration.generate(article);

                        Log.d("Outbrain", "load outbrain : " + article.title);

                    }


                    // The page is loaded without a base URL, so protocol-relative script URLs are
                    // made absolute https here.
                    html = html.replace("//platform.twitter.com", "https://platform.twitter.com");

                    // Turns the "#reload" link into an http URL so tapping it is a navigation that
                    // reaches shouldOverrideUrlLoading, where overrideUrl looks for
                    // "#reload_data".
                    html = html.replace("#reload", "http://#reload");

                    // KitKat and later load the HTML with a null base URL; older versions first
                    // load about:blank and then call loadData.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        wv.loadDataWithBaseURL(null, html, "text/HTML; charset=UTF-8", "UTF-8", null);
                    } else {
                        wv.loadUrl("about:blank");
                        wv.loadData(html, "text/HTML; charset=UTF-8", "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.execute();
    }

    /**
     * Font changes rebuild the page with ads when the fragment is attached.
     */
    @Override
    public void onFontChanged() {

        if (!isAdded())
            return;

        buildArticle(false, false, true);
    }

    /**
     * Stops the web view's current load.
     */
    public void stopLoading() {
        wv.stopLoading();
    }

    @Override
    public void onDestroy() {
        // Ends the registration made in onCreate.
        super.onDestroy();
        App.listeners.remove(this);
    }

    @Override
    public void onTransitionEnded() {

    }
}
