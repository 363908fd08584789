package fr.torrolix.subscriber;

import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.subscribers.SubscriberEdition;

/**
 * Implemented by the activity hosting the subscriber panel and article fragments.
 */
public interface SubscriberArticleListener {

    void onScrollChange(int scrollY, int baseHeight);

    void onArticleRead(Article article);

    void setEdition(SubscriberEdition edition);

    /**
     * index is 0-based in App.activeEdition.articles.
     */
    void onArticleSelected(int index);
}
