/*
 * Shows a swipeable pager of articles, opened either on one article or on an index into a copy of
 * the app's current feed, with header and back/action buttons that animate in. onCreate reads the
 * intent, fills the articles list, starts the banner and interstitial ad requests for the starting
 * article, and then either plays a thumbnail-to-header image transition or sets up the pager at
 * once. ArticleAdapter builds one ArticleView per entry of articles, tagged with the article id,
 * which is how the click, page-change and ViewPay callbacks find the page to rebuild. Header state
 * comes from the pages through headerSubject, and App.onUserStateChanged resets the subscription
 * banner and ad visibility.
 */
package fr.torrolix.articleDetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.markelys.viewpay.ViewPay;
import com.markelys.viewpay.ViewPayEventsListener;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.uiElements.ArticleView;
import fr.torrolix.uiElements.LoadingItemView;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kotlin.Pair;

/**
 * Acts as its own click, page-change and ViewPay listener, so every callback below runs on this
 * activity's fields.
 */
public class ArticleDetailActivity extends NMActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        ViewPayEventsListener {

    public static final String ARTICLE_KEY = "article";
    private static final String LEFT_KEY = "left";
    private static final String TOP_KEY = "top";
    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";
    private static final String INDEX_KEY = "index";
    /**
     * Position of the previously selected page, starting at 0, used only to tell swipe direction
     * in onPageSelected.
     */
    private int lastPos;

    public static final String FILTER_KEY = "filter";
    public static final String VALUES_KEY = "values";

    private View ivBack;
    private ViewPager vp;
    public LoadingItemView liv;
    private Article article;
    public int index;
    /**
     * Backing list for ArticleAdapter: pager position n shows articles.get(n), so the list must
     * not change order while the pager is set.
     */
    private List<Article> articles = new LinkedList<>();
    private ImageView ivTransition;
    /**
     * Filled in onCreate with the font-size and share buttons; animateItems slides them in in this
     * order, each 50 ms after the one before.
     */
    private List<View> actions = new LinkedList<>();
    private Feed feed;
    private String filter;

    private ConstraintLayout clSubscription;
    private View vLineSub;

    private List<String> values;
    private CallbackManager callbackManager;
    /**
     * True only between onResume and onPause; a loaded interstitial is shown only if this is true
     * when loading finishes.
     */
    private boolean canPresentInter = false;

    private PublisherInterstitialAd mInterstitialAd;
    private PublisherAdView adView;

    /**
     * Pages push booleans here; onCreate subscribes with distinctUntilChanged, so only a change of
     * value animates the header.
     */
    private PublishSubject<Boolean> headerSubject = PublishSubject.create();

