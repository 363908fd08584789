/*
 * Shows a feed of articles for one filter and value list in a RecyclerView, with native ads placed
 * between rows by a MoPubRecyclerAdapter wrapping the inner FeedAdapter. The data lives in the
 * shared App.feed, which is replaced whenever its filter or values differ from this fragment's.
 * loadFeed, onRefresh and the scroll-driven loadMore fill the feed; each callback updates count
 * and then tells the ad adapter which rows changed. oldCount marks where the next batch begins,
 * and onFeedLoaded moves it to the feed size and turns back on the scrolling that a load turns
 * off. Row clicks and touches open the article screen and report analytics.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.articles.Article;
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
import fr.torrolix.uiElements.recyclerView.FeedLayoutManager;
import fr.torrolix.uiElements.recyclerView.LoadingRecyclerView;
import fr.torrolix.uiElements.recyclerView.SpaceItemDecorator;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FeedFragment extends NMFragment implements SwipeRefreshLayout.OnRefreshListener{

    private static final String FILTER_KEY = "filter";
    private static final String VALUES_KEY = "values";
    private static final String PRELOADED_KEY = "preloaded";

    /**
     * Compared by shouldReload against App.feed.filter; "home" adds app-bar spacing and hands the
     * view-holder factory an empty value list, and "city" changes the analytics origin.
     */
    private String filter;
    /**
     * Compared with App.feed.values as a set: order and duplicates don't matter.
     */
    private List<String> values;
    private LoadingRecyclerView lrv;
    /**
     * Row index where the next batch, or the loading row, begins; onFeedLoaded sets it to the feed
     * size, and so does the scroll listener just before a loadMore.
     */
    private int oldCount = 0;
    private FeedLayoutManager layoutManager;
    /**
     * The host activity when it implements FeedScrollListener; it gets each vertical scroll delta
     * and is cleared on detach.
     */
    private FeedScrollListener listener;
    /**
     * Set when onCreateView has just replaced App.feed, so that the load starts only after the
     * adapter is attached; it is cleared once the load starts.
     */
    private boolean shouldLoad = false;
    /**
     * Row count reported by getItemCount; it has to equal the feed size right before each notify
     * call, so the rows RecyclerView expects match the announced change.
     */
    private int count = 0;
    /**
     * Wraps FeedAdapter; every change notification goes through it, so the ad rows stay placed
     * correctly.
     */
    private MoPubRecyclerAdapter mAdAdapter;

    /**
     * The arguments carry filter and values to onCreate; a later instance with the same pair
     * reuses the existing App.feed instead of loading again.
     */
    public static FeedFragment getInstance(String filter, ArrayList<String> values){
        FeedFragment instance = new FeedFragment();
        Bundle args = new Bundle();
        args.putString(FILTER_KEY, filter);
        args.putStringArrayList(VALUES_KEY, values);
        args.putBoolean(PRELOADED_KEY, false);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = getArguments().getString(FILTER_KEY);
        values = getArguments().getStringArrayList(VALUES_KEY);
        // Setting the same adapter again after a user state change makes RecyclerView drop its
        // views and bind every row anew; nothing happens before the first view exists.
        disposables.add(App.onUserStateChanged
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if(lrv != null)
                        lrv.rv.setAdapter(mAdAdapter);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                    }
                }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lrv = (LoadingRecyclerView) inflater.inflate(R.layout.fragment_feed, container, false);
        // After this block App.feed is never null, because a missing feed also counts as a reason
        // to reload.
        if(shouldReload()){
            count = 0;
            oldCount = 0;
            App.feed = new Feed(filter, values);
            shouldLoad = true;
        }
        lrv.setSRLEnabled(true);
        lrv.srl.setOnRefreshListener(this);
        // The layout manager must be on lrv.rv before FeedAdapter is built below, because the
        // adapter's constructor reads it back and casts it to LinearLayoutManager.
        layoutManager = new FeedLayoutManager(getContext());
        lrv.rv.setLayoutManager(layoutManager);

        if(filter.equals("home")){
            // On "home" the refresh spinner starts below the app bar, shifted by its height plus
            // Helper.getValueInPX(8, ...).
            lrv.srl.setProgressViewOffset(false, 0, (int) (Helper.getAppBarHeight(getActivity()) + Helper.getValueInPX(8, getContext())));
            lrv.rv.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                lrv.rv.addItemDecoration(new SpaceItemDecorator((int) Helper.getAppBarHeight(getActivity()), true, true, true));
        }
        mAdAdapter = new MoPubRecyclerAdapter(getActivity(), new FeedAdapter());
        // Maps the native ad's title, images, privacy icon and call-to-action onto
        // item_feed_mopub; the renderer is registered here, before onStart requests ads.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.item_feed_mopub)
                .titleId(R.id.native_ad_title)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .callToActionId(R.id.my_call_to_action)
                .build();
        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(viewBinder);

        mAdAdapter.registerAdRenderer(renderer);
        if(lrv.rv.getAdapter() == null)
            lrv.rv.setAdapter(mAdAdapter);
        // On first launch, or when no load follows (a view created again, as after a rotation),
        // an existing feed is shown as it is. The flag is cleared after the first launch.
        if(App.feed != null && (App.firstLaunch || !shouldLoad)){
            App.firstLaunch = false;
            // count is set before onFeedLoaded so that getItemCount reports every row already in
            // the feed.
            count = App.feed.getCount();
            onFeedLoaded();
        }

        // Loading after the adapter is attached lets the insertion notifications reach the list.
        if(shouldLoad){
            loadFeed();
            shouldLoad = false;
        }
        Log.d("FEEDLOADING", "onCreateView " + count + " feed : " + App.getFeed(getActivity()).getCount());
        return lrv;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for icon, main image, text, title and call-to-action assets each time the fragment
        // starts, using the ad unit ID from the config; nothing is requested when no view has been
        // created.
        final RequestParameters.Builder builder = new RequestParameters.Builder();
        final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.TITLE);
        builder.desiredAssets(desiredAssets);
        final RequestParameters requestParameters = builder.build();
        if(mAdAdapter != null)
            mAdAdapter.loadAds(App.getConfig(getActivity()).mopubConfiguration.adUnitID, requestParameters);
    }

    /**
     * Returns true when there is no feed, the filter differs, or either value list holds an entry
     * the other lacks; for example [a,b] against [b,a] gives false, and [a] against [a,b] gives
     * true.
     */
    private boolean shouldReload(){
        if(App.feed == null) return true;
        if(!App.feed.filter.equals(filter))
            return true;
        else {
            for(String value : values){
                if(!App.feed.values.contains(value))
                    return true;
            }
            for(String valueBis : App.feed.values){
                if(!values.contains(valueBis))
                    return true;
            }
            // Side effect: the host's showedArticle flag is used up here, so after a reload caused
            // by it the next call returns false.
            if(getActivity() instanceof MainActivity)
                if(((MainActivity) getActivity()).showedArticle){
                    ((MainActivity) getActivity()).showedArticle = false;
                    return true;
                }
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        layoutManager.setScrollEnabled(true);
        // Because onCreateView has already used up the showedArticle flag, this call reloads only
        // when the feed changed while the fragment was paused.
        if(shouldReload()){
            count = 0;
            oldCount = 0;
            App.feed = new Feed(filter, values);
            // With count at 0, this empties the list before loadFeed fills it again.
            mAdAdapter.notifyDataSetChanged();
            loadFeed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        layoutManager.setScrollEnabled(false);
    }

    /**
     * Works only once onCreateView has set lrv.
     */
    public void scrollToTop(){
        lrv.rv.smoothScrollToPosition(0);
    }

    @Override
    public void onDestroy() {
        // Null when no view was ever created.
        if(mAdAdapter != null)
        mAdAdapter.destroy();
        super.onDestroy();
    }

    private void loadFeed(){
        // Scrolling stays off until onFeedLoaded, so the list can't hit the load-more threshold
        // partway through the load.
        layoutManager.setScrollEnabled(false);
        App.feed.load(getContext(), new BeansCallback(){
            @Override
            public void onSuccess() {
                count = App.feed.getCount();
                // For example, with oldCount 0 and 20 items loaded, rows 0 to 19 are announced as
                // inserted.
                mAdAdapter.notifyItemRangeInserted(oldCount, count - oldCount);
                onFeedLoaded();
            }

            @Override
            public void onFailure() {
                // The stored feed is read first and App.feed is checked afterwards. Only a null
                // feed shows the error view; a stored one's rows are announced like a page's.
                StorageHelper.with(getContext()).getFeed();
                if(App.feed == null) {
                    lrv.showError();
                    lrv.srl.setRefreshing(false);
                }else {
                    count = App.feed.getCount();
                    mAdAdapter.notifyItemRangeInserted(oldCount, count - oldCount);
                    onFeedLoaded();
                }
            }
        });
    }

    /**
     * Shared by every successful load: oldCount becomes the new baseline, so the next batch is
     * announced from there.
     */
    private void onFeedLoaded(){
        lrv.showRV();
        oldCount = App.feed.getCount();
        layoutManager.setScrollEnabled(true);
        lrv.srl.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The list keeps its rows until the rebuilt feed, shorter or longer, replaces them.
        oldCount = 0;
        // On success the whole list is redrawn through notifyDataSetChanged; on failure only the
        // spinner stops, and the old rows stay.
        App.feed.refresh(getContext(), new BeansCallback(){
            @Override
            public void onSuccess() {
                count = App.getFeed(getActivity()).getCount();
                mAdAdapter.notifyDataSetChanged();
                onFeedLoaded();
            }

            @Override
            public void onFailure() {
                lrv.srl.setRefreshing(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof FeedScrollListener)
            listener = (FeedScrollListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        disposables.dispose();
    }

    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        /**
         * Real view types are item positions, so this negative value can't collide with them.
         */
        protected final int VIEW_TYPE_LOADING = -12;

        private int lastVisibleItem, totalItemCount;
        private boolean isLoading;
        /**
         * With 1, a load starts once the last row is visible.
         */
        private int visibleThreshold = 1;
        private FeedVHFactory factory;

        public  FeedAdapter(){
            factory = new FeedVHFactory();
            // Each view gets a new adapter, and with it a new scroll listener on its own freshly
            // inflated RecyclerView.
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) lrv.rv.getLayoutManager();
            lrv.rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if(listener != null)
                        listener.onScroll(dy);
                    // For example, with 20 rows and last visible position 19, 20 <= 20 starts a
                    // load; with position 18 it doesn't. The count comes from the layout manager,
                    // so ad rows are included.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && App.feed.canLoadMore) {
                        // Taken before the loading row is added, so that row lands at index
                        // oldCount.
                        oldCount = App.feed.getCount();
                        showLoadingView();
                        App.feed.loadMore(getActivity(), new BeansCallback(){
                            @Override
                            public void onSuccess() {
                                // Feed has rebuilt its items, so the loading row, at oldCount, is
                                // already gone.
                                mAdAdapter.notifyItemRemoved(oldCount);
                                count = App.getFeed(getActivity()).getCount();
                                mAdAdapter.notifyItemRangeInserted(oldCount, count - oldCount);
                                setLoaded();
                            }

                            @Override
                            public void onFailure() {
                                // Undoes the page step and removes the loading row from both the
                                // feed and the list, so the same page can be asked for again
                                // later.
                                App.feed.lastPage --;
                                App.feed.removeItem(oldCount);
                                count = oldCount;
                                mAdAdapter.notifyItemRemoved(oldCount);
                                setLoaded();
                            }
                        });
                        // Set right after the request, so later scroll events don't start a second
                        // load until setLoaded runs.
                        isLoading = true;
                    }
                }
            });
            // Sets the initial visibility from the feed as it stands when the adapter is built.
            if(App.feed.getCount() > 0)
                lrv.showRV();
            else
                lrv.showEmpty();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so onCreateViewHolder can find its item by
            // viewType, and a holder is only ever reused for the same position; a null item means
            // the loading row.
            return App.getFeed(getActivity()).getItem(position) == null ? VIEW_TYPE_LOADING : position;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType == VIEW_TYPE_LOADING)
                return  new LoadingViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.rv_load_more_view, parent, false));
            else
                return factory.getViewHolder(getActivity(), App.feed.getItem(viewType), parent, filter.equals("home") ? new ArrayList<String>() : values);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Loading rows are not FeedVH and need no binding.
            if(holder instanceof FeedVH) {
                final FeedItem item = App.feed.getItem(position);
                final FeedVH vh = (FeedVH) holder;
                vh.init(item);
                if(item instanceof Article){
                    // Full-text articles get no click handler, so tapping them opens nothing.
                    if(((Article) item).type != Article.ArticleType.FULL_TEXT){
                    vh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final ImageView imageView = vh.getImageView();
                            if(imageView != null) {
                                int[] pos = new int[2];
                                imageView.getLocationOnScreen(pos);
                                // Passes the article's index in showedArticles, plus the image's
                                // screen position and size when there is an image.
                                ArticleDetailActivity.startArticleActivity(getActivity(), App.feed.showedArticles.indexOf(item), pos[1], pos[0], imageView.getWidth(), imageView.getHeight(), filter, values);
                            }else
                                ArticleDetailActivity.startArticleActivity(getActivity(), App.feed.showedArticles.indexOf(item), filter, values);
                        }
                    });}

                    vh.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Analytics fire on ACTION_DOWN; returning false leaves the event to
                            // the click handler.
                            if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                                // The "city" test here ignores case and gives "monactu", while the
                                // share handler uses a case-sensitive test and "mon actu".
                                String origin = filter.equalsIgnoreCase("city") ? "monactu" : "liste";
                                final ImageView imageView = vh.getImageView();
                                if(imageView == null) {
                                    AnalyticsReporter.reportAction(getActivity(), "click_titre", origin, ((Article)item).typeString);
                                }else{
                                    Rect rect = new Rect();
                                    imageView.getHitRect(rect);
                                    if(rect.contains((int)event.getX(), (int)event.getY())) {
                                        AnalyticsReporter.reportAction(getActivity(), "click_photo", origin, ((Article)item).typeString);
                                    }else {
                                        AnalyticsReporter.reportAction(getActivity(), "click_titre", origin, ((Article)item).typeString);
                                    }
                                }
                            }
                            return false;
                        }
                    });

                    if(holder instanceof ArticleViewHolder){
                        View actionView = ((ArticleViewHolder) holder).afv.getShareButton();
                        if(actionView != null) {
                            actionView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String origin = filter.equals("city") ? "mon actu" : "liste";
                                    // Reports the share with origin_title, typeString_partager and
                                    // the article id, then offers the article URL as plain text
                                    // through a chooser.
                                    AnalyticsReporter.reportAction(getActivity(), "partage_social",  String.format("%s_%s", origin, ((Article)item).title), String.format("%s_partager", ((Article)item).typeString), ((Article)item).id);
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, ((Article) item).url);
                                    shareIntent.setType("text/plain");
                                    getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getResources().getString(R.string.share)));
                                }
                            });
                        }
                    }
                }
            }
        }
        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if(holder instanceof FeedVH){
                ((FeedVH)holder).onDetached();
            }
        }

        @Override
        public int getItemCount() {
            // Returns count rather than the feed size, so the list shows only rows that have been
            // announced.
            return count;
        }

        public void setLoaded() {
            isLoading = false;
        }

        public void showLoadingView() {
            // Posting moves the feed and list change to a later pass of the message loop, outside
            // the onScrolled call that asked for it; the null item becomes the loading row at
            // index count - 1.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                            App.feed.addItem(null);
                            count = App.feed.getCount();
                            mAdAdapter.notifyItemInserted(count - 1);
                }
            });
        }
    }
}
