package fr.torrolix.feed.viewHolders;

import android.view.View;
import android.widget.ImageView;

import fr.torrolix.beans.feed.FeedItem;

/**
 * A feed row bound to one FeedItem.
 */
public interface FeedVH {
    void init(FeedItem item);

    void setOnClickListener(View.OnClickListener listener);

    void setOnTouchListener(View.OnTouchListener listener);

    /**
     * The row's main image, or null when it has none.
     */
    ImageView getImageView();

    void onDetached();
}
