package fr.torrolix.uiElements.recyclerView;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout whose vertical scrolling can be locked, e.g. while the feed loads.
 */
public class FeedGridLayoutManager extends GridLayoutManager {

    private boolean scrollEnabled = true;

    public FeedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
