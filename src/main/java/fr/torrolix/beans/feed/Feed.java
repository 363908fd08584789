/*
 * Holds one article feed, fetches it page by page, and builds the ordered items list the UI reads.
 * That list mixes articles, pinned posts, sponsored posts, a video block and DFP ad slots. load
 * fetches page lastPage through Article.fetch and merges each returned array into its list without
 * duplicates. It then rebuilds items on an AsyncTask, using a two-column variant on tablets, and
 * stores the feed. refresh and loadMore only adjust paging state before calling load. getCount,
 * getItem, addItem and removeItem work on the current items list under the Feed's lock.
 */
package fr.torrolix.beans.feed;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.JSONHelper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean de flux d'articles
 */
public class Feed implements Serializable, Cloneable {

    /**
     * Nom du flux
     */
    public String filter;

    /**
     * Params du filtre
     */
    public List<String> values = new LinkedList<>();

    /**
     * Listes des articles du flux
     */
    public List<Article> articles = new LinkedList<>();

    /**
     * Liste des posts épinglés
     */
    public List<Article> pinned = new LinkedList<>();

    /**
     * Liste des articles publicitaires avec la méthode native ad.
     */
    public List<Article> sponsored = new LinkedList<>();

    /**
     * Bloc avec les dernières vidéos
     */
    public VideoBlockItem videoBlock;

    /**
     * Éléments affichés dans le flux (articles, pubs, bloc vidéo)
     */
    public List<FeedItem> items = new LinkedList<>();

    /**
     * Liste d'articles ayant été chargés.
     */
    public List<Article> showedArticles = new LinkedList<>();

    /**
     * Last page loaded
     */
    public int lastPage = 1;

    /**
     * Flag si besoin de charger la suite d'articles.
     */
    public boolean canLoadMore = true;

    /**
     * Flag si le flux commence par un article épinglé
     */
    public boolean startsWithPinned = false;


