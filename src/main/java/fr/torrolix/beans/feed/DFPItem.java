package fr.torrolix.beans.feed;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import kotlin.Pair;

/**
 * Bean de configuration DFP
 */
public class DFPItem extends FeedItem implements Serializable {

    // Not serializable: a stored feed gets a plain request back when it is read.
    public transient PublisherAdRequest request;

    public String adUnitId;

    /**
     * The pair's first element is the ad request; the second is the ad unit id.
     */
    public DFPItem(Pair<PublisherAdRequest, String> pair) {
        this.request = pair.getFirst();
        this.adUnitId = pair.getSecond();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        request = new PublisherAdRequest.Builder().build();
    }
}
