/*
 * Shows one article in a WebView under a parallax header image and a caption overlay, building the
 * article's HTML in code and loading it into the WebView. setArticle stores the article, fills the
 * header and caption, renders a first version without ads and then asks the article to update
 * itself; the update callback builds again, with ads when the hosting ArticleDetailActivity
 * reports it as the current article. buildArticle looks up the advertising id on an IO thread,
 * then assembles the HTML on the main thread and loads it. forceReload and loadedAds decide
 * whether a rebuild runs: once ads are loaded, later builds are skipped unless forceReload is set
 * or a ViewPay ad was watched. Links and JavaScript calls from the page are routed to reload,
 * login, subscription or an external page.
 */
package fr.torrolix.uiElements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.markelys.viewpay.ViewPay;
import com.outbrain.OBSDK.ChromeCustomTabs.CustomTabActivityHelper;
import com.outbrain.OBSDK.OBBridge;

import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.articleDetail.ArticleDetailListener;
import fr.torrolix.articleDetail.ArticleGalleryActivity;
import fr.torrolix.articleDetail.ArticleVideoActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.Item;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.articles.ArticleBlock;
import fr.torrolix.beans.articles.ImageMedia;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.teads.webviewhelper.SyncWebViewTeadsAdView;
import fr.torrolix.user.UserLoginActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import tv.teads.sdk.android.AdFailedReason;
import tv.teads.sdk.android.AdSettings;
import tv.teads.sdk.android.InReadAdView;
import tv.teads.sdk.android.TeadsListener;

