/*
 * Built in code only, since it has just the Context constructor. It is a vertical stack of a
 * centred label over a horizontal ProgressBar. setSubscriberEdition refills both for the given
 * edition and applies the selected styling, so the same view can be reused for another edition.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.torrolix.beans.subscribers.SubscriberEdition;

/**
 * One subscriber edition: its label above a bar of how many of its articles were read. The
 * selected edition is drawn bold and fully opaque.
 */
public class NMSubscriberProgress extends LinearLayout {

    private TextView tvLabel;
    private ProgressBar pbRead;

    public NMSubscriberProgress(Context context) {
        super(context);
        setOrientation(VERTICAL);
        tvLabel = new TextView(context);
        tvLabel.setGravity(Gravity.CENTER);
        addView(tvLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pbRead = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(pbRead, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSubscriberEdition(SubscriberEdition edition, boolean selected) {
        tvLabel.setText(edition.label);
        // The maximum is the article count and the progress is the read count: 3 of 8 read fills
        // 3/8 of the bar. An edition with no articles gives a maximum of 0.
        pbRead.setMax(edition.articles.size());
        pbRead.setProgress(edition.countRead(getContext()));
        setSelected(selected);
        tvLabel.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        setAlpha(selected ? 1f : 0.6f);
    }
}
