/*
 * Passes every onScrollChanged call on to one listener set through setOnScrollChangeListener. The
 * listener gets this view plus the new and old offsets, in the order scrollX, scrollY, oldScrollX,
 * oldScrollY. Setting another listener replaces the previous one.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its own scroll position to one listener.
 */
public class ArticleWebView extends WebView {

    public interface OnScrollChangeListener {
        void onScrollChange(WebView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnScrollChangeListener onScrollChangeListener;

    public ArticleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.onScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener, only the WebView's own scroll handling runs.
        if (onScrollChangeListener != null)
            onScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
    }
}
