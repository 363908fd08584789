package fr.torrolix.feed;

/**
 * Told of every vertical scroll of the feed list; implemented by the host activity.
 */
public interface FeedScrollListener {
    void onScroll(int dy);
}
