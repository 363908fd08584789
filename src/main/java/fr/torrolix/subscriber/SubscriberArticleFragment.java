/*
 * Shows one subscriber article as a shrinking header image above a WebView, inside a
 * NestedScrollView. The Article arrives serialized in the arguments. Each resume first loads a
 * preview (the excerpt plus the article's fail button), then calls Article.update, whose callback
 * reloads either the full HTML with blocks and tags or the preview again. Scroll events shrink the
 * header, shift the top image, darken a mask, mark the article read and report analytics; they are
 * also passed to the host activity when it implements SubscriberArticleListener. Being in
 * App.listeners lets font changes rebuild the page.
 */
package fr.torrolix.subscriber;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailListener;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.Item;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.articles.ArticleBlock;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.dialogs.NMDialog;
import fr.torrolix.user.UserLoginActivity;

public class SubscriberArticleFragment extends Fragment implements View.OnClickListener, NestedScrollView.OnScrollChangeListener, ArticleDetailListener {

    /**
     * Bundle key under which newInstance stores the Article and onCreate reads it back.
     */
    private final static String ARTICLE_KEY = "article";

    private Article article;
    private WebView wv;
    private ImageView ivReadLater;
    private ImageView ivTop;
    private NestedScrollView sv;
    private View vGradient;

    private SubscriberArticleListener listener;
    private View vMask;
    private ViewGroup flTop;
    private ViewGroup flImage;
    /**
     * Cleared once an external page is opened from the WebView and set again in onResume, so later
     * link taps are ignored until the fragment resumes.
     */
    private boolean canOpenPages = true;
    /**
     * Header image height taken from the first setIvHeight call, which runs after the first
     * layout; -1 until then. It is the reference for the scroll shrink.
     */
    private int baseHeight = -1;
    private float baseY = -1;
    /**
     * showingArticle and showingHeader record which side of the 15% scroll threshold was last
     * entered, so the article-view analytics fire once per crossing instead of on every scroll
     * event.
     */
    private boolean showingArticle = false;
    private boolean showingHeader = false;