public class ArticleView extends FrameLayout
        implements SyncWebViewTeadsAdView.Listener, ArticleDetailListener {
    /**
     * Set by setArticle; buildArticle returns without doing anything while it is null.
     */
    public Article article;
    /**
     * Optional; when set, every scroll event publishes whether the page has scrolled at least half
     * the WebView's height past the caption's starting position.
     */
    private PublishSubject<Boolean> headerSubject;
    private ArticleWebView wv;
    private InReadAdView mAdView;
    private ImageView ivAction, ivTop;
    private View llCaption;
    /**
     * Blocks repeated taps on the action button: set on click and cleared again at the end of
     * mainAction.
     */
    private boolean actionDone = false;
    /**
     * True once a build has requested ads for the current article; setArticle resets it,
     * buildArticle uses it to skip rebuilds, and onPageFinished uses it to decide whether to
     * inject the Teads script.
     */
    private boolean loadedAds = false;
    private SyncWebViewTeadsAdView mWebviewHelperSynch;
    /**
     * One-shot flag that lets the next buildArticle run even after ads were loaded; buildArticle
     * clears it as soon as it reads it.
     */
    public boolean forceReload = false;
    /**
     * Holds the user-state subscription and one subscription per build; after it is disposed on
     * detach, RxJava disposes anything added later at once, so a build started afterwards never
     * loads HTML.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Every constructor delegates to init, so the layout, listeners and WebView settings are the
     * same however the view is created.
     */
    public ArticleView(Context context) {
        super(context);
        init();
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setHeaderSubject(PublishSubject<Boolean> headerSubject) {
        this.headerSubject = headerSubject;
    }

    /**
     * Inflates the layout into this view and registers the view in App.listeners, where it stays
     * until onDetachedFromWindow removes it.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.article_detail_view, this, true);
        App.listeners.add(this);
        // Any change of user state forces a rebuild with ads requested, so restricted content
        // appears or disappears without reopening the article.
        disposable.add(App.onUserStateChanged.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                forceReload = true;
                buildArticle(false, false, true, false);
            }
        }));

        llCaption = findViewById(R.id.ll_article_detail_caption);
        ivTop = (ImageView) findViewById(R.id.iv_article_detail_top);
        ivAction = (ImageView) findViewById(R.id.iv_article_detail_action);
        ivAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before mainAction runs, so a second tap before mainAction
                // finishes does nothing.
                if (!actionDone) {
                    actionDone = true;
                    mainAction();
                }
            }
        });
        setBackground(null);

        Helper.setColorFilter(getContext(), (ImageView)findViewById(R.id.iv_article_detail_caption), R.color.colorAccent);

        // The Teads ad view is created in code rather than taken from the layout, and the sync
        // helper ties it to the WebView; this view receives the helper's callbacks, such as
        // onHelperReady.
        mAdView = new InReadAdView(getContext());
        wv = (ArticleWebView) findViewById(R.id.wv_article_detail);
        mWebviewHelperSynch = new SyncWebViewTeadsAdView(wv, mAdView, ArticleView.this, App.getConfig(getContext()).teadsConfiguration.tagId);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("Outbrain", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // The client keeps its own reference to the sync helper so that onPageFinished can inject
        // the ad script.
        wv.setWebViewClient(new ArticleClient(mWebviewHelperSynch));
        // Exposes WebAppInterface to page scripts as the global object "app".
        wv.addJavascriptInterface(new WebAppInterface(), "app");
        wv.setBackgroundColor(Color.TRANSPARENT);

        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Drives the header from the page's scroll. Example: caption height 100, baseY 500,
        // scrollY 450 gives y = 50 and alpha 0.5; with an image height of 300 the scale is 1 - 1.5
        // * 0.4 = 0.4, which is clamped to 0.8.
        wv.setOnScrollChangeListener(new ArticleWebView.OnScrollChangeListener() {
            final float ivHeight = getResources().getDimensionPixelSize(R.dimen.article_iv_height);
            // Caption Y captured on the first scroll event and reused afterwards; -1 means it has
            // not been captured yet.
            float baseY = -1;

            @Override
            public void onScrollChange(WebView v, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                float alpha = 1f;
                float scale = 1f;
                float y = 0;

                Log.d("Scroll", "Old "+oldScrollY + " new "+scrollY);
                if (baseY < 0)
                    baseY = llCaption.getY();

                // Caption position that follows the scroll: it moves up one pixel per pixel
                // scrolled.
                y = baseY-scrollY;

                // Alpha stays 1 until the caption's top comes within its own height of the top
                // edge, then falls in proportion.
                if (y <= llCaption.getHeight()) {
                    alpha = y / llCaption.getHeight();
                }
                if (y <= ivTop.getHeight()) {
                    scale = 1 - (scrollY / (float) ivTop.getHeight()) * 0.4f;
                }

                Log.d("BillingIAP", "y : "+y+" max : "+wv.getHeight() + " type : "+article.type);
                // Native ad articles never publish header state.
                if (headerSubject != null && article.type != Article.ArticleType.NATIVE_AD)
                    headerSubject.onNext((-y >= wv.getHeight() / 2.));

                // Keeps the scale between 0.8 and 1, so the image never shrinks below 80 percent
                // of its dimension height.
                scale = scale <= 0.8f ? 0.8f : (scale > 1f ? 1f : scale);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (ivHeight * scale));
                ivTop.setLayoutParams(params);
                // Moves the image up at half the scroll speed for the parallax effect; a zero
                // duration applies the position at once.
                ivTop.animate()
                        .y(-scrollY*0.5f)
                        .setDuration(0)
                        .start();

                // A caption hidden by setArticle is left alone.
                if (llCaption.getVisibility() != View.GONE) {
                    llCaption.animate()
                            .alpha(alpha)
                            .y(y)
                            .setDuration(0)
                            .start();
                }
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);

        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setAllowContentAccess(true);
        //noinspection deprecation
        wv.getSettings().setAllowFileAccessFromFileURLs(false);
        //noinspection deprecation
        wv.getSettings().setAllowUniversalAccessFromFileURLs(false);

        wv.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, third-party cookies have to be allowed on each WebView; earlier
        // versions only have the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enable cookies in WebView (3rd party)
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
    }

    /**
     * Does nothing, not even attach the listener, unless Teads is enabled in the config with a
     * positive pid; buildArticle calls it at most once per article because it sets loadedAds
     * first.
     */
    public void setupTeads() {
        if (App.getConfig(getContext()).teadsConfiguration.enabled && App.getConfig(getContext()).teadsConfiguration.pid>0)
            mAdView.setPid(App.getConfig(getContext()).teadsConfiguration.pid);
        else
            return;

        // Listen for Teads In-Read ad events
        mAdView.setListener(new TeadsListener() {
            @Override
            public void onAdLoaded(float height) {
                // The slot is sized to the ad's height before the ad is displayed.
                mWebviewHelperSynch.updateSlot(height);
                mWebviewHelperSynch.displayAd();
            }

            @Override
            public void closeAd() {
                mWebviewHelperSynch.closeAd();
            }

            @Override
            public void onAdFailedToLoad(AdFailedReason reason) {
            }

            @Override
            public void onRatioUpdated(float newRatio) {
                mWebviewHelperSynch.updateSlot(newRatio - 0.2f);
            }
        });
    }

    /**
     * Methods called from page JavaScript as app.action(...); the WebView runs them on its own
     * thread, not on the UI thread.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void action(String action) {
            Log.d("Action", action);
            // Substring checks in order, first match wins; actions containing "#gal" are ignored,
            // and only the exact value "viewPay" shows a ViewPay ad.
            if (action.contains("#reload_data")) {
                updateArticle();
            } else if (action.contains("#go_connect")) {
                UserLoginActivity.startUserLogin((Activity) getContext(), 42);
            } else if (action.contains("#go_subscribe")) {
                OfferIAPActivity.Companion.start((Activity) getContext());
            } else if (!action.contains("#gal")) {
                if (action.equals("viewPay")) {
                    ViewPay.presentAd();
                }
            }
        }
    }

    private class ArticleClient extends WebViewClient {
        private SyncWebViewTeadsAdView mWebviewHelperSynch;

        ArticleClient(SyncWebViewTeadsAdView mWebviewHelperSynch) {
            this.mWebviewHelperSynch = mWebviewHelperSynch;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                              String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("Outbrain", "error : "+error.getDescription() + " code "+error.getErrorCode());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * The Teads script is injected only after setupTeads has run for this article; the
         * transparent background and the layer type are reapplied after every page load.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Inject the Teads JS into the webview once ads are loaded
            if (loadedAds) {
                mWebviewHelperSynch.injectJS();
            }

            wv.setBackgroundColor(Color.TRANSPARENT);
            // Hardware layers are used from KitKat on and software layers below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            super.onPageFinished(view, url);
        }

        /**
         * Outbrain paid links open in a custom tab or load in this WebView; any other URL goes to
         * overrideUrl. Returning true in both cases keeps the WebView from navigating by itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (OBBridge.isOutbrainPaidUrl(url)) {
                if (OBBridge.shouldOpenInCustomTabs(url))
                    openRecommendationInCustomTabs(url);
                else
                    wv.loadUrl(url);
                return true;
            }
            return overrideUrl(url);
        }
    }

    /**
     * Resets loadedAds, so ads can be set up again for the new article.
     */
    @SuppressWarnings("deprecation")
    public void setArticle(Article article) {
        loadedAds = false;
        this.article = article;

        AnalyticsReporter.reportAction((NMActivity)getContext(),
                "consultation_article", article.title);

        loadMainImage();

        String caption = article.mainImage != null ? article.mainImage.getFormattedCaption() : null;
        // When there is a main image its author must be non-null; an empty author gives an empty
        // author line.
        String authorName = article.mainImage != null && !article.mainImage.author.isEmpty() ? article.mainImage.author : "";

        // The caption block is shown only when the main image has a formatted caption.
        if (caption != null) {
            llCaption.setVisibility(VISIBLE);
            ((TextView)findViewById(R.id.tv_article_detail_caption_title)).setText(caption);
            ((TextView)findViewById(R.id.tv_article_detail_caption_author)).setText(authorName);
        } else llCaption.setVisibility(GONE);

        // Only VIDEO and DIAPORAMA show the action button; for other formats ivAction keeps
        // whatever the layout gives it.
        switch (article.format) {
            case VIDEO: ivAction.setVisibility(VISIBLE); Helper.setImageResource(getContext(), ivAction, R.drawable.ic_player); break;
            case DIAPORAMA: ivAction.setVisibility(VISIBLE); Helper.setImageResource(getContext(), ivAction, R.drawable.ic_sheets_diapo); ivAction.setBackgroundColor(Color.parseColor("#80000000")); break;
        }

        // Only the first thematic is reported, and only once the config with its nuggad section
        // has loaded.
        if (!article.thematics.isEmpty() && App.config != null && App.config.nuggadConfiguration != null) {
            App.config.nuggadConfiguration.reportForThematic(getContext(), article.thematics.get(0));
        }

        // The first build never requests ads, so loadedAds stays false and the build triggered by
        // updateArticle's callback still passes the gate.
        buildArticle(false, false, false, false);
        updateArticle();
    }

    @SuppressWarnings("deprecation")
    private void loadMainImage() {
        if (article.getMainImage(getContext()) == null) {
            ivTop.setImageResource(R.drawable.ph);
        } else {
            article.setMainImage(getContext(), ivTop);
        }
    }

    /**
     * Success builds the full article and failure builds with failed set; in both cases ads are
     * requested only when the host activity says this is the current article. The context must be
     * an ArticleDetailActivity.
     */
    private void updateArticle() {
        article.update(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {
                buildArticle(false, false, ((ArticleDetailActivity) getContext()).isCurrentArticle(article), false);
            }

            @Override
            public void onFailure() {
                buildArticle(true, false, ((ArticleDetailActivity) getContext()).isCurrentArticle(article), false);
            }
        });
    }

    /**
     * Gate example: after setArticle, a build with ads set marks loadedAds and sets up Teads; a
     * later build then returns early unless forceReload was set (reload, user change, font change)
     * or viewPayAdWatched is true.
     */
    public void buildArticle(final boolean failed, final boolean subscribers, final boolean ads, final boolean viewPayAdWatched) {
        if (article == null)
            return;
        Log.d("Article", "Restricted "+article.restricted() + " " + viewPayAdWatched + " "+article.title);
        if (forceReload) {
            forceReload = false;
        } else if (loadedAds && !viewPayAdWatched)
            return;

        if (ads && !loadedAds) {
            loadedAds = true;
            setupTeads();
        }

        ((ArticleDetailActivity)getContext()).onImageLoaded();

        // The HTML is built only after the ad-id lookup emits, on the main thread; the emitted
        // value itself is not used.
        disposable.add(getAdId(ads).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                try {
                    StringBuilder builder = new StringBuilder();
                    // Amp and canonical link tags carry the article's URLs into the page ahead of
                    // the styles and the body.
                    builder.append("<link rel='amphtml' href='" +
                            article.url + "'>");
                    builder.append("<link rel='canonical' href='" +
                            article.canonical + "'>");
                    builder.append(article.style((ArticleDetailActivity) getContext(), subscribers));
                    builder.append("<div class='header'></div><div class='body'>" +
                            "<p class='title'>" + article.title.toUpperCase() + "</p><hr>" +
                            "<p class='subtitle'>" +
                            "<b class='for'>Par </b>" +
                            "<b class='author_name'>" + article.credits.name + "</b>" +
                            "<br><b class='date'>Le " + Helper.SDF_VH.format(article.publishedAt) + " <span class='dot'>&#9679;</span> MàJ " + Helper.SDF_VH.format(article.updatedAt) + "</b>" +
                            "</p><p class='desc'>" + article.excerpt + "</p>");

                    // A failed update replaces the body with the article's retry button; no
                    // comment widget or ad markup is added in that case.
                    if (failed) {
                        builder.append(article.addFailBtn());
                    } else {
                        // The full blocks and tags are rendered when the article is not restricted
                        // or a ViewPay ad was watched; otherwise the teaser is shown, told whether
                        // ViewPay is available.
                        if (!article.restricted() || viewPayAdWatched) {
                            for (ArticleBlock child : article.blocks)
                                builder.append(child.render((ArticleDetailActivity)getContext()));
                            builder.append("<div class='tag_container'>");
                            for (Item tag : article.tags)
                                builder.append("<span class='footer_tag'>#" + tag.name + "</span>");
                            builder.append("</div>");
                        } else
                            builder.append(article.addTeaser(((ArticleDetailActivity)getContext()).viewPayAvailable));
                        builder.append("<br><div style='margin-left: 10px; margin-right: 10px;'><div class='BeOpinionWidget'></div><script> window.beOpinionAsyncInit = function() { BeOpinionSDK.init({ account: 'YOUR_BEOPINION_ACCOUNT_ID', }); BeOpinionSDK.watch(); } </script> <script async type='text/javascript' src='https://widget.beopinion.com/sdk.js'></script></div><br>");

                        // Ad markup is added only when the build requested ads.
                        if (ads) {
                            builder.append(App.config.ligatusConfiguration.generate());
                            builder.append(App.config.outBrainConfiguration.generate(article));
                        }
                    }

                    String html = builder.toString().replace("//platform.twitter.com", "https://platform.twitter.com").replace("#reload", "http://#reload");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        wv.loadDataWithBaseURL("http://localhost", html, "text/HTML; charset=UTF-8", "UTF-8", null);
                    } else {
                        wv.loadUrl("about:blank");
                        wv.loadData(html, "text/HTML; charset=UTF-8", "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Needs an Activity context; if it returns early here, actionDone stays true and the button
     * stays inactive.
     */
    private void mainAction() {
        if (!(getContext() instanceof Activity)) return;
        switch (article.format) {
            case VIDEO:
                ArticleBlock video = article.getVideoBlock();
                if (video != null) {
                    // Only dailymotion and youtube providers play; any other provider, or a
                    // missing video block, does nothing.
                    if (video.provider.equals("dailymotion")) {
                        AnalyticsReporter.reportAction((Activity) getContext(), "lecture_video", String.format("article_%s", article.title), String.format("%s_%s", video.provider, video.description), article.id);
                        String videoID = video.getDailyMotionID();
                        if (videoID != null)
                            ArticleVideoActivity.startVideoActivity(getContext(), videoID, article.title);
                    } else if (video.provider.equals("youtube")) {
                        AnalyticsReporter.reportAction((Activity) getContext(), "lecture_video", String.format("article_%s", article.title), String.format("%s_%s", video.provider, video.description), article.id);
                        Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity) getContext(), App.ytApiKey, video.getYoutubeID());
                        getContext().startActivity(intent);
                    }
                }
                break;
            case DIAPORAMA:
                List<ImageMedia> images = article.galleryImages();
                // The gallery opens at the first image, and only when there are images.
                if (!images.isEmpty())
                    ArticleGalleryActivity.startPhotoGallery(getContext(), 0, images);
                break;
        }
        // Clearing the flag here lets the button be tapped again once the activity has been
        // started.
        actionDone = false;
    }

    /**
     * Emits one value and completes: true when the lookup succeeded, false when it threw or ads
     * were not requested. The id is stored only when ad tracking is not limited; on failure
     * App.adId becomes the string "null". The lookup blocks, so it runs on the IO scheduler and
     * delivers on the main thread.
     */
    private Observable<Boolean> getAdId(final boolean ads) {
        return Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                        if (ads) {
                            try {
                                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                                if (idInfo != null && !idInfo.isLimitAdTrackingEnabled())
                                    App.adId = idInfo.getId();
                                e.onNext(true);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                App.adId = "null";
                                e.onNext(false);
                            }
                        } else e.onNext(false);
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Called by the sync helper once its slot is ready; the ad is loaded for the article's URL
     * unless the placement id is "0".
     */
    @Override
    public void onHelperReady(ViewGroup view) {
        if (!mAdView.getPlacementId().equals("0")) {
            mAdView.load(new AdSettings
                    .Builder()
                    .pageUrl(article.url) // Article URL
                    .build());
        }
    }

    /**
     * Checked in order, first match wins; anything else opens as a web page. It always returns
     * true, so the WebView never follows these links itself.
     */
    private boolean overrideUrl(String url) {
        Log.d("overrideUrl", "url : "+url);
        if (url.contains("#reload_data")) {
            // Setting forceReload lets the rebuild from updateArticle run even after ads were
            // loaded.
            forceReload = true;
            updateArticle();
        } else if (url.contains("#go_connect")) {
            UserLoginActivity.startUserLogin((Activity) getContext());
        } else if (url.contains("#go_subscribe")) {
            OfferIAPActivity.Companion.start((Activity) getContext());
        } else {
            Helper.showWebPage(getContext(), url, null);
        }
        return true;
    }

    /**
     * Uses a custom tab from Jelly Bean on; when no custom-tab provider can handle it, the
     * fallback opens the URL with Helper.openURL, as do older versions.
     */
    private void openRecommendationInCustomTabs(String url) {
        Uri uri = Uri.parse(url);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            //Setup the Custom Tabs intent builder
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            CustomTabActivityHelper.openCustomTab((Activity) getContext(), customTabsIntent, uri, new CustomTabActivityHelper.CustomTabFallback() {
                @Override
                public void openUri(Activity activity, Uri uri) {
                    Helper.openURL(activity, uri.toString());
                }
            });

        } else {
            Helper.openURL(getContext(), url);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing first stops pending builds from loading HTML into a detached WebView, before
        // the ad view is cleaned and this view leaves App.listeners.
        disposable.dispose();
        mAdView.clean();
        App.listeners.remove(this);
    }

    /**
     * Reached through App.listeners; forceReload makes the rebuild run even after ads were loaded,
     * so the page picks up the new font.
     */
    @Override
    public void onFontChanged() {
        forceReload = true;
        buildArticle(false, false, true, false);
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mWebviewHelperSynch.onConfigurationChanged();
    }
}
