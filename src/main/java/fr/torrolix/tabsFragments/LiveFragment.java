/*
 * Hosts one feed child fragment in fl_live_content, choosing the tablet or phone variant by screen
 * type, and reports the live screen and list view on every resume. onCreate first looks the child
 * up in the child fragment manager so a restored feed is reused. scrollToTop forwards to whichever
 * variant is hosted.
 */
package fr.torrolix.tabsFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fr.torrolix.R;
import fr.torrolix.feed.FeedFragment;
import fr.torrolix.feed.FeedTabletFragment;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;

import java.util.ArrayList;

public class LiveFragment extends Fragment {

    private final String FEED_KEY = "feed";
    private Fragment feedFragment;
    private FragmentManager manager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = getChildFragmentManager();
        // After recreation the child fragment manager may already hold the restored feed, and
        // finding it here keeps onResume from adding a second one.
        feedFragment = manager.findFragmentById(R.id.fl_live_content);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsReporter.reportScreen(getActivity(), "LIVE", null);
        AnalyticsReporter.reportAction(getActivity(), "consultation_liste", "live");

        // The feed is created and added only on the first resume, unless onCreate found one
        // restored. Later resumes reuse it instead of stacking another copy.
        if (feedFragment == null) {
            // Both variants are created for the "home" feed with an empty list.
            feedFragment = Helper.isTablet(getContext()) ? FeedTabletFragment.getInstance("home", new ArrayList<>()) : FeedFragment.getInstance("home", new ArrayList<>());
            manager.beginTransaction().add(R.id.fl_live_content, feedFragment).commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void scrollToTop() {
        // Before the first resume creates the feed this does nothing; any feed that is not the
        // tablet variant is cast to FeedFragment.
        if (feedFragment != null) {
            if (feedFragment instanceof FeedTabletFragment) {
                ((FeedTabletFragment) feedFragment).scrollToTop();
            }
            else ((FeedFragment) feedFragment).scrollToTop();
        }
    }
}
