package fr.torrolix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.torrolix.beans.App;
import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.feed.FeedScrollListener;
import fr.torrolix.helpers.Helper;
import fr.torrolix.tabsFragments.EditionAbonnesFragment;
import fr.torrolix.tabsFragments.JournalFragment;
import fr.torrolix.tabsFragments.LiveFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Home screen: three tabs (live feed, newspaper, subscriber editions) under an app bar that
 * follows the feed's scroll.
 */
public class MainActivity extends NMActivity implements FeedScrollListener, View.OnClickListener {

    private static final String[] TAGS = {"live", "journal", "abonnes"};

    /** When true, the feed fragments reload once and clear it. */
    public boolean showedArticle;

    private View appBar;
    private int appBarHeight;
    private TextView[] tabs;
    private Fragment[] fragments = new Fragment[3];
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appBar = findViewById(R.id.v_main_app_bar);
        appBarHeight = (int) Helper.getAppBarHeight(this);
        appBar.getLayoutParams().height = appBarHeight;

        tabs = new TextView[]{findViewById(R.id.tv_main_tab_live), findViewById(R.id.tv_main_tab_journal),
                findViewById(R.id.tv_main_tab_abonnes)};
        for (TextView tab : tabs)
            tab.setOnClickListener(this);

        FragmentManager manager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragments[0] = new LiveFragment();
            fragments[1] = new JournalFragment();
            fragments[2] = new EditionAbonnesFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < 3; i++)
                transaction.add(R.id.fl_main_content, fragments[i], TAGS[i]);
            transaction.commit();
        } else {
            for (int i = 0; i < 3; i++)
                fragments[i] = manager.findFragmentByTag(TAGS[i]);
            currentTab = savedInstanceState.getInt("tab", 0);
        }
        selectTab(currentTab);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", currentTab);
    }

    private void selectTab(int index) {
        currentTab = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < 3; i++) {
            if (i == index)
                transaction.show(fragments[i]);
            else
                transaction.hide(fragments[i]);
            tabs[i].setTextColor(ContextCompat.getColor(this, i == index ? R.color.colorAccent : R.color.finestWhite));
        }
        // The subscriber tab builds its row in onCreateView: a fresh view follows a login and the
        // articles read since.
        if (index == 2)
            transaction.detach(fragments[2]).attach(fragments[2]);
        transaction.commit();
        fragments[index].setUserVisibleHint(true);
        appBar.setTranslationY(0);
    }

    @Override
    public void onClick(View v) {
        int index = Arrays.asList(tabs).indexOf(v);
        if (index != currentTab) {
            selectTab(index);
        } else if (index == 0) {
            // A tap on the live tab while it is shown brings the feed back to its top.
            ((LiveFragment) fragments[0]).scrollToTop();
            appBar.setTranslationY(0);
        }
    }

    /**
     * Moves the app bar with the feed: it slides out when scrolling down and back in when
     * scrolling up, never beyond its own height.
     */
    @Override
    public void onScroll(int dy) {
        float y = appBar.getTranslationY() - dy;
        appBar.setTranslationY(Math.max(-appBarHeight, Math.min(0, y)));
    }

    /**
     * Lets a subscriber with several editions pick the one the newspaper tab shows.
     */
    public void showEditionPicker(NewsPaper current) {
        final List<NewsPaper> editions = App.user.subscriptions;
        CharSequence[] names = new CharSequence[editions.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = editions.get(i).display;
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_edition_picker)
                .setSingleChoiceItems(names, editions.indexOf(current), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((JournalFragment) fragments[1]).loadEdition(editions.get(which));
                    }
                })
                .show();
    }
}
