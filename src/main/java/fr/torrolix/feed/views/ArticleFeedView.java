package fr.torrolix.feed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import fr.torrolix.beans.articles.Article;

/**
 * Base of the feed cards showing one article. The constructors don't call init(): each subclass
 * constructor does, after super.
 */
public abstract class ArticleFeedView extends FrameLayout {

    public Article article;

    public ArticleFeedView(Context context) {
        super(context);
    }

    public ArticleFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArticleFeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void init() {
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public abstract ImageView getImageView();

    public abstract View getShareButton();

    /**
     * Clears the image request of getImageView().
     */
    public void cancelRequest() {
        Glide.with(getImageView()).clear(getImageView());
    }
}
