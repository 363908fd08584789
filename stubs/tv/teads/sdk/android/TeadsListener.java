// Stand-in for the Teads SDK 4.x TeadsListener (not served here): the in-read ad events.
package tv.teads.sdk.android;

public interface TeadsListener {
    void onAdLoaded(float height);

    void closeAd();

    void onAdFailedToLoad(AdFailedReason reason);

    void onRatioUpdated(float ratio);
}
