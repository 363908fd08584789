package fr.torrolix.teads.webviewhelper;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import org.json.JSONObject;

import tv.teads.sdk.android.InReadAdView;

/**
 * Places an in-read ad over a slot element of the page shown in a WebView. injectJS finds the
 * slot (the tagId selector) and lays a container holding the ad view over it; updateSlot gives the
 * slot the ad's height, so the text below makes room for it.
 */
@SuppressWarnings("deprecation")
public class SyncWebViewTeadsAdView {

    public interface Listener {
        void onHelperReady(ViewGroup view);
    }

    private final WebView webView;
    private final Listener listener;
    private final String slotSelector;
    private final FrameLayout container;
    private float ratio;

    public SyncWebViewTeadsAdView(WebView webView, InReadAdView adView, Listener listener, String tagId) {
        this.webView = webView;
        this.listener = listener;
        this.slotSelector = JSONObject.quote(tagId);
        container = new FrameLayout(webView.getContext());
        container.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.GONE);
    }

    /**
     * Runs once the page is loaded: finds the slot, places the container and tells the listener.
     */
    public void injectJS() {
        locateSlot(new Runnable() {
            @Override
            public void run() {
                listener.onHelperReady(container);
            }
        });
    }

    /**
     * The ad's width/height ratio: the slot and the container get the matching height.
     */
    public void updateSlot(float ratio) {
        this.ratio = ratio;
        webView.evaluateJavascript(slotScript("e.style.height=(e.offsetWidth/" + ratio + ")+'px';return 0;"), null);
        locateSlot(null);
    }

    public void displayAd() {
        container.setVisibility(View.VISIBLE);
    }

    public void closeAd() {
        ratio = 0;
        container.setVisibility(View.GONE);
        webView.evaluateJavascript(slotScript("e.style.height='0px';return 0;"), null);
    }

    /**
     * The page width may have changed: the slot height is worked out again.
     */
    public void onConfigurationChanged() {
        if (ratio > 0)
            webView.post(new Runnable() {
                @Override
                public void run() {
                    updateSlot(ratio);
                }
            });
    }

    /** A script running body with e bound to the slot element; it answers -1 without a slot. */
    private String slotScript(String body) {
        return "(function(){try{var e=document.querySelector(" + slotSelector + ");if(!e)return -1;" + body + "}catch(x){return -1;}})()";
    }

    private void locateSlot(final Runnable then) {
        webView.evaluateJavascript(slotScript("return e.getBoundingClientRect().top+window.scrollY;"), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                float top = Float.parseFloat(value);
                if (top < 0)
                    return;
                float density = webView.getResources().getDisplayMetrics().density;
                int height = ratio > 0 ? (int) (webView.getWidth() / ratio) : 0;
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(webView.getWidth(), height, 0, (int) (top * density));
                if (container.getParent() == null)
                    webView.addView(container, params);
                else
                    container.setLayoutParams(params);
                if (then != null)
                    then.run();
            }
        });
    }
}
