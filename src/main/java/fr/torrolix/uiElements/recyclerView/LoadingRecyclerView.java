/*
 * Builds its children in code: a SwipeRefreshLayout holding a RecyclerView, then the error and
 * empty texts, hidden at first. The show methods set all three visibilities at once, so exactly
 * one of list, error text or empty text is on screen; only the list is hidden, so the refresh
 * layout stays in place.
 */
package fr.torrolix.uiElements.recyclerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.torrolix.R;

/**
 * A pull-to-refresh list with an error text and an empty text in its place when needed.
 */
public class LoadingRecyclerView extends FrameLayout {

    public SwipeRefreshLayout srl;
    public RecyclerView rv;
    private TextView tvError;
    private TextView tvEmpty;

    public LoadingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        srl = new SwipeRefreshLayout(context);
        rv = new RecyclerView(context);
        srl.addView(rv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(srl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the refresh layout, so the FrameLayout draws the texts above it.
        tvError = addText(R.string.feed_error);
        tvEmpty = addText(R.string.feed_empty);
    }

    private TextView addText(int textRes) {
        TextView tv = new TextView(getContext());
        tv.setText(textRes);
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(GONE);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return tv;
    }

    public void setSRLEnabled(boolean enabled) {
        srl.setEnabled(enabled);
    }

    /** A list without rows shows the empty text instead. */
    public void showRV() {
        // A null adapter counts as having rows, so the list is shown.
        if (rv.getAdapter() != null && rv.getAdapter().getItemCount() == 0)
            showEmpty();
        else
            show(VISIBLE, GONE, GONE);
    }

    public void showError() {
        // INVISIBLE rather than GONE keeps the list's measured space in the layout.
        show(INVISIBLE, VISIBLE, GONE);
    }

    public void showEmpty() {
        show(INVISIBLE, GONE, VISIBLE);
    }

    private void show(int rvVisibility, int errorVisibility, int emptyVisibility) {
        rv.setVisibility(rvVisibility);
        tvError.setVisibility(errorVisibility);
        tvEmpty.setVisibility(emptyVisibility);
    }
}
