/*
 * Date picker row. populate builds one TextView tab per date from NewsPaper.getDates inside a
 * single horizontal LinearLayout. Each tab is wired to select itself and report its date, then the
 * last tab is marked and the row scrolls to its right end. select is the only place that changes
 * the selection, and it restyles every child so that one tab at most looks chosen. setListener may
 * be called before or after populate, because a click reads the field only when it happens.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.torrolix.beans.newspaper.NewsPaper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A scrollable row with one tab per date of a newspaper. The last date starts selected.
 */
public class JournalDatesTabView extends HorizontalScrollView {

    public interface JournalDatesTabListener {
        void onDateChanged(Date date);
    }

    /**
     * Day and month only: 5 March shows as 05/03.
     */
    private static final SimpleDateFormat TAB_SDF = new SimpleDateFormat("dd/MM", Locale.FRANCE);

    private LinearLayout row;
    private JournalDatesTabListener listener;

    public JournalDatesTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setListener(JournalDatesTabListener listener) {
        this.listener = listener;
    }

    public void populate(NewsPaper newsPaper) {
        // Old tabs are cleared first, so calling populate again does not add duplicates.
        row.removeAllViews();
        // 12dp converted to pixels; the vertical padding is half of it, 6dp.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (final Date date : newsPaper.getDates()) {
            TextView tab = new TextView(getContext());
            tab.setText(TAB_SDF.format(date));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(v);
                    if (listener != null)
                        listener.onDateChanged(date);
                }
            });
            row.addView(tab);
        }
        // With no dates, nothing is selected and no scroll is posted. The listener is not told
        // about this first choice; only taps call onDateChanged.
        if (row.getChildCount() > 0) {
            select(row.getChildAt(row.getChildCount() - 1));
            // Posted because the new tabs have not been measured yet, and scrolling now would use
            // the old width.
            post(new Runnable() {
                @Override
                public void run() {
                    fullScroll(FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * A view that is not a child, such as null, leaves every tab unselected.
     */
    private void select(View selected) {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView tab = (TextView) row.getChildAt(i);
            tab.setSelected(tab == selected);
            tab.setTypeface(null, tab == selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(tab == selected ? 1f : 0.6f);
        }
    }
}
