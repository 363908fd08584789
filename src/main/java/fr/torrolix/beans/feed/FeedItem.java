package fr.torrolix.beans.feed;

import java.io.Serializable;

/**
 * Anything shown in a feed: article, DFP banner, video block.
 */
public class FeedItem implements Serializable {
    public int positionInFeed;
}
