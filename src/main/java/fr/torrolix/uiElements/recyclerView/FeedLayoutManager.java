package fr.torrolix.uiElements.recyclerView;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical list layout whose scrolling can be locked, e.g. while the feed loads.
 */
public class FeedLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public FeedLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
