/*
 * Chooses a row holder by the item's runtime class. Row views are built in code, with full-width,
 * content-height layout params for the article and DFP rows.
 */
package fr.torrolix.feed.viewHolders;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.DFPItem;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.feed.views.ArticleDefaultFeedView;
import fr.torrolix.uiElements.LoadingItemView;

import java.util.List;

/**
 * Builds the view holder matching a feed item: article card, DFP banner or video block.
 */
public class FeedVHFactory {

    public RecyclerView.ViewHolder getViewHolder(Activity activity, FeedItem item, ViewGroup parent, List<String> values) {
        if (item instanceof Article) {
            ArticleDefaultFeedView afv = new ArticleDefaultFeedView(activity);
            afv.setLayoutParams(rowParams());
            return new ArticleViewHolder(afv);
        } else if (item instanceof DFPItem) {
            LoadingItemView liv = new LoadingItemView(activity);
            liv.setLayoutParams(rowParams());
            // values goes to the DFP and video block holders, not to the article holder.
            return new DFPViewHolder(activity, liv, values);
        } else
            return new VideoBlockViewHolder(activity, values);
    }

    private static RecyclerView.LayoutParams rowParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
