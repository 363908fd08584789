package fr.torrolix.subscriber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.elements.NMActivity;

import java.util.List;

/**
 * Pages through App.activeEdition: the panel first, then one page per article (article i is page
 * i + 1).
 */
public class SubscriberOfferActivity extends NMActivity implements SubscriberArticleListener {

    private ViewPager vp;
    private EditionAdapter adapter;
    private View vHeaderBackground;

    public static void startSubscriberOffer(Activity activity) {
        activity.startActivity(new Intent(activity, SubscriberOfferActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriber_offer);

        vHeaderBackground = findViewById(R.id.v_subscriber_offer_header_bg);
        findViewById(R.id.tv_subscriber_offer_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vp = findViewById(R.id.vp_subscriber_offer);
        adapter = new EditionAdapter();
        vp.setAdapter(adapter);
    }

    /**
     * The header background goes from transparent (top of the article) to opaque once scrollY
     * reaches baseHeight, the height of the article image.
     */
    @Override
    public void onScrollChange(int scrollY, int baseHeight) {
        float alpha;
        if (scrollY <= 0) {
            alpha = 0;
        } else if (scrollY >= baseHeight) {
            alpha = 1;
        } else {
            alpha = (float) scrollY / baseHeight;
        }
        vHeaderBackground.setAlpha(alpha);
    }

    /**
     * The fragment marks the article read right after this call, so the panel is rebuilt on the
     * next loop pass, when its circles can show the new state.
     */
    @Override
    public void onArticleRead(Article article) {
        vp.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setEdition(SubscriberEdition edition) {
        App.activeEdition = edition;
        adapter = new EditionAdapter();
        vp.setAdapter(adapter);
    }

    @Override
    public void onArticleSelected(int index) {
        vp.setCurrentItem(index + 1);
    }

    private class EditionAdapter extends FragmentStatePagerAdapter {

        private final List<Article> articles = App.activeEdition.articles;

        EditionAdapter() {
            // The fragments rely on setUserVisibleHint, so the legacy behaviour is kept.
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new SubscriberPanelFragment();
            }
            return SubscriberArticleFragment.newInstance(articles.get(position - 1));
        }

        @Override
        public int getCount() {
            return articles.size() + 1;
        }

        /**
         * On notifyDataSetChanged only the panel is recreated; article pages are kept.
         */
        @Override
        public int getItemPosition(Object object) {
            return object instanceof SubscriberPanelFragment ? POSITION_NONE : POSITION_UNCHANGED;
        }
    }
}
