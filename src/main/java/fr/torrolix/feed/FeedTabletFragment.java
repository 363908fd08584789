/*
 * Shows a paged feed of articles and ad items in a two-column grid, with pull-to-refresh and
 * loading more rows as the user scrolls near the end. The feed object is shared in the static
 * App.feed, so a new view can show an already loaded feed instead of fetching it again;
 * shouldReload decides when a fresh Feed must be built. Loading goes through Feed.load, refresh
 * and loadMore callbacks, which update count and notify the inner FeedAdapter, whose row count is
 * this count. Scrolling is turned off while a first load runs and turned back on in onFeedLoaded.
 */
package fr.torrolix.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.feed.DFPItem;
import fr.torrolix.beans.feed.Feed;
import fr.torrolix.beans.feed.FeedItem;
import fr.torrolix.elements.NMFragment;
import fr.torrolix.feed.viewHolders.ArticleViewHolder;
import fr.torrolix.feed.viewHolders.FeedVH;
import fr.torrolix.feed.viewHolders.FeedVHFactory;
import fr.torrolix.feed.viewHolders.LoadingViewHolder;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.uiElements.recyclerView.FeedGridLayoutManager;
import fr.torrolix.uiElements.recyclerView.GridSpacingItemDecoration;
import fr.torrolix.uiElements.recyclerView.LoadingRecyclerView;
import fr.torrolix.uiElements.recyclerView.SpaceItemDecorator;

import java.util.ArrayList;
import java.util.List;

