package fr.torrolix.feed.viewHolders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The "loading more" row at the end of the feed.
 */
public class LoadingViewHolder extends RecyclerView.ViewHolder {
    public LoadingViewHolder(View itemView) {
        super(itemView);
    }
}
