/*
 * Adapts an ArticleFeedView to the FeedVH contract by forwarding binding, listeners, image access
 * and detach to the card.
 */
package fr.torrolix.feed.viewHolders;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.feed.views.ArticleFeedView;

/**
 * Feed row showing one Article in an ArticleFeedView.
 */
public class ArticleViewHolder extends RecyclerView.ViewHolder implements FeedVH {

    public ArticleFeedView afv;

    public ArticleViewHolder(ArticleFeedView afv) {
        super(afv);
        this.afv = afv;
    }

    @Override
    public void init(FeedItem item) {
        // The cast throws ClassCastException for any item that is not an Article, so this holder
        // must only be bound to articles.
        afv.setArticle((Article) item);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        afv.setOnClickListener(listener);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        afv.setOnTouchListener(listener);
    }

    @Override
    public ImageView getImageView() {
        return afv.getImageView();
    }

    @Override
    public void onDetached() {
        // Clears the card's Glide image request when the row is detached.
        afv.cancelRequest();
    }
}