public class FeedTabletFragment extends NMFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument keys for the filter and its value list, read back in onCreate.
     */
    private static final String FILTER_KEY = "filter";
    private static final String VALUES_KEY = "values";
    private static final String PRELOADED_KEY = "preloaded";

    /**
     * Number of rows the adapter reports; it follows the feed size only after a load, refresh or
     * loading row updates it and notifies the adapter.
     */
    private FeedAdapter mAdapter;
    /**
     * oldCount is the position where the next batch of inserted rows starts, set to the feed size
     * after each load.
     */
    private int oldCount = 0, count = 0;
    private String filter;
    /**
     * Set in onCreateView when a fresh Feed was built, so loading starts only after the adapter is
     * attached.
     */
    private boolean shouldLoad = false;
    private LoadingRecyclerView lrv;
    private FeedScrollListener listener;
    private FeedGridLayoutManager layoutManager;

    private List<String> values;

    public FeedTabletFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a fragment whose arguments carry the filter and value list; values is iterated in
     * shouldReload, so it must not be null.
     */
    public static FeedTabletFragment getInstance(String filter, ArrayList<String> values) {
        FeedTabletFragment f = new FeedTabletFragment();
        Bundle b = new Bundle();
        b.putString(FILTER_KEY, filter);
        b.putStringArrayList(VALUES_KEY, values);
        b.putBoolean(PRELOADED_KEY, false);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.filter = getArguments().getString(FILTER_KEY);
        this.values = getArguments().getStringArrayList(VALUES_KEY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        lrv = (LoadingRecyclerView) inflater.inflate(R.layout.fragment_feed_tablet, container, false);


        if (shouldReload()) {
            count = 0;
            oldCount = 0;
            // A new empty Feed replaces the shared one; count and oldCount are reset so the
            // adapter starts with no rows.
            App.feed = new Feed(filter, values);
            shouldLoad = true;
        }

        lrv.setSRLEnabled(true);
        lrv.srl.setOnRefreshListener(this);

        // Two columns; the lookup below gives some items the full width.
        layoutManager = new FeedGridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Pinned articles and ad items span both columns, every other item one; if reading
                // the item throws, the row takes one column.
                try {
                    FeedItem item = App.feed.getItem(position);
                    if ((item instanceof Article && ((Article) item).type == Article.ArticleType.PINNED) || item instanceof DFPItem) {
                        return 2;
                    } else {
                        return 1;
                    }
                } catch (Exception e) {
                    return 1;
                }
            }
        });

        // The adapter constructor reads this layout manager back from the RecyclerView, so it must
        // be set before FeedAdapter is created.
        lrv.rv.setLayoutManager(layoutManager);


        // Spacings are given in dp and turned into pixels, 16 between grid items and 8 for the
        // extra item space.
        lrv.rv.addItemDecoration(new GridSpacingItemDecoration(1, (int) Helper.getValueInPX(16, getContext()), true));
        lrv.rv.addItemDecoration(new SpaceItemDecorator((int) Helper.getValueInPX(8, getContext()), true, false));

        if (filter.equals("home")) {
            // For the home feed the refresh spinner is pushed below the app bar plus 8 dp, and on
            // Lollipop and later the list gets extra space the height of the app bar.
            lrv.srl.setProgressViewOffset(false, 0, (int) (Helper.getAppBarHeight(getActivity()) + Helper.getValueInPX(8, getContext())));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lrv.rv.addItemDecoration(new SpaceItemDecorator((int) Helper.getAppBarHeight(getActivity()), true, true, true));
            }
        }
        mAdapter = new FeedAdapter();

        // set adapter on recyclerView
        if (lrv.rv.getAdapter() == null)
            lrv.rv.setAdapter(mAdapter);

        // On first launch, or when no load follows (a view created again, as after a rotation), a
        // feed that is already loaded is shown as is instead of being fetched again.
        if (App.feed != null && (App.firstLaunch || !shouldLoad)) {
            // count takes the stored feed size so every stored row is shown; onFeedLoaded then
            // sets oldCount to the same value.
            App.firstLaunch = false;
            count = App.feed.getCount();
            onFeedLoaded();
        }

        if (shouldLoad) {
            loadFeed();
            shouldLoad = false;
        }

        Log.d("FEEDLOADING", "onCreateView " + count + " feed : " + App.getFeed(getActivity()).getCount());

        return lrv;
    }

    /**
     * Returns true when there is no shared feed, its filter differs, or its values differ as sets
     * (each list must hold every entry of the other, so order and duplicates do not count). Only
     * when these match does it check the host's showedArticle flag, which it clears, so that flag
     * makes one call return true.
     */
    private boolean shouldReload() {
        if (App.feed == null)
            return true;

        if (!App.feed.filter.equals(filter))
            return true;

        for (String value : values)
            if (!App.feed.values.contains(value))
                return true;

        for (String value : App.feed.values)
            if (!values.contains(value))
                return true;

        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).showedArticle) {
            ((MainActivity) getActivity()).showedArticle = false;
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        layoutManager.setScrollEnabled(true);
        // The same check as in onCreateView; notifyDataSetChanged after count is reset to 0
        // empties the list before the new load.
        if (shouldReload()) {
            count = 0;
            oldCount = 0;
            App.feed = new Feed(filter, values);
            mAdapter.notifyDataSetChanged();
            loadFeed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        layoutManager.setScrollEnabled(false);
    }

    public void scrollToTop() {
        lrv.rv.smoothScrollToPosition(0);
    }

    /**
     * Scrolling stays off until a callback reaches onFeedLoaded or the error view is shown.
     */
    private void loadFeed() {
        layoutManager.setScrollEnabled(false);
        App.feed.load(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {
                Log.d("Count", "Count : " + count + " feed : " + App.feed.getCount());
                // The rows from oldCount to the new size are announced; for example with oldCount
                // 0 and 20 items loaded, positions 0 to 19 are inserted.
                count = App.feed.getCount();
                mAdapter.notifyItemRangeInserted(oldCount, count - oldCount);
                onFeedLoaded();
            }

            @Override
            public void onFailure() {
                StorageHelper.with(getContext()).getFeed();
                // With no feed at all, the error view replaces the list; otherwise the stored
                // feed's rows are announced like a page's.
                if (App.feed == null) {
                    lrv.showError();
                    lrv.srl.setRefreshing(false);
                }

                else {
                    count = App.feed.getCount();
                    mAdapter.notifyItemRangeInserted(oldCount, count - oldCount);
                    onFeedLoaded();
                }
            }
        });
    }

    /**
     * oldCount becomes the feed size so the next load announces only rows past it; scrolling comes
     * back and the spinner stops.
     */
    private void onFeedLoaded() {
        lrv.showRV();
        oldCount = App.feed.getCount();
        layoutManager.setScrollEnabled(true);
        lrv.srl.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The list keeps its rows until the rebuilt feed, shorter or longer, replaces them.
        oldCount = 0;

        // On success the whole list is redrawn since the new size can be anything; on failure only
        // the spinner stops and the old rows stay.
        App.feed.refresh(getContext(), new BeansCallback() {
            @Override
            public void onSuccess() {

                count = App.getFeed(getActivity()).getCount();
                mAdapter.notifyDataSetChanged();
                onFeedLoaded();
            }

            @Override
            public void onFailure() {
                lrv.srl.setRefreshing(false);
            }
        });
    }

    /**
     * Reads its items from the shared feed and adds a scroll listener that starts loadMore when
     * the last visible row is near the end.
     */
    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * visibleThreshold is how many rows from the end loading starts; isLoading blocks new
         * loadMore calls until a callback runs setLoaded.
         */
        private int visibleThreshold = 1, lastVisibleItem, totalItemCount;
        private boolean isLoading;
        private FeedVHFactory factory = new FeedVHFactory();
        /**
         * Negative, so it never matches a view type made from a position, which is 0 or more.
         */
        protected final int VIEW_TYPE_LOADING = -12;

        public FeedAdapter() {

            // The grid layout manager is read through its LinearLayoutManager base to find the
            // last visible position.
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) lrv.rv.getLayoutManager();
            lrv.rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();

                    // The host, if it implements FeedScrollListener, gets the vertical scroll
                    // delta of every scroll.
                    if (listener != null)
                        listener.onScroll(dy);

                    // With 20 rows, the last visible at position 19 and threshold 1, 20 <= 20
                    // starts a load; canLoadMore stops it when the feed has no more pages.
                    if (!isLoading
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)
                            && App.feed.canLoadMore) {

                        // The current size is kept so the loading row, appended at this index, and
                        // the new rows can be found in the callbacks.
                        oldCount = App.feed.getCount();
                        showLoadingView();
                        App.feed.loadMore(getActivity(), new BeansCallback() {
                            @Override
                            public void onSuccess() {
                                // Feed has rebuilt its items, so the loading row, at oldCount, is
                                // already gone; only the rows past oldCount are announced.
                                mAdapter.notifyItemRemoved(oldCount);
                                count = App.getFeed(getActivity()).getCount();
                                mAdapter.notifyItemRangeInserted(oldCount, count - oldCount);
                                Log.d("Count", "Count : " + count + " feed : " + App.feed.getCount());
                                setLoaded();
                            }

                            @Override
                            public void onFailure() {
                                // The page counter goes back so the same page is asked for next
                                // time, and the null loading row at oldCount is removed; with 20
                                // items the loading row at 20 goes and count returns to 20.
                                App.feed.lastPage--;
                                App.feed.removeItem(oldCount);
                                count = oldCount;
                                mAdapter.notifyItemRemoved(oldCount);
                                setLoaded();
                            }
                        });
                        isLoading = true;
                    }
                }
            });

            // Chooses between the list and the empty view from the feed size at construction.
            if (App.feed.getCount() > 0)
                lrv.showRV();
            else
                lrv.showEmpty();
        }

        @Override
        public int getItemViewType(int position) {
            FeedItem item = App.getFeed(getActivity()).getItem(position);
            // Each real item gets its own position as view type, so onCreateViewHolder can look
            // the item up by it; a null item is the loading row.
            return item == null ? VIEW_TYPE_LOADING : position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

            if (viewType == VIEW_TYPE_LOADING) {
                return new LoadingViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.rv_load_more_view, parent, false));
            } else {
                // The home feed passes an empty value list to the factory, other filters their own
                // values.
                return factory.getViewHolder(getActivity(), App.feed.getItem(viewType), parent, filter.equals("home") ? new ArrayList<String>() : values);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof FeedVH) {
                final FeedItem item = App.feed.getItem(position);
                final FeedVH vh = (FeedVH) holder;
                vh.init(item);
                if (item instanceof Article) {

                    // Full-text articles get no click listener; others open the detail screen at
                    // the article's index in showedArticles.
                    if (((Article) item).type != Article.ArticleType.FULL_TEXT) {
                        vh.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImageView imageView = vh.getImageView();
                                if (imageView != null) {
                                    int[] pos = new int[2];
                                    imageView.getLocationOnScreen(pos);
                                    // The image's screen position, y before x, and its size are
                                    // passed along with the filter and values.
                                    ArticleDetailActivity.startArticleActivity(getActivity(), App.feed.showedArticles.indexOf(item), pos[1], pos[0],
                                            imageView.getWidth(), imageView.getHeight(), filter, values);
                                } else {
                                    ArticleDetailActivity.startArticleActivity(getActivity(), App.feed.showedArticles.indexOf(item), filter, values);
                                }
                            }
                        });
                    }
                    vh.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only the first touch is reported: a touch inside the image's hit
                            // rect counts as a photo click, anywhere else or with no image as a
                            // title click.
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                String trackingValue;
                                if (filter.equalsIgnoreCase("city")) {
                                    trackingValue = "monactu";
                                } else {
                                    trackingValue = "liste";
                                }

                                if (vh.getImageView() == null)
                                    AnalyticsReporter.reportAction(getActivity(), "click_titre", trackingValue, ((Article) item).typeString);
                                else {
                                    Rect rect = new Rect();
                                    vh.getImageView().getHitRect(rect);
                                    if (rect.contains((int) event.getX(), (int) event.getY()))
                                        AnalyticsReporter.reportAction(getActivity(), "click_photo", trackingValue, ((Article) item).typeString);
                                    else
                                        AnalyticsReporter.reportAction(getActivity(), "click_titre", trackingValue, ((Article) item).typeString);
                                }
                            }
                            // Returning false leaves the event unconsumed so the click listener
                            // above still runs.
                            return false;
                        }
                    });

                    if (holder instanceof ArticleViewHolder) {
                        View btn = ((ArticleViewHolder) holder).afv.getShareButton();

                        if (btn != null) {
                            btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    String trackingValue;

                                    if (filter.equals("city")) {
                                        trackingValue = "mon actu";
                                    } else {
                                        trackingValue = "liste";
                                    }

                                    // The label joins the tracking value and the title, for
                                    // example "liste_" followed by the title, and the article id
                                    // is sent along.
                                    AnalyticsReporter.reportAction(getActivity(), "partage_social",
                                            String.format("%s_%s", trackingValue, ((Article) item).title),
                                            String.format("%s_partager", ((Article) item).typeString),
                                            ((Article) item).id);

                                    // Shares the article URL as plain text through the system
                                    // chooser.
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, ((Article) item).url);
                                    sendIntent.setType("text/plain");
                                    getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getResources().getString(R.string.share)));
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Lets each feed view holder react when its view leaves the window.
            if (holder instanceof FeedVH)
                ((FeedVH) holder).onDetached();
        }

        /**
         * Reports count rather than the feed size, so feed changes appear only once count is
         * updated and notified.
         */
        @Override
        public int getItemCount() {
            return count;
        }

        public void setLoaded() {
            isLoading = false;
        }

        public void showLoadingView() {
            //Add null to show the loading cell
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    App.feed.addItem(null);
                    count = App.feed.getCount();
                    mAdapter.notifyItemInserted(count - 1);
                }
            });
        }
    }

     @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host context implements FeedScrollListener, and it is
        // cleared in onDetach.
        if (context instanceof FeedScrollListener) {
            listener = (FeedScrollListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
