package fr.torrolix.articleDetail;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.uiElements.LoadingItemView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * Pager of ArticleDetailFragment pages under a header banner. Opened with the extras of
 * ArticleDetailActivity: a single article, or an index into the current feed's shown articles.
 * The pager fades in once the current article's image is there; a vertical fling past either
 * end of an article closes the screen.
 */
public class ArticleActivity extends NMActivity {

    public interface ArticleFragmentListener {
        void onTransitionEnded();
    }

    private static final String INDEX_KEY = "index";

    public LoadingItemView liv;
    public GestureDetector gestureDetector;

    private ViewPager vp;
    private List<Article> articles = new ArrayList<>();
    private List<Article> imagesLoaded = new ArrayList<>();
    private int index;
    private ArticleDetailFragment current;
    private boolean closeUp, closeDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        liv = findViewById(R.id.liv_article_header);
        vp = findViewById(R.id.vp_article_pages);

        Article article = (Article) getIntent().getSerializableExtra(ArticleDetailActivity.ARTICLE_KEY);
        if (article != null) {
            articles.add(article);
        } else {
            articles.addAll(App.getFeed(this).showedArticles);
            index = getIntent().getIntExtra(INDEX_KEY, 0);
        }

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (current == null || Math.abs(velocityY) < Math.abs(velocityX))
                    return false;
                closeUp = velocityY < 0 && current.canCloseUp();
                closeDown = velocityY > 0 && current.canCloseDown();
                return closeUp || closeDown;
            }
        });

        if (App.getConfig(this).dfpConfiguration.getEnabled())
            loadHeaderAd(articles.get(index));

        // Pages are built after the first layout, so they can read the header's height.
        liv.post(new Runnable() {
            @Override
            public void run() {
                vp.setAdapter(new ArticlePagerAdapter());
                vp.setCurrentItem(index, false);
            }
        });
    }

    private void loadHeaderAd(Article article) {
        Pair<PublisherAdRequest, String> config = App.getConfig(this).dfpConfiguration.generateConfig(
                Config.AdSlotType.BANNER, Config.DFPAdUnit.ARTICLE_HEADER_BANNER, article, 0,
                getIntent().getStringExtra(ArticleDetailActivity.FILTER_KEY),
                getIntent().getStringArrayListExtra(ArticleDetailActivity.VALUES_KEY));
        PublisherAdView adView = new PublisherAdView(this);
        adView.setAdSizes(AdSize.BANNER);
        adView.setAdUnitId(config.getSecond());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                liv.hideLoading(true);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                liv.hideLoading(true);
            }
        });
        liv.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        liv.showLoading(false);
        adView.loadAd(config.getFirst());
    }

    public void hideAds() {
        liv.setVisibility(View.GONE);
    }

    public void showAds() {
        liv.setVisibility(View.VISIBLE);
    }

    /**
     * End of a touch on the current page: closes the screen if it ended a fling past the top
     * (pulled down) or past the end (pushed up) of the article.
     */
    public void onUp() {
        if (closeUp || closeDown) {
            finish();
            overridePendingTransition(0, closeUp ? R.anim.top_out : 0);
        }
        closeUp = closeDown = false;
    }

    public void setImageLoaded(Article article) {
        if (!imagesLoaded.contains(article))
            imagesLoaded.add(article);
    }

    /**
     * Fades the pager in once the current article's image is loaded; the current page is told
     * when the fade ends.
     */
    public void showArticle() {
        if (vp.getVisibility() == View.VISIBLE || !imagesLoaded.contains(articles.get(vp.getCurrentItem())))
            return;
        vp.setAlpha(0f);
        vp.setVisibility(View.VISIBLE);
        vp.animate().alpha(1f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (current != null)
                    current.onTransitionEnded();
            }
        }).start();
    }

    /** True for the article the screen was opened on. */
    public boolean isFirstArticle(Article article) {
        return articles.indexOf(article) == index;
    }

    public boolean isCurrentArticle(Article article) {
        return vp.getCurrentItem() == articles.indexOf(article);
    }

    private class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        ArticlePagerAdapter() {
            // The pages rebuild with ads through setUserVisibleHint.
            super(getSupportFragmentManager(), BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public Fragment getItem(int position) {
            return ArticleDetailFragment.newInstance(articles.get(position));
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            current = (ArticleDetailFragment) object;
        }
    }
}
