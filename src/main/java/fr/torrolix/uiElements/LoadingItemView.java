/*
 * init creates the ProgressBar once, hidden and centred, and adds it next to any content.
 * showLoading and hideLoading toggle it, with an optional fade. Each one first cancels any running
 * fade, so quick alternating calls end in the state of the last call.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * FrameLayout that shows a centred ProgressBar above its content while loading.
 */
public class LoadingItemView extends FrameLayout {

    private ProgressBar progressBar;

    public LoadingItemView(Context context) {
        super(context);
        init();
    }

    public LoadingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showLoading(boolean animated) {
        progressBar.animate().cancel();
        // Brought to the front because children added after init would otherwise draw over it.
        progressBar.bringToFront();
        progressBar.setVisibility(VISIBLE);
        if (animated) {
            progressBar.setAlpha(0f);
            progressBar.animate().alpha(1f).start();
        } else
            progressBar.setAlpha(1f);
    }

    public void hideLoading(boolean animated) {
        progressBar.animate().cancel();
        // When animated, the bar stays VISIBLE until the fade ends. A showLoading during the fade
        // cancels it, so the end action never runs and the bar stays shown.
        if (animated)
            progressBar.animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(GONE);
                }
            }).start();
        else
            progressBar.setVisibility(GONE);
    }
}
