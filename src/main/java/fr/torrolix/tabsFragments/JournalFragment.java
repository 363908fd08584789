/*
 * Shows the cover of one newspaper edition for one date, with a city header, an edition date label
 * and a date tab strip. The fragment keeps activeEdition and activeDate; onResume, loadEdition and
 * the tab strip callback set them, and each change flows through updateCurrentDate into
 * updateCover, which loads the cover bitmap with Glide. Subscribers tapping the cover open the
 * reader for the current edition and date, everyone else gets the purchase offer. Without a
 * subscription there is no edition, the date is reset to now and the default cover URL is used.
 */
package fr.torrolix.tabsFragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.legacy.widget.Space;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.config.NewspaperConfiguration;
import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.iap.OfferIAPActivity;
import fr.torrolix.journal.JournalPlayerActivity;
import fr.torrolix.uiElements.JournalDatesTabView;
import fr.torrolix.uiElements.LoadingItemView;

import java.util.Date;

public class JournalFragment extends Fragment implements View.OnClickListener, JournalDatesTabView.JournalDatesTabListener {

    private TextView tvDate, tvCity, tvOld;
    private View llCity, ivCity;
    private LoadingItemView livCover;
    private ImageView ivCover;
    private Date activeDate;
    private NewsPaper activeEdition;
    private JournalDatesTabView jdtv;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_journal, container, false);

        Space mSpace = (Space) v.findViewById(R.id.space_journal);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mSpace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Helper.getAppBarHeight(getActivity())));

        llCity = v.findViewById(R.id.ll_journal_city);
        tvCity = (TextView) v.findViewById(R.id.tv_journal_city);
        ivCity = v.findViewById(R.id.iv_journal_arrow_city);
        livCover = (LoadingItemView) v.findViewById(R.id.liv_journal_cover);
        ivCover = (ImageView) v.findViewById(R.id.iv_journal_cover);
        tvDate = (TextView) v.findViewById(R.id.tv_journal_date);
        tvOld = (TextView) v.findViewById(R.id.tv_journal_old_editions);
        jdtv = (JournalDatesTabView) v.findViewById(R.id.jdtv_journal_tabs);
        jdtv.setListener(this);

        llCity.setOnClickListener(this);
        ivCover.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        handleVisibility();

        if (App.user != null && App.user.isSubscribed()) {
            // The city arrow is shown only with two or more subscriptions, matching the early
            // return in onClick for fewer than two.
            ivCity.setVisibility(App.user.subscriptions.size() <= 1 ? View.INVISIBLE : View.VISIBLE);
            // An edition already chosen is kept across resumes; the user's default is used only
            // the first time.
            if (activeEdition == null)
                activeEdition = App.user.defaultEdition();
            if (activeEdition != null)
                loadEdition(activeEdition);
        } else {
            activeEdition = null;
            activeDate = new Date();
            updateCurrentDate();
        }
        // Runs on both paths so the date label and cover are refreshed even when no edition could
        // be found for a subscriber.
        updateCurrentDate();

        AnalyticsReporter.reportScreen(getActivity(), "ACCUEIL PDF", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AnalyticsReporter.reportAction(getActivity(), "click_bouton", "journal pdf", "retour live");
    }

    private void updateCurrentDate() {
        // With no active date the label keeps the prefix and shows an empty date.
        tvDate.setText(String.format("Édition du %s", activeDate != null ? NewspaperConfiguration.DisplayDateSDF.format(activeDate) : ""));
        updateCover();
    }

    private void updateCover() {
        // The loading indicator is shown before each request and hidden on success or failure;
        // after a failure the previous bitmap stays in ivCover.
        livCover.showLoading(true);
        final String defaultUrl = App.config.newspaperConfiguration.coverUrl(null, null);
        // A dated cover needs both a date and an edition; otherwise the URL comes from coverUrl
        // with two nulls.
        String coverUrl = activeDate != null && activeEdition != null ? App.config.newspaperConfiguration.coverUrl(activeDate, activeEdition) : defaultUrl;
        Glide.with(this).asBitmap().load(coverUrl).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                ivCover.setImageBitmap(resource);
                livCover.hideLoading(true);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                livCover.hideLoading(true);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });

    }

    /**
     * Sets the city label and active edition, then selects the last entry of the edition's date
     * list; with an empty list activeDate keeps its old value and the cover is not refreshed here.
     * The tab strip is repopulated from the new edition either way.
     */
    public void loadEdition(NewsPaper newsPaper) {
        tvCity.setText(newsPaper.display);
        activeEdition = newsPaper;

        if (!activeEdition.getDates().isEmpty()) {
            activeDate = activeEdition.getDates().get(activeEdition.getDates().size()-1);
            updateCurrentDate();
        }

        jdtv.populate(activeEdition);
    }

    private void handleVisibility() {
        // Without a user the city header, old-editions label and date tabs are hidden but still
        // take their layout space.
        llCity.setVisibility(App.user == null ? View.INVISIBLE : View.VISIBLE);
        tvOld.setVisibility(App.user == null ? View.INVISIBLE : View.VISIBLE);
        jdtv.setVisibility(App.user == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_journal_cover:
                if (App.user != null && App.user.isSubscribed()) {
                    AnalyticsReporter.reportAction(getActivity(), "click_une", "journal pdf");
                    // The reader receives the edition and date currently shown on the cover.
                    JournalPlayerActivity.startJournalPlayer(getActivity(), activeEdition, activeDate);
                } else OfferIAPActivity.Companion.start(requireActivity());
                break;
            case R.id.ll_journal_city:
                if (App.user.subscriptions.size() < 2) return;
                AnalyticsReporter.reportAction(getActivity(), "click_bouton", "journal pdf", "chevron");
                ((MainActivity) getActivity()).showEditionPicker(activeEdition);
                break;
        }
    }

    @Override
    public void onDateChanged(Date date) {
        // A tab changes only the date; the active edition is kept.
        activeDate = date;
        updateCurrentDate();
    }
}