    /**
     * Start article activity
     * @param activity (Activity)
     * @param index (int)
     * @param filter (String)
     * @param values (List<String>)
     */
    public static void startArticleActivity(Activity activity, int index, String filter, List<String> values) {
        // Opens the pager on position index of the feed copy, with the bottom-in/top-out window
        // animation.
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra(INDEX_KEY, index);
        intent.putExtra(FILTER_KEY, filter);
        intent.putStringArrayListExtra(VALUES_KEY, new ArrayList<>(values));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Start article activity with an image transition from the given thumbnail bounds
     * @param activity (Activity)
     * @param index (int)
     * @param top (int)
     * @param left (int)
     * @param width (int)
     * @param height (int)
     * @param filter (String)
     * @param values (List<String>)
     */
    public static void startArticleActivity(Activity activity, int index, int top, int left, int width, int height, String filter, List<String> values) {
        // loadInterstitial and the banner request read App.config directly. After this, they
        // depend on App.config being set again before onCreate reaches them.
        App.config = null;
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra(TOP_KEY, top);
        intent.putExtra(LEFT_KEY, left);
        intent.putExtra(WIDTH_KEY, width);
        intent.putExtra(HEIGHT_KEY, height);
        intent.putExtra(INDEX_KEY, index);
        intent.putExtra(FILTER_KEY, filter);
        intent.putStringArrayListExtra(VALUES_KEY, new ArrayList<>(values));
        activity.startActivity(intent);
        // Zero animations on both sides, because onCreate plays its own image transition from the
        // thumbnail bounds put in the extras above.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Start article activity for a single article
     * @param activity (Activity)
     * @param article (Article)
     * @param filter (String)
     * @param values (List<String>)
     */
    public static void startArticleActivity(Activity activity, Article article, String filter, List<String> values) {
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        // Passing ARTICLE_KEY makes onCreate show only this one article instead of the feed.
        intent.putExtra(ARTICLE_KEY, article);
        intent.putExtra(FILTER_KEY, filter);
        intent.putStringArrayListExtra(VALUES_KEY, new ArrayList<>(values));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        // Runs before the views are looked up; the ViewPay check started later in animateItems
        // needs this initialisation first.
        setViewPayConfig();

        clSubscription = findViewById(R.id.clSubscription);
        clSubscription.setOnClickListener(this);

        vLineSub = findViewById(R.id.vLineSub);
        vLineSub.setBackground(Helper.nmPlusGradient(this));

        // Only sets the Facebook application id from the config, and skips that when no config is
        // available.
        setPaywall();
        callbackManager = CallbackManager.Factory.create();

        article = (Article) getIntent().getSerializableExtra(ARTICLE_KEY);
        // Index defaults to 0 and a negative value is clamped to 0; a value past the end of
        // articles is caught by the try block below.
        index = getIntent() != null ? getIntent().getIntExtra(INDEX_KEY, 0) : 0;
        if (index < 0) {
            index = 0;
        }

        setValues();

        ivTransition = findViewById(R.id.iv_article_transition);
        ivTransition.setEnabled(false);

        liv = findViewById(R.id.liv_article);
        if (Helper.isTablet(this)) {
            liv.setVisibility(View.GONE);
        }

        ivBack = findViewById(R.id.iv_article_back);
        ivBack.setOnClickListener(this);

        vp = findViewById(R.id.vp_article);
        vp.setOffscreenPageLimit(2);
        vp.addOnPageChangeListener(this);

        actions.add(findViewById(R.id.iv_article_font_size));
        actions.add(findViewById(R.id.iv_article_share));

        for (View v : actions) {
            v.setOnClickListener(this);
        }

        // Reacts only for users who are logged out or not subscribed; subscribers keep the header
        // as laid out.
        disposables.add(headerSubject.distinctUntilChanged().subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (App.user == null || !App.user.isSubscribed()) {
                    animateHeader(aBoolean);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        }));

        // Any emission, whatever its Boolean value, puts the header in the no-banner state without
        // animation: banner gone, ad shown, back button at the 56 offset.
        disposables.add(App.onUserStateChanged.subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                clSubscription.setVisibility(View.GONE);
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
                ivBack.setY(Helper.getValueInPX(56f, ArticleDetailActivity.this));
            }
        }));

        // No single article in the intent: the pager shows the feed's showedArticles, read from a
        // clone of App.feed rather than from App.feed itself.
        if (article == null) {
            if (App.feed != null) {
                try {
                    this.feed = (Feed) App.feed.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            if (feed != null) {
                articles.addAll(feed.showedArticles);
            }

            // If App.feed was null, the clone failed or index is past the end, get throws, and the
            // transition image and both ad requests are skipped.
            try {
                articles.get(index).setMainImage(this, ivTransition);
                loadAdForArticle(articles.get(index));
                loadInterstitial(articles.get(index));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        } else {
            articles.add(article);

            loadAdForArticle(article);
            loadInterstitial(article);

            // A second call while the first interstitial is still pending returns at the
            // mInterstitialAd check in loadInterstitial.
            if (!article.cities.isEmpty()) {
                loadInterstitial(article);
            }
        }

        Log.d("articles", "size : " + articles.size());

        // The image transition runs only on a first creation that came through the thumbnail
        // overload; a recreated activity or the other overloads go straight to animateIn.
        if (savedInstanceState == null && getIntent().hasExtra(TOP_KEY)) {
            animImage = true;
            final int thumbnailTop = getIntent().getIntExtra(TOP_KEY, 0);
            final int thumbnailLeft = getIntent().getIntExtra(LEFT_KEY, 0);
            final int thumbnailWidth = getIntent().getIntExtra(WIDTH_KEY, 0);
            final int thumbnailHeight = getIntent().getIntExtra(HEIGHT_KEY, 0);

            // Waits for a pre-draw pass so ivTransition has its final on-screen position before
            // the deltas are measured.
            ivTransition.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Removes itself first so the transition starts only once, then returns true
                    // so the frame is still drawn.
                    ivTransition.getViewTreeObserver().removeOnPreDrawListener(this);
                    int[] screenLocation = new int[2];
                    ivTransition.getLocationOnScreen(screenLocation);
                    // Offsets from the header image to the thumbnail, e.g. a thumbnail at left 40,
                    // top 300 and an image at 0, 80 give mLeftDelta 40 and mTopDelta 220.
                    mLeftDelta = thumbnailLeft - screenLocation[0];
                    mTopDelta = thumbnailTop - screenLocation[1];

                    // Scales are thumbnail size over full image size, e.g. a 360 px wide thumbnail
                    // on a 1080 px screen gives 0.333; height is divided by the article_iv_height
                    // dimension.
                    mWidthScale = (float) thumbnailWidth / Helper.getScreenWidth(ArticleDetailActivity.this);
                    mHeightScale = (float) thumbnailHeight / getResources().getDimensionPixelSize(R.dimen.article_iv_height);

                    runEnterAnimation();

                    return true;
                }
            });
        } else {
            animateIn();
        }
    }

    private void setPaywall() {
        if (App.getConfig(this) != null) {
            FacebookSdk.setApplicationId(App.getConfig(this).fbConfiguration.id);
        }
    }

    private void setViewPayConfig() {
        try {
            // Any exception, such as a missing viewPayConfiguration, is caught so ViewPay setup
            // cannot stop onCreate.
            if (App.getConfig(this) != null && App.getConfig(this).viewPayConfiguration.enabled) {
                ViewPay.init(this, App.getConfig(this).viewPayConfiguration.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setValues() {
        if (getIntent() != null) {
            filter = getIntent().getStringExtra(FILTER_KEY);
            // The list comes from the intent extra; an empty list becomes a one-element list
            // holding "default".
            if ((values = getIntent().getStringArrayListExtra(VALUES_KEY)).isEmpty()) {
                values.add("default");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        canPresentInter = true;
        // article is set only when the activity was opened with a single article, so screens
        // opened by index report it as null.
        AnalyticsReporter.reportScreen(this, "ARTICLE", article);
    }

    @Override
    protected void onPause() {
        super.onPause();
        canPresentInter = false;
    }

    /**
     * true shows the subscription banner: back button moves to the 7 offset, loading is hidden and
     * the ad goes INVISIBLE, so it keeps its space; false reverses this with the 56 offset.
     */
    private void animateHeader(Boolean showSubscription) {
        TransitionManager.beginDelayedTransition(liv);
        if (showSubscription) {
            ivBack.animate().y(Helper.getValueInPX(7, this)).setDuration(200).start();
            liv.hideLoading(true);
            clSubscription.setVisibility(View.VISIBLE);
            if (adView != null) {
                adView.setVisibility(View.INVISIBLE);
            }
        } else {
            ivBack.animate().y(Helper.getValueInPX(56, this)).setDuration(200).start();
            clSubscription.setVisibility(View.GONE);
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Used when there is no image transition: hides the transition image and sets the adapter at
     * once.
     */
    private void animateIn() {
        ivTransition.setVisibility(View.GONE);
        vp.setAdapter(new ArticleAdapter());
        // The jump to index is posted so it runs after the pager has handled its new adapter;
        // false makes it jump without a scroll animation.
        vp.post(new Runnable() {
            @Override
            public void run() {
                vp.setCurrentItem(index, false);
            }
        });
        animateItems();
    }

    /**
     * Set in the pre-draw listener of onCreate and read only by runEnterAnimation.
     */
    int mLeftDelta;
    int mTopDelta;
    float mWidthScale;
    float mHeightScale;


    /**
     * Places ivTransition over the thumbnail using the deltas and scales, then animates it back to
     * its laid-out size and place over 300 ms.
     */
    public void runEnterAnimation() {
        ivTransition.setScaleX(mWidthScale);
        ivTransition.setScaleY(mHeightScale);
        ivTransition.setTranslationX(mLeftDelta);
        ivTransition.setTranslationY(mTopDelta);
        ivTransition.setAlpha(1f);


        ivTransition.animate().setDuration(300).
                scaleX(1).scaleY(1).
                translationX(0).translationY(0).
                withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The pager gets its adapter only after the transition ends, so no page is
                        // built while the image is moving.
                        vp.setAdapter(new ArticleAdapter());

                        // A new adapter already starts at position 0, so the jump is needed only
                        // for other indexes.
                        if (index != 0) {
                            vp.setCurrentItem(index, false);
                        }

                        animateItems();
                    }
                }).start();

    }

    private void animateItems() {
        try {
            // Asks ViewPay whether a video is available; the answer comes back through
            // checkVideoSuccesVP or checkVideoErrorVP. Any exception, including a null config, is
            // caught.
            if (App.getConfig(this).viewPayConfiguration.enabled) {
                ViewPay.checkVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the back button shifted left by its width plus its x, i.e. just past the left
        // edge, and slides it to its place.
        TranslateAnimation anim = new TranslateAnimation(-(ivBack.getWidth() + ivBack.getX()), 0, 0, 0);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The button is made visible only when the slide begins.
                ivBack.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ivBack.startAnimation(anim);

        int delay = 0;
        for (final View v : actions) {
            // Each action starts shifted down by the screen height minus its bottom edge, and each
            // start offset grows by 50 ms, so the first moves at 0 ms and the second at 50 ms.
            anim = new TranslateAnimation(0, 0, Helper.getScreenHeight(this) - (v.getHeight() + v.getY()), 0);
            anim.setDuration(300);
            anim.setStartOffset(delay);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            v.startAnimation(anim);
            delay += 50;
        }

    }

    /**
     * Set to true only when the image transition is chosen in onCreate.
     */
    private boolean animImage = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_article_back:
                onBackPressed();
                break;
            case R.id.iv_article_share:
                // Shares the article of the current page; getCurrentArticle gives null if the
                // pager has no valid item.
                Helper.share(this, getCurrentArticle(), false);
                break;
            case R.id.iv_article_font_size:
                AnalyticsReporter.reportAction(this, "click_bouton", "article", "police");
                changeFont();
                break;
            case R.id.clSubscription:
                OfferIAPActivity.Companion.start(this);
                break;
        }
    }

    /**
     * Catches any exception, such as an empty articles list, and returns null in that case.
     */
    private Article getCurrentArticle() {
        try {
            return articles.get(vp.getCurrentItem());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds the page by the article id that ArticleAdapter sets as each view's tag; returns null
     * if the lookup fails.
     */
    private ArticleView currentArticleView() {
        try {
            return vp.findViewWithTag(articles.get(vp.getCurrentItem()).id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Steps the global font padding by 2 and wraps back to 0 after 4, e.g. 0, 2, 4, 0, then saves
     * it with StorageHelper.
     */
    private void changeFont() {
        if (App.fontPadding == 4) {
            App.setFontPadding(0);
        } else {
            App.setFontPadding(App.fontPadding + 2);
        }
        StorageHelper.with(this).storeFontPadding();
    }

    //region ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Reports one label when the new position is higher than lastPos and the other otherwise,
        // then records the position for the next swipe.
        AnalyticsReporter.reportAction(this, "swipe", "detail article", position > lastPos ? "gauche" : "droite");
        lastPos = position;
        // Rebuilds only a page that exists and is shown; an off-screen or not yet created page is
        // left alone.
        ArticleView currentView = vp.findViewWithTag(articles.get(position).id);
        if (currentView != null && currentView.isShown()) {
            currentView.buildArticle(false, false, true, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //endregion

    /**
     * Hide adsView
     */
    public void hideAds() {
        // Acts on the loading/ad container liv; the check skips setting a visibility it already
        // has.
        if (liv.getVisibility() == View.GONE) {
            return;
        }
        liv.setVisibility(View.GONE);
    }

    /**
     * Show adsView
     */
    public void showAds() {
        if (liv.getVisibility() == View.VISIBLE) {
            return;
        }
        liv.setVisibility(View.VISIBLE);
    }

    /**
     * Article image loaded, hide the transition image
     */
    public void onImageLoaded() {
        // Called by a page once its article image is loaded, so the transition image stops
        // covering it.
        if (ivTransition.getVisibility() == View.GONE) {
            return;
        }
        ivTransition.setVisibility(View.GONE);
    }

    @Override
    public void checkVideoSuccesVP() {
        // Records that a ViewPay video is available and forces the current page to rebuild, if
        // that page is shown.
        viewPayAvailable = true;

        ArticleView articleView = currentArticleView();
        if (articleView != null && articleView.isShown()) {
            articleView.forceReload = true;
            articleView.buildArticle(false, false, true, false);
        }
    }

    @Override
    public void checkVideoErrorVP() {
        viewPayAvailable = false;
    }

    @Override
    public void errorVP() {
        viewPayAvailable = false;
    }

    @Override
    public void closeAdsVP() {

    }

    public boolean viewPayAvailable = false;

    /**
     * After a ViewPay ad finishes, rebuilds the current page with the fourth buildArticle flag set
     * to true.
     */
    @Override
    public void completeAdsVP() {
        ArticleView articleView = currentArticleView();
        if (articleView != null) {
            articleView.buildArticle(false, false, true, true);
        }
    }

    /**
     * Skipped on tablets, where onCreate also hides liv. Removes the PublisherAdView children
     * already in liv before adding a new banner with the shared App.correlator.
     */
    public void loadAdForArticle(Article article) {
        if (Helper.isTablet(this)) {
            return;
        }
        for (int i = 0; i < liv.getChildCount(); i++) {
            View child = liv.getChildAt(i);
            if (child instanceof PublisherAdView) {
                liv.removeView(child);
            }
        }

        liv.showLoading(false);

        adView= new PublisherAdView(this);
        adView.setCorrelator(App.correlator);
        liv.addView(adView);
        adView.setAdSizes(AdSize.BANNER);
        try {
            // generateConfig returns the request and the ad unit id for the article-header banner
            // slot; a NullPointerException here, such as from a null App.config, is caught below.
            Pair<PublisherAdRequest, String> configPair = App.config.dfpConfiguration.generateConfig(Config.AdSlotType.BANNER, Config.DFPAdUnit.ARTICLE_HEADER_BANNER, article, 0, null, null);
            // A freshly created PublisherAdView has no unit id yet, so the id from the config pair
            // is applied.
            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(configPair.getSecond());
            }
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // On failure the loading indicator is hidden as well, so liv does not keep
                    // showing it.
                    liv.hideLoading(true);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    liv.hideLoading(true);
                }
            });
            adView.loadAd(configPair.getFirst());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares by indexOf, i.e. by equals; an article not in the list gives -1, which never
     * matches a valid current item.
     */
    public boolean isCurrentArticle(Article article) {
        return vp.getCurrentItem() == articles.indexOf(article);
    }

    /**
     * Load an interstitial and show it once loaded if the activity is in the foreground
     *
     * @param article current article
     */
    private void loadInterstitial(Article article) {
        // Returns early when there is no config, the ad configuration is missing or disabled, a
        // request is already pending, or cantShowInter says no interstitial may be shown.
        if (App.config == null) return;
        if (App.config.dfpConfiguration == null) return;
        if (!App.config.dfpConfiguration.getEnabled())
            return;
        if (mInterstitialAd != null) return;

        if (cantShowInter()) return;

        Pair<PublisherAdRequest, String> configPair = App.config.dfpConfiguration.generateConfig(Config.AdSlotType.INTERSTICIAL, Config.DFPAdUnit.INTERSTICIAL, article, null, null, null);
        mInterstitialAd = new PublisherInterstitialAd(this);
        mInterstitialAd.setAdUnitId(configPair.getSecond());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad is shown and the field cleared only if the activity is resumed when
                // loading finishes; otherwise mInterstitialAd stays set and later calls return at
                // the pending check.
                if (canPresentInter) {
                    mInterstitialAd.show();
                    mInterstitialAd = null;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });
        // The time of the last interstitial is saved when the request starts, before it loads or
        // is shown.
        StorageHelper.with(this).storeLastInterShowed();
        mInterstitialAd.loadAd(configPair.getFirst());

    }

    /**
     * Builds a new ArticleView for each position, linked to headerSubject and tagged with its
     * article id for lookups by tag.
     */
    public class ArticleAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ArticleView articleView = new ArticleView(ArticleDetailActivity.this);
            articleView.setHeaderSubject(headerSubject);
            articleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            articleView.setArticle(articles.get(position));
            articleView.setTag(articles.get(position).id);
            container.addView(articleView);
            return articleView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view.equals(o);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed and rebuild all of them
            // when the data set changes.
            return POSITION_NONE;
        }
    }

}
