/*
 * Builds the block row entirely in code: a vertical layout with a bold title above a horizontal
 * scroller of article cards. init refills the row from a VideoBlockItem each time the holder is
 * bound, and onDetached cancels every card's image request. The values list given at construction
 * is passed on to each article opened from a card.
 */
package fr.torrolix.feed.viewHolders;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.beans.feed.VideoBlockItem;
import fr.torrolix.feed.views.ArticleDefaultFeedView;

import java.util.List;

/**
 * Feed row of a video block: its title above a horizontal row of video cards. A tap on a card
 * opens that video article.
 */
public class VideoBlockViewHolder extends RecyclerView.ViewHolder implements FeedVH {

    private final Activity activity;
    private final List<String> values;
    private final TextView tvTitle;
    private final LinearLayout llVideos;

    public VideoBlockViewHolder(Activity activity, List<String> values) {
        // The root LinearLayout is created here and read back later through itemView with a cast.
        super(new LinearLayout(activity));
        this.activity = activity;
        this.values = values;
        LinearLayout root = (LinearLayout) itemView;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvTitle = new TextView(activity);
        tvTitle.setTypeface(null, Typeface.BOLD);
        root.addView(tvTitle);
        HorizontalScrollView hsv = new HorizontalScrollView(activity);
        llVideos = new LinearLayout(activity);
        hsv.addView(llVideos);
        root.addView(hsv);
    }

    @Override
    public void init(FeedItem item) {
        VideoBlockItem block = (VideoBlockItem) item;
        tvTitle.setText(block.title);
        // Holders are reused, so cards from the previously bound block are removed before the new
        // ones are added.
        llVideos.removeAllViews();
        // Each card is two thirds of the screen width in pixels, leaving room for part of a
        // following card. For example, 1080 * 2 / 3 = 720.
        int cardWidth = activity.getResources().getDisplayMetrics().widthPixels * 2 / 3;
        // Declared final so the click listener can capture this iteration's article.
        for (final Article video : block.articles) {
            ArticleDefaultFeedView card = new ArticleDefaultFeedView(activity);
            card.setArticle(video);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the article with "default" and the holder's values list. This listener
                    // is separate from the row-level one set through setOnClickListener.
                    ArticleDetailActivity.startArticleActivity(activity, video, "default", values);
                }
            });
            llVideos.addView(card, new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Applies to the whole row. Each card keeps the listener it was given in init.
        itemView.setOnClickListener(listener);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        itemView.setOnTouchListener(listener);
    }

    @Override
    public ImageView getImageView() {
        return null;
    }

    @Override
    public void onDetached() {
        // init adds only ArticleDefaultFeedView children to llVideos, which is why the cast holds.
        for (int i = 0; i < llVideos.getChildCount(); i++)
            ((ArticleDefaultFeedView) llVideos.getChildAt(i)).cancelRequest();
    }
}