    /**
     * The article goes in as a Serializable argument, so the framework can hand it back to
     * onCreate when it recreates the fragment.
     */
    public static SubscriberArticleFragment newInstance(Article article) {
        SubscriberArticleFragment fragment = new SubscriberArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARTICLE_KEY, article);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            article = (Article) getArguments().getSerializable(ARTICLE_KEY);
        }
        // Pairs with the removal in onDestroy; membership in App.listeners is how onFontChanged
        // gets called.
        App.listeners.add(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_subscriber_article, container, false);

        flTop = view.findViewById(R.id.fl_subscriber_article_top);
        ivTop = view.findViewById(R.id.iv_subscriber_article_top);

        ivReadLater = view.findViewById(R.id.iv_subscriber_article_read_later);

        sv = view.findViewById(R.id.sv_subscriber_article);
        sv.setOnScrollChangeListener(this);
        wv = view.findViewById(R.id.wv_subscriber_article);

        flImage = view.findViewById(R.id.fl_subscriber_article_image);
        vGradient = view.findViewById(R.id.v_subscriber_article_gradient);
        vMask = view.findViewById(R.id.v_subscriber_article_mask);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The background turns white only once a page has finished loading.
                wv.setBackgroundColor(Color.WHITE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every path returns true, so the WebView never navigates away from the built
                // HTML. Links are handled only by overrideUrl, and only while canOpenPages holds.
                if (canOpenPages) {
                    overrideUrl(url);
                }
                return true;
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);

        ((TextView) view.findViewById(R.id.tv_subscriber_article_title)).setText(article.title);
        ((TextView) view.findViewById(R.id.tv_subscriber_article_author)).setText(article.credits.name.isEmpty() ? "" : String.format("Par %s", article.credits.name));
        // Runs once after the first layout, when sizes are known, and removes itself at once so
        // later layouts do not reset the header.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The header image takes all the height left above the top block. For example, a
                // 1800 px view with a 600 px top block gives a 1200 px image, which also becomes
                // baseHeight.
                int ivHeight = view.getHeight() - flTop.getHeight();

                setIvHeight(ivHeight, true);

                // The image is loaded only after its container has been given a size.
                article.setMainImage(getActivity(), ivTop);
            }
        });

        view.findViewById(R.id.ll_subscriber_article_read_later).setOnClickListener(this);
        view.findViewById(R.id.iv_subscriber_article_rate_up).setOnClickListener(this);
        view.findViewById(R.id.iv_subscriber_article_rate_down).setOnClickListener(this);

        view.findViewById(R.id.fl_subscriber_article_scroll_down).setOnClickListener(this);
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        updateReadLaterIcon();
        return view;
    }

    /**
     * Sizes the image frame to height plus the gradient dimension. With setPadding it also pushes
     * flTop's content down by height, so the text starts below the image. Scroll calls pass false,
     * so the text position stays fixed while the image shrinks.
     */
    private void setIvHeight(int height, boolean setPadding) {
        if (baseHeight < 0) {
            baseHeight = height;
        }

        flImage.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                height + getResources().getDimensionPixelSize(R.dimen.gradient_subscriber)
        ));

        if (setPadding) {
            flTop.setPadding(flTop.getPaddingLeft(), height, flTop.getPaddingRight(), flTop.getPaddingBottom());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        canOpenPages = true;
        // The preview appears at once; updateArticle replaces it when Article.update answers.
        buildArticle(true);
        updateArticle();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the listener the current scroll offset as soon as the fragment starts, passing 0
        // instead of baseHeight.
        if (listener != null) {
            listener.onScrollChange(sv.getScrollY(), 0);
        }
    }

    /**
     * Builds one HTML string: the article style, the excerpt, then either the fail button
     * (preview) or each rendered block followed by a hashtag row, then trailing line breaks. It
     * returns early when the fragment is not added, because getActivity would be null. An
     * exception while building is printed, and the WebView keeps what it showed before.
     */
    private void buildArticle(boolean preview) {
        if (!isAdded()) {
            return;
        }

        try {
            String content = "";
            content += article.style(getActivity(), true);
            content += "<div class='body'>";
            content += "<div class='desc'>" + article.excerpt + "</div>";

            if (preview) {
                content += article.addFailBtn();
            } else {
                for (ArticleBlock block : article.blocks) {
                    content += block.render(getActivity());
                }

                content += "<div class='tag_container'>";
                for (Item tag : article.tags) {
                    content += "<span class='footer_tag'>#" + tag.name + "</span>";
                }

                content += "</div>";
            }

            content += "<br><br><br>";

            // The page is loaded with a null base URL, so protocol-relative embed addresses are
            // given an explicit https scheme.
            content = content.replace("//platform.twitter.com", "https://platform.twitter.com");
            // Anchors to #reload become absolute URLs that reach shouldOverrideUrlLoading. The
            // result still contains "#reload_data" when that was the anchor, which is what
            // overrideUrl looks for.
            content = content.replace("#reload", "http://#reload");

            wv.loadDataWithBaseURL(null, content, "text/HTML; charset=UTF-8", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a tapped link by its marker: reload the article, open login, or open the subscribe
     * page. Any other URL is shown as a web page, and further opens are blocked until the next
     * resume. The caller does not read the returned false.
     */
    private boolean overrideUrl(String url) {
        if (url.contains("#reload_data")) {
            updateArticle();
        } else if (url.contains("#go_connect")) {
            UserLoginActivity.startUserLogin(getActivity());
        } else if (url.contains("#go_subscribe")) {
            Helper.openUrlForSlug(getContext(), "subscribe");
        } else {
            Helper.showWebPage(getActivity(), url, null);
            canOpenPages = false;
        }
        return false;
    }

    private void updateArticle() {
        // Both callbacks clear the WebView with about:blank before loading new HTML. Success shows
        // the full article; failure falls back to the preview with its fail button.
        article.update(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {
                wv.loadUrl("about:blank");
                buildArticle(false);
            }

            @Override
            public void onFailure() {
                wv.loadUrl("about:blank");
                buildArticle(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_subscriber_article_read_later:
                AnalyticsReporter.reportAction(getActivity(), "click lire plus tard", "OA HP", article.title);
                // Toggles the saved state: a saved article is removed and an unsaved one is saved,
                // and each path refreshes the icon itself.
                if (App.savedArticles.contains(article)) {
                    unsaveArticle();
                } else {
                    saveArticle();
                }
                break;
            case R.id.iv_subscriber_article_rate_up:
                AnalyticsReporter.reportAction(getActivity(), "click interet", "OA HP", article.title);
                rateUp();
                break;
            case R.id.iv_subscriber_article_rate_down:
                AnalyticsReporter.reportAction(getActivity(), "click non interet", "OA HP", article.title);
                rateDown();
                break;
            case R.id.fl_subscriber_article_scroll_down:
                // Scrolls so the top of the WebView sits just below the screen top. The space left
                // is the gradient height on phones, or 40 converted by Helper.getValueInPX on
                // tablets.
                if (Helper.isTablet(getContext())) {
                    sv.smoothScrollTo(0, (int) wv.getY() - (int) Helper.getValueInPX(40, getContext()));
                } else {
                    sv.smoothScrollTo(0, (int) wv.getY() - getResources().getDimensionPixelSize(R.dimen.gradient_subscriber));
                }
                break;
        }
    }

    private void saveArticle() {
        App.saveArticle(getActivity(), article);
        final NMDialog dialog = NMDialog.getInstance(R.string.subscriber_article_saved, R.drawable.ic_dialog_ok);
        dialog.show(getChildFragmentManager(), null);
        updateReadLaterIcon();
        // Closes the confirmation after 2000 ms. The isAdded check skips a dialog the user already
        // closed, and dismissAllowingStateLoss avoids an exception if the activity state was saved
        // in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isAdded())
                    dialog.dismissAllowingStateLoss();
            }
        }, 2000);
    }

    private void unsaveArticle() {
        App.removeSavedArticle(getActivity(), article);
        // Same as saveArticle, but with the unsaved message and the error icon.
        final NMDialog dialog = NMDialog.getInstance(R.string.subscriber_article_unsaved, R.drawable.ic_dialog_erreur);
        dialog.show(getChildFragmentManager(), null);
        updateReadLaterIcon();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isAdded())
                    dialog.dismissAllowingStateLoss();
            }
        }, 2000);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isAdded check ignores hints delivered while the fragment is not attached.
        if (isVisibleToUser && isAdded()) {
            AnalyticsReporter.reportScreen(getActivity(), "OA", null);
        }
    }

    private void updateReadLaterIcon() {
        Helper.setImageResource(getActivity(), ivReadLater, App.savedArticles.contains(article) ? R.drawable.ic_lire_plus_tard_jaune : R.drawable.ic_lire_plus_tard);
    }

    private void rateUp() {
        article.rate(getActivity(), getChildFragmentManager(), Article.ArticleRateAction.LIKE, null);
    }

    private void rateDown() {
        article.rate(getActivity(), getChildFragmentManager(), Article.ArticleRateAction.DISLIKE, null);
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (baseY < 0) {
            baseY = vGradient.getY();
        }
        if (listener != null) {
            // Sent on every scroll event along with the image's base height.
            listener.onScrollChange(scrollY, baseHeight);
        }
        // The first scroll past 10 px marks the article read; isRead stops repeat calls and repeat
        // listener notifications.
        if (scrollY > 10 && !article.isRead(getActivity())) {
            if (listener != null) {
                listener.onArticleRead(article);
            }
            article.setRead(getActivity());
        }

        // on suit le ratio du scroll et si ca dépasse 15% de wv -> click en vue article.
        if (scrollY >= (wv.getY() * 0.15) && !showingArticle) {
            // The threshold is 15% of the WebView's top offset. With the WebView at y=800 it is
            // 120: scrolling to 130 reports the article screen once, and scrolling back to 120 or
            // less re-arms that report.
            showingArticle = true;
            showingHeader = false;
            AnalyticsReporter.reportScreen(getActivity(), "OA ARTICLE", null);
            AnalyticsReporter.reportAction(getActivity(), "consultation article OA", article.title);

        } else if (scrollY <= (wv.getY() * 0.15) && !showingHeader) {
            showingHeader = true;
            showingArticle = false;
        }

        // The image shrinks linearly from full height at scroll 0 to 80% at half of baseHeight,
        // and stays at 80% beyond that. With baseHeight 1000, a scroll of 250 gives 1 - 0.25*0.4 =
        // 0.9, so 900 px; a scroll of 500 or more gives 0.8, so 800 px.
        float factor = 0.8f;
        if (scrollY <= baseHeight) {
            float progress = ((float) scrollY / (float) baseHeight);
            factor = 1 - progress * 0.4f;
        }
        if (factor <= 0.8f) {
            factor = 0.8f;
        } else if (factor > 1) {
            factor = 1;
        }

        setIvHeight((int) (baseHeight * factor), false);

        // The image moves up at half the scroll speed; a zero duration applies the move at once.
        ivTop.animate().y(-scrollY * 0.5f).setDuration(0).start();
        // Mask opacity grows with the scroll offset relative to the scroll view's height; for
        // example, 400 of 800 px gives 0.5.
        vMask.animate().alpha((float) scrollY / (float) sv.getHeight()).setDuration(0).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.listeners.remove(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is set only when the host implements SubscriberArticleListener; otherwise
        // every use of it is skipped.
        if (context instanceof SubscriberArticleListener) {
            listener = (SubscriberArticleListener) context;
        }
    }

    @Override
    public void onFontChanged() {
        if (!isAdded()) {
            return;
        }
        // Pins the WebView at its current height before the reload, so the page keeps its size
        // while the new HTML loads. This rebuild always shows the full article, not the preview.
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, wv.getHeight()));
        buildArticle(false);
    }
}