    public Feed() {
        super();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it are shared with
     * this feed.
     */
    public Feed(String filtre, List<String> params) {
        this();

        this.filter = filtre;
        this.values = params;
    }

    /**
     * Reset articles, pages and reload.
     *
     * @param context  Context of caller
     * @param callback Callback if feed is done loading.
     */
    public void refresh(final Context context, final BeansCallback callback) {
        // Clears the source lists and restarts at page 1, with more pages to load. items keeps
        // the old layout until the rebuilt one replaces it; a failed load puts the rest back.
        final int keptPage = lastPage;
        final boolean keptMore = canLoadMore;
        final List<Article> keptArticles = articles, keptPinned = pinned, keptSponsored = sponsored, keptShowed = showedArticles;
        lastPage = 1;
        canLoadMore = true;
        articles = new LinkedList<>();
        pinned = new LinkedList<>();
        sponsored = new LinkedList<>();
        showedArticles = new LinkedList<>();

        load(context, new BeansCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                lastPage = keptPage;
                canLoadMore = keptMore;
                articles = keptArticles;
                pinned = keptPinned;
                sponsored = keptSponsored;
                showedArticles = keptShowed;
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Load the next page of this flux.
     *
     * @param callback Callback if feed is done loading.
     */
    public void loadMore(final Context context, final BeansCallback callback) {
        // The page is advanced before the fetch, so load requests the page after the last one
        // loaded.
        lastPage++;

        load(context, callback);
    }

    /**
     * Load this flux.
     *
     * @param callback Callback if feed is done loading.
     */
    public void load(final Context context, final BeansCallback callback) {
        // The page requested is lastPage, which starts at 1 and is reset to 1 by refresh.
        Article.fetch(context, filter, values, lastPage, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A response without an articles key skips all parsing, but the layout is still
                // rebuilt and the feed stored.
                if (JSONHelper.controlItem(jsonObject, "articles")) {
                    try {
                        // An empty page marks the end of the feed. The layout is still rebuilt
                        // (which drops the loading row) and the callback fires.
                        if (jsonObject.getJSONArray("articles").length() == 0) {
                            canLoadMore = false;
                        }

                        if (JSONHelper.controlItem(jsonObject, "articles")) {
                            // Each array is appended to the list already held, so loaded pages
                            // accumulate across calls.
                            addArticlesInList(jsonObject, "articles", articles);
                        }

                        if (JSONHelper.controlItem(jsonObject, "pinned")) {
                            addArticlesInList(jsonObject, "pinned", pinned);
                        }

                        if (JSONHelper.controlItem(jsonObject, "sponsored")) {
                            addArticlesInList(jsonObject, "sponsored", sponsored);
                        }

                        if (JSONHelper.controlItem(jsonObject, "videos")) {
                            // Each page that carries videos replaces the block. Pages without
                            // videos keep the previous one.
                            videoBlock = new VideoBlockItem(jsonObject.getJSONObject("videos"));
                        }

                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

                if (Helper.isTablet(context)) {
                    generateFeedTablette(context, callback);
                } else {
                    generateFeed(context, callback);
                }

                // This runs right after the rebuild task starts, not when it ends, so the stored
                // feed can still hold the previous items.
                StorageHelper.with(context).storeFeed(Feed.this);
            }

            @Override
            public void onFailure(int statusCode, String jsonString, IOException e) {
                // Failure is only forwarded. Lists and lastPage are left as they were.
                if (callback != null) {
                    callback.onFailure();
                }
            }

            // The parameter shadows the field, so items go to whichever list is passed. A bad
            // element ends parsing of the rest of that array.
            private void addArticlesInList(JSONObject jsonObject, String key, List<Article> articles) {
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray(key);

                    for (int index = 0; index < jsonArray.length(); index++) {
                        Article article = new Article(jsonArray.getJSONObject(index));

                        // Duplicates are skipped through Article equality, so pages that overlap
                        // don't repeat an entry.
                        if (! articles.contains(article)) {
                            articles.add(article);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Phone layout, built in two passes. The first merges pinned and sponsored posts into the
     * article sequence at the 1-based positions set in the config. The second inserts the video
     * block and DFP ads, and gives each entry its index in items.
     */
    private void generateFeed(final Context context, final BeansCallback callback) {
        final List<FeedItem> tmpItems = new LinkedList<>();

        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            RequestManager glide = null;
            List<Article> tmpPinned = new LinkedList<>();
            List<Article> tmpSponsored = new LinkedList<>();
            List<Article> tmpArticles = new LinkedList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                //Preload Glide uniquement si le contexte est valide
                if (Helper.isValidContextForGlide(context))
                {
                    glide = Glide.with(context);
                }

                // Copied on the main thread and then used up from the front, so the source lists
                // are not changed by placement.
                tmpPinned.addAll(pinned);
                tmpSponsored.addAll(sponsored);
                tmpArticles = new LinkedList<>();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // A pinned post that also arrives as a plain article is removed from articles, so
                // it appears once, at its pinned slot.
                for (Article article : pinned) {
                    if (articles.contains(article)) {
                        articles.remove(article);
                    }
                }

                // count is the number of entries already placed, so count + 1 is the 1-based
                // position being filled. Example with pinned positions {1} and native positions
                // {3}, articles A and B: P1, A, then S1 at 3, then B.
                int count = 0;
                for (Article aArticle : articles) {

                    /**Ajout du pinned post **/
                    if (! tmpPinned.isEmpty()) {
                        // Consecutive listed positions take one pinned post each, so positions
                        // {1, 2} place two pinned posts before the first article.
                        while (App.getConfig(context).pinned.positions.contains(count + 1) && tmpPinned.size() > 0) {
                            tmpArticles.add(tmpPinned.get(0));
                            tmpPinned.remove(0);

                            count++;

                            if (count == 1) {
                                startsWithPinned = true;
                            }
                        }
                    }

                    /**Ajout du sponsored post **/
                    if (! tmpSponsored.isEmpty()) {
                        // At most one sponsored post is placed before each article.
                        if (App.getConfig(context).nativeAd.positions.contains(count + 1) && tmpSponsored.size() > 0) {
                            tmpArticles.add(tmpSponsored.get(0));
                            tmpSponsored.remove(0);

                            count++;
                        }
                    }

                    tmpArticles.add(aArticle);

                    count++;
                }

                // With no articles the loop never runs, so the pinned posts are shown alone, in
                // order. Sponsored posts are not shown in that case.
                if (articles.isEmpty()) {
                    tmpArticles.addAll(pinned);
                }


                // From here, count is the number of articles placed, countFeedItems is the next
                // index in tmpItems, and countAds numbers ad slots from 1.
                count = 0;
                int countAds = 1;
                int countFeedItems = 0;

                for (final Article article : tmpArticles) {

                    if (videoBlock != null && App.config.videosConfiguration.enabled) {

                        // The block goes in just before the position-th entry. count grows by one
                        // per entry, so this matches once.
                        if (App.getConfig(context).videosConfiguration.position == (count + 1)) {
                            videoBlock.positionInFeed = countFeedItems;

                            countFeedItems++;
                            tmpItems.add(videoBlock);
                        }
                    }

                        //Insertion d'une pub DFP selon la règle d'affichage
                        if (App.getConfig(context).dfpConfiguration.getEnabled()
                                && count % App.getConfig(context).dfpConfiguration.getDisplayRule().nbItemsBetween == App.getConfig(context).dfpConfiguration.getDisplayRule().firstPosition - 1) {

                            // An ad goes before an entry when count % nbItemsBetween equals
                            // firstPosition - 1. For example, nbItemsBetween 5 and firstPosition 3
                            // match count 2, 7 and 12, so ads appear before the 3rd, 8th and 13th
                            // entries. The ad unit is HOME_BANNER for "home" and THEMATIC_BANNER
                            // otherwise.
                            Config.DFPAdUnit adUnit = Config.DFPAdUnit.THEMATIC_BANNER;

                            if (filter.equals("home")) {
                                adUnit = Config.DFPAdUnit.HOME_BANNER;
                            } else if (filter.equals("thematic")) {
                                adUnit = Config.DFPAdUnit.THEMATIC_BANNER;
                            } else if (filter.equals("city")) {
                                adUnit = Config.DFPAdUnit.THEMATIC_BANNER;
                            }

                            // generateConfig gives the request and the ad unit id as a pair.
                            // countAds gives each slot its own number.
                            DFPItem dfpItem = new DFPItem(App.getConfig(context).dfpConfiguration.generateConfig(
                                    Config.AdSlotType.BANNER_FEED,
                                    adUnit,
                                    null,
                                    countAds,
                                    filter, values));

                            // positionInFeed is the index in items, so the video block, ads and
                            // articles share one numbering.
                            dfpItem.positionInFeed = countFeedItems;
                            countFeedItems++;

                            tmpItems.add(dfpItem);
                            countAds++;
                        }

                    article.positionInFeed = countFeedItems;
                    countFeedItems++;

                    tmpItems.add(article);

                    count++;
                }

                // showedArticles is rebuilt from the articles actually laid out, leaving out
                // FULL_TEXT ones. Images are preloaded only if Glide was obtained on the main
                // thread.
                showedArticles = new LinkedList<>();
                for (FeedItem feedItem : tmpItems) {
                    if (feedItem instanceof Article) {
                        Article article = (Article) feedItem;

                        if (article.getMainImage(context) != null && glide != null) {
                            glide.load(article.getMainImage(context))
                                    .preload();
                        }

                        if(article.type != Article.ArticleType.FULL_TEXT) {
                            showedArticles.add(article);
                        }
                    }
                }

                // items is replaced in one assignment, so readers see either the old layout or the
                // finished new one.
                items = new LinkedList<>(tmpItems);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // onPostExecute runs on the main thread after doInBackground, so the callback
                // fires there.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };

        at.execute();
    }

    /**
     * Tablet layout, two articles per row. Like the phone layout, it builds into a local list and
     * assigns items at the end; count counts rows rather than items.
     */
    private void generateFeedTablette(final Context context, final BeansCallback callback) {
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            RequestManager glide = null;
            List<Article> tmpPinned = new LinkedList<>();
            List<Article> tmpSponsored = new LinkedList<>();
            List<FeedItem> tmpItems = new LinkedList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                //Preload Glide uniquement si le contexte est valide
                if (Helper.isValidContextForGlide(context))
                {
                    glide = Glide.with(context);
                }

                tmpPinned.addAll(pinned);
                tmpSponsored.addAll(sponsored);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                for (Article article : pinned) {
                    if (articles.contains(article)) {
                        articles.remove(article);
                    }
                }

                // count counts rows, countCol counts filled columns, and countAds numbers ad slots
                // from 1. Pinned posts, sponsored posts and ads are placed only at column 0. Each
                // adds one to count and leaves countCol alone, so the column parity of the
                // articles is kept.
                int count = 0, countCol = 0, countAds = 1;
                // 0 si la ligne courante est vide, 1 si sa première colonne est occupée
                int column = 0;

                for (Article aArticle : articles) {
                        /**Ajout du pinned post **/
                    if (! tmpPinned.isEmpty()) {
                        while (column == 0 && App.getConfig(context).pinned.positions.contains(count + 1) && tmpPinned.size() > 0) {
                            tmpItems.add(tmpPinned.get(0));
                            tmpPinned.remove(0);

                            count++;

                            if (count == 1) {
                                startsWithPinned = true;
                            }
                        }
                    }

                    /**Ajout du sponsored post **/
                    if (! tmpSponsored.isEmpty()) {
                        if (column == 0 && App.getConfig(context).nativeAd.positions.contains(count + 1) && tmpSponsored.size() > 0) {
                            tmpItems.add(tmpSponsored.get(0));
                            tmpSponsored.remove(0);

                            count++;
                        }
                    }


                    if (videoBlock != null && App.config.videosConfiguration.enabled) {

                        if (App.getConfig(context).videosConfiguration.position == (count + 1)) {
                            // Here positionInFeed is the row number count + 1, not the item's
                            // index. The block takes one column.
                            videoBlock.positionInFeed = count + 1;
                            tmpItems.add(videoBlock);
                            countCol++;
                        }
                    }

                        // This test differs from the phone layout: (count + 1) % nbItemsBetween
                        // must equal firstPosition. For example, nbItemsBetween 4 and
                        // firstPosition 2 match count 1, 5 and 9, so ads start rows 2, 6 and 10.
                        if (App.getConfig(context).dfpConfiguration.getEnabled() && column == 0
                                && (count + 1) % App.getConfig(context).dfpConfiguration.getDisplayRule().nbItemsBetween == App.getConfig(context).dfpConfiguration.getDisplayRule().firstPosition) {

                            Config.DFPAdUnit adUnit = Config.DFPAdUnit.THEMATIC_BANNER;

                            if (filter.equals("home")) {
                                adUnit = Config.DFPAdUnit.HOME_BANNER;
                            } else if (filter.equals("thematic")) {
                                adUnit = Config.DFPAdUnit.THEMATIC_BANNER;
                            } else if (filter.equals("city")) {
                                adUnit = Config.DFPAdUnit.THEMATIC_BANNER;
                            }

                            DFPItem dfpItem = new DFPItem(App.getConfig(context).dfpConfiguration.generateConfig(
                                    Config.AdSlotType.BANNER_FEED,
                                    adUnit,
                                    null,
                                    countAds,
                                    filter, values));
                            // The ad is numbered by row and uses up one row.
                            dfpItem.positionInFeed = count + 1;
                            count++;
                            tmpItems.add(dfpItem);
                            countAds++;
                        }

                    tmpItems.add(aArticle);
                    countCol++;

                    // After two filled columns the row is closed. For example, with A and B: after
                    // A, countCol is 1 and column is 1. After B, countCol is 2, count becomes 1
                    // and column is back to 0.
                    if (countCol % 2 == 0) {
                        count++;
                        column = 0;
                    } else {
                        column = 1;
                    }
                }

                showedArticles = new LinkedList<>();
                for (FeedItem feedItem : tmpItems) {
                    if (feedItem instanceof Article) {
                        Article article = (Article) feedItem;

                        if (article.getMainImage(context) != null && glide != null) {
                            glide.load(article.getMainImage(context))
                                    .preload();
                        }

                        if(article.type != Article.ArticleType.FULL_TEXT) {
                            showedArticles.add(article);
                        }
                    }
                }

                // items takes the built list itself rather than a copy.
                items = tmpItems;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };

        at.execute();
    }

    /**
     * These four methods lock on the Feed instance, so calls among them do not interleave.
     */
    public synchronized int getCount() {
        return items.size();
    }

    public synchronized FeedItem getItem(int position) {
        return items.get(position);
    }

    public synchronized void addItem(FeedItem item) {
        items.add(item);
    }

    public synchronized void removeItem(int position) {
        try {
            // A position out of range is logged and ignored instead of thrown.
            items.remove(position);
        } catch (IndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The lists are copied into new LinkedLists, so adding to or removing from the clone
        // leaves the original as it is. The Article objects and the videoBlock reference are still
        // shared.
        Feed cloned = (Feed) super.clone();

        cloned.filter = filter;
        cloned.values = new LinkedList<>(values);
        cloned.articles = new LinkedList<>(articles);
        cloned.pinned = new LinkedList<>(pinned);
        cloned.sponsored = new LinkedList<>(sponsored);
        cloned.items = new LinkedList<>(items);
        cloned.showedArticles = new LinkedList<>(showedArticles);
        cloned.lastPage = lastPage;
        cloned.canLoadMore = canLoadMore;
        cloned.startsWithPinned = startsWithPinned;

        return cloned;
    }
}
