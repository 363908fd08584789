package fr.torrolix.beans.feed;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.io.Serializable;

import kotlin.Pair;

/**
 * Bean de configuration DFP
 */
public class DFPItem extends FeedItem implements Serializable {

    public PublisherAdRequest request;

    public String adUnitId;

    /**
     * The pair's first element is the ad request; the second is the ad unit id.
     */
    public DFPItem(Pair<PublisherAdRequest, String> pair) {
        this.request = pair.getFirst();
        this.adUnitId = pair.getSecond();
    }
}
