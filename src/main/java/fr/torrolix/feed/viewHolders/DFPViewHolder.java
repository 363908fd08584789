/*
 * Shows a Google publisher banner inside a feed row whose root view is a LoadingItemView. The
 * constructor creates one PublisherAdView per holder, adds it to the row and fixes its size by
 * device type. init then sets the ad unit, installs a listener and requests an ad for each bound
 * DFPItem. The loading indicator is shown at most once per holder and hidden by any ad callback.
 */
package fr.torrolix.feed.viewHolders;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import fr.torrolix.beans.App;
import fr.torrolix.beans.feed.DFPItem;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.LoadingItemView;

import java.util.List;

public class DFPViewHolder extends RecyclerView.ViewHolder implements FeedVH{
    private boolean loaded = false;
    List<String> values;
    PublisherAdView adView;
    LoadingItemView liv;

    /**
     * itemView must be a LoadingItemView or the cast throws; every ad view shares the app-wide
     * correlator held in App.
     */
    public DFPViewHolder(Context context, View itemView, List<String> values) {
        super(itemView);
        this.values = values;
        liv = (LoadingItemView) itemView;
        adView = new PublisherAdView(context);
        adView.setBackgroundColor(Color.WHITE);
        adView.setCorrelator(App.correlator);
        liv.addView(adView);
        if (Helper.isTablet(context)) {
            adView.setAdSizes(AdSize.LEADERBOARD);
        } else {
            adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        }
    }

    @Override
    public void init(final FeedItem item) {
        this.liv.post(new Runnable() {
            @Override
            public void run() {
                // loaded is set only inside this posted Runnable, so later binds skip showLoading;
                // the log below runs before it, so the first bind prints false.
                if (!loaded){
                    liv.showLoading(false);
                    loaded = true;
                }
            }
        });
        Log.d("banner", "loaded : " + loaded);
        DFPItem dfpItem = (DFPItem)item;
        Log.d("DFP", dfpItem.adUnitId);
        // Only the first item's ad unit is applied; later items bound to this holder reuse it and
        // differ only in their request.
        if (adView.getAdUnitId() == null){
            adView.setAdUnitId(dfpItem.adUnitId);
        }
        // Each bind replaces the listener; every callback, failure included, hides the loading
        // indicator, so a failed load also clears it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                liv.hideLoading(false);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                liv.hideLoading(false);
                Log.d("banner", "onAdFailedToLoad : " + i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                liv.hideLoading(false);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                liv.hideLoading(false);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("banner", "onAdLoaded : " + loaded);
                liv.hideLoading(false);
            }
        });
        // Each bind starts a fresh load on the same ad view.
        adView.loadAd(dfpItem.request);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {

    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {

    }

    @Override
    public ImageView getImageView() {
        return null;
    }

    @Override
    public void onDetached() {

    }
}
