/*
 * Renders one article in the default feed layout. Each constructor runs init, which calls the
 * parent's init first, then inflates the layout, looks up its views, styles the date text and
 * share icon, and adds the layout to this view. setArticle fills the image, badge, title,
 * place/date line and video marker from the Article. cancelRequest adds a Glide pause on top of
 * the parent's own cancel.
 */
package fr.torrolix.feed.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import fr.torrolix.R;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.NMTextView;

public class ArticleDefaultFeedView extends ArticleFeedView {

    private View content;
    private ImageView iv;
    private View ivPlay;
    private ImageView ivShare;
    private NMTextView tvBadge;
    private TextView tvTitle;
    private TextView tvDatePlace;
    private ImageView ivLocation;

    public ArticleDefaultFeedView(Context context) {
        super(context);
        init();
    }

    public ArticleDefaultFeedView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleDefaultFeedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ArticleDefaultFeedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void init() {
        super.init();
        // Inflated with attachToRoot false and added by hand at the end of init, after its views
        // are found and styled.
        content = LayoutInflater.from(getContext()).inflate(R.layout.article_default_feed_view, this, false);
        iv = content.findViewById(R.id.iv_item_feed_article);
        ivPlay = content.findViewById(R.id.iv_item_feed_play);
        tvBadge = (NMTextView) content.findViewById(R.id.tv_item_feed_article_badge);
        tvTitle = (TextView) content.findViewById(R.id.tv_item_feed_article_title);
        tvDatePlace = (TextView) content.findViewById(R.id.tv_item_feed_bottom_date_loc);
        ivLocation = (ImageView) content.findViewById(R.id.iv_item_feed_bottom_location);
        ivShare = (ImageView) content.findViewById(R.id.iv_item_feed_bottom_share);

        // The date colour and the black share-icon filter are fixed here once, whatever article is
        // shown later.
        tvDatePlace.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        Helper.setColorFilter(ivShare, Color.BLACK);
        addView(content);
    }

    @Override
    public void setArticle(Article article) {
        // The lines below read this.article, so super.setArticle has to run first.
        super.setArticle(article);
        this.article.setMainImage(getContext(), iv);

        // An empty badge text hides the badge entirely; badge and its text must be non-null or
        // this throws.
        if (this.article.badge.text.isEmpty())
            tvBadge.setVisibility(View.GONE);
        else {
            tvBadge.setVisibility(View.VISIBLE);
            tvBadge.setBadge(this.article.badge, false);
            tvBadge.setText(this.article.badge.text);
        }

        tvTitle.setText(this.article.title);
        tvDatePlace.setText(this.article.placeDate());

        // Only VIDEO articles show the play marker; every other format sets it to GONE, so a
        // reused view does not keep the previous article's state.
        ivPlay.setVisibility(article.format == Article.ArticleFormat.VIDEO ? View.VISIBLE : View.GONE);
    }

    @Override
    public ImageView getImageView() {
        return iv;
    }

    @Override
    public View getShareButton() {
        return ivShare;
    }

    @Override
    public void cancelRequest() {
        super.cancelRequest();
        // Glide.with(iv) returns the request manager of the view's host, so this pauses every
        // request in that manager, not only the one for iv.
        Glide.with(iv).pauseRequests();
    }
}
