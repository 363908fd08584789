/*
 * Shows one progress widget per subscriber edition of the signed-in user in a single row,
 * highlighting the edition held in the shared App.activeEdition, plus a label counting saved
 * articles. Tapping an edition that is ready makes it the shared active edition, re-highlights the
 * row through updateEditions and opens the offer screen; tapping one that is not ready shows a
 * dialog instead. onCreateView builds the row once, and later highlight changes reuse those
 * widgets by looking their edition up again from the index stored in each tag. The saved-articles
 * label is refreshed in onResume, and tapping it opens the saved list only when there is at least
 * one article.
 */
package fr.torrolix.tabsFragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.legacy.widget.Space;

import fr.torrolix.MainActivity;
import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.subscriber.SubscriberOfferActivity;
import fr.torrolix.subscriber.SubscriberSavedActivity;
import fr.torrolix.uiElements.NMSubscriberProgress;
import fr.torrolix.uiElements.dialogs.NMDialog;

public class EditionAbonnesFragment extends Fragment implements View.OnClickListener {

    private LinearLayout llEditions;
    private TextView tvSaved;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edition_abonnes, container, false);

        // The top spacer is stretched to the app bar height only when the host is MainActivity and
        // the device runs Lollipop or later; otherwise it keeps its layout height.
        if (getActivity() instanceof MainActivity) {
            Space mSpace = (Space) v.findViewById(R.id.space_edition_abonnes);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mSpace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Helper.getAppBarHeight(getActivity())));
        }

        llEditions = (LinearLayout) v.findViewById(R.id.ll_subscriber_summary_editions);
        tvSaved = (TextView) v.findViewById(R.id.tv_subscriber_summary_saved);

        v.findViewById(R.id.ll_subscriber_summary_saved).setOnClickListener(this);

        // Without a user the row stays empty; the active edition defaults to the last readable one
        // only when none is set yet, so an earlier choice survives the view being rebuilt.
        if (App.user != null) {
            if (App.activeEdition == null)
                App.activeEdition = App.user.lastReadableSubscriberEdition();
            setEditions();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on every resume so the label follows App.savedArticles; with 3 articles the
        // plural is chosen for quantity 3 and 3 is also passed as the format argument.
        if (App.savedArticles.size() == 0)
            tvSaved.setText(R.string.subscriber_summary_saved_article_none);
        else
            tvSaved.setText(getResources().getQuantityString(R.plurals.subscriber_summary_my_articles, App.savedArticles.size(), App.savedArticles.size()));

        // White text at zero matches onClick, which ignores taps when nothing is saved.
        tvSaved.setTextColor(getResources().getColor(App.savedArticles.size() == 0 ? R.color.finestWhite : R.color.accent_2));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
            AnalyticsReporter.reportScreen(getActivity(), "OA CHOIX EDITION", null);
    }

    private void setEditions() {
        // Each widget gets width 0 and weight 1 so all editions share the row equally, and a 16
        // spacer follows each one; three editions end with five children once the trailing spacer
        // is removed.
        for (final SubscriberEdition edition : App.user.subscriberEditions) {
            NMSubscriberProgress subscriberProgress = new NMSubscriberProgress(getContext());
            subscriberProgress.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            subscriberProgress.setSubscriberEdition(edition, edition.equals(App.activeEdition));
            // The list index in the tag is how updateEditions finds the edition again, so the list
            // must keep its order; indexOf returns the first equal element, so equal editions
            // share one index.
            subscriberProgress.setTag(App.user.subscriberEditions.indexOf(edition));
            subscriberProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsReporter.reportAction(getActivity(), "click_bouton", "OA choix edition", edition.label);
                    onEditionSelected(edition);
                }
            });
            llEditions.addView(subscriberProgress);
            llEditions.addView(Helper.getSpace(getActivity(), false, 16));
        }
        // drop the spacer added after the last edition
        if (llEditions.getChildCount() > 0)
            llEditions.removeViewAt(llEditions.getChildCount() - 1);
    }

    private void updateEditions() {
        // Spacers are skipped by the type check; only progress widgets carry an index tag.
        for (int i = 0; i < llEditions.getChildCount(); i++) {
            View v = llEditions.getChildAt(i);
            if (v instanceof NMSubscriberProgress) {
                SubscriberEdition subscriberEdition = App.user.subscriberEditions.get((int) v.getTag());
                ((NMSubscriberProgress) v).setSubscriberEdition(subscriberEdition, subscriberEdition.equals(App.activeEdition));
            }
        }
    }

    private void onEditionSelected(SubscriberEdition subscriberEdition) {
        // The shared active edition changes only for a ready edition, and the row is
        // re-highlighted before the offer screen is launched.
        if (subscriberEdition.isReady()) {
            App.activeEdition = subscriberEdition;
            updateEditions();
            SubscriberOfferActivity.startSubscriberOffer(getActivity());
        } else {
            NMDialog.showDialog(getChildFragmentManager(), R.string.subscriber_summary_not_ready_title, R.string.subscriber_summary_not_ready_text, R.string.subscriber_summary_not_ready_btn, -1, R.drawable.ic_duck_sad, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_subscriber_summary_saved:
                // With no saved articles the tap is ignored and nothing is reported.
                if (App.savedArticles.size() > 0) {
                    AnalyticsReporter.reportAction(getActivity(), "click_bouton", "OA choix edition", "article sauvegarde");
                    SubscriberSavedActivity.startSubscriberSaved(getActivity());
                }
                break;
        }
    }
}
