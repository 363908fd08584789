/*
 * Draws the active edition's articles as numbered circles around a ring, each coloured by read
 * state, with a status line and duck image showing how many are read. A Timer that runs between
 * onResume and onPause ticks once a second, counting down to the edition's next date. When that
 * date passes, the counter is swapped for a next-edition button. Taps on a circle or on that
 * button reach the host activity through SubscriberArticleListener. All data comes from
 * App.activeEdition, whose article order sets the circle numbers and the indexes used by
 * updateStatus.
 */
package fr.torrolix.subscriber;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.subscribers.SubscriberEdition;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.uiElements.typekit.Typekit;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SubscriberPanelFragment extends Fragment {


    /**
     * Circle size before Helper.getValueInPX converts it; it is used for the ring radius, each
     * circle's size and the centring offset.
     */
    private static final int CIRCLE_DIAMETER = 30;
    private int radius;

    private FrameLayout flArticles;
    /**
     * Circles kept in article order, so index i here matches App.activeEdition.articles index i in
     * updateStatus.
     */
    private List<View> editionCircles;

    private ImageView ivDuck;

    private TextView tvYeah;
    private TextView tvStatus;
    private View llCounter;
    private TextView tvCounter;

    private Timer timer;
    private SubscriberArticleListener listener;
    private View tvNext;

    public SubscriberPanelFragment() {
        editionCircles = new LinkedList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ring radius is half the panel dimension minus one circle diameter in pixels; for
        // example, a 300 px panel with 60 px circles gives 90.
        radius = (int) (getResources().getDimensionPixelSize(R.dimen.fl_subsciber_pannel) / 2 - Helper.getValueInPX(CIRCLE_DIAMETER, getContext()));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_subscriber_panel, container, false);
        flArticles = view.findViewById(R.id.fl_subscriber_pannel_articles);

        ivDuck = view.findViewById(R.id.iv_subscriber_panel_duck);
        tvYeah = view.findViewById(R.id.tv_subscriber_panel_yeah);
        tvStatus = view.findViewById(R.id.tv_subscriber_panel_status);
        llCounter = view.findViewById(R.id.ll_subscriber_panel_counter);
        tvCounter = view.findViewById(R.id.tv_subscriber_panel_counter);

        tvNext = view.findViewById(R.id.tv_subscriber_panel_next);
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.reportAction(getActivity(), "click_bouton", "OA liste articles canard", "lire la prochaine édition");
                // If getNext returns null or there is no host listener, the tap only reports
                // analytics.
                SubscriberEdition next = App.activeEdition.getNext();
                if (next != null && listener != null) {
                    listener.setEdition(next);
                }
            }
        });
        dropItems();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pager gives the first page its visible hint before adding it, when isAdded() is false.
        updateStatus();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isAdded()) {
            updateStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause cancels and clears the timer, so each resume creates a new one. It fires first
        // at once, then every 1000 ms.
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the timer's own thread, so the view update is posted to
                    // the UI thread. It is skipped once the fragment is detached, because
                    // getActivity would then be null.
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTimer();
                            }
                        });
                    }
                }
            }, 0, 1000);
        }
        AnalyticsReporter.reportScreen(getActivity(), "OA LISTE ARTICLES CANARD", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        timer.cancel();
        timer = null;
    }


    /**
     * When nextDate has passed, the counter is hidden and the next-edition button is shown;
     * otherwise the counter shows the time left.
     */
    private void updateTimer() {
        long remaining = App.activeEdition.nextDate.getTime() - System.currentTimeMillis();
        if (remaining < 0) {
            timer.cancel();
            timer = new Timer();
            llCounter.setVisibility(View.GONE);
            tvNext.setVisibility(View.VISIBLE);
        } else {
            tvCounter.setText(formatTime((int) (remaining / 1000)));
            llCounter.setVisibility(View.VISIBLE);
            tvNext.setVisibility(View.GONE);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, without wrapping the hours: 3725 gives "01 :
     * 02 : 05" and 90000 gives "25 : 00 : 00".
     */
    private String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        return String.format("%02d : %02d : %02d", hours, minutes, seconds);
    }

    /**
     * Returns when the frame already holds more than one child, so the circles are added only once
     * per view.
     */
    private void dropItems() {
        if (flArticles.getChildCount() > 1) {
            return;
        }
        editionCircles.clear();
        // circles are laid out clockwise starting from the top
        double angle = 3 * Math.PI / 2;
        int len = App.activeEdition.articles.size();
        // With 4 articles the step is π/2, which places circles at top, right, bottom and left in
        // screen coordinates, where y grows downward. With no articles the loop does not run.
        double step = (2 * Math.PI) / len;

        for (int i = 0; i < len; i++) {
            final TextView tvCircle = getEditionTextView(i);

            // Offsets are taken from the ring centre at (radius, radius). With radius 90 at the
            // start angle, x is 0 and y is -90, so the circle sits at (90, 0) plus half a diameter
            // on each axis.
            double x = radius * Math.cos(angle);
            double y = radius * Math.sin(angle);
            flArticles.addView(tvCircle);
            editionCircles.add(tvCircle);

            // 30 = largeur du cercle.
            tvCircle.setX((float) (radius + x) + Helper.getValueInPX(CIRCLE_DIAMETER / 2, getContext()));
            tvCircle.setY((float) (radius + y) + Helper.getValueInPX(CIRCLE_DIAMETER / 2, getContext()));
            angle += step;
        }
    }

    @NonNull
    private TextView getEditionTextView(final int i) {
        Article article = App.activeEdition.articles.get(i);
        TextView tvCircle = new TextView(getContext());
        tvCircle.setLayoutParams(new FrameLayout.LayoutParams((int) Helper.getValueInPX(CIRCLE_DIAMETER, getContext()), (int) Helper.getValueInPX(CIRCLE_DIAMETER, getContext())));
        tvCircle.setBackgroundResource(article.isRead(getActivity()) ? R.drawable.subscriber_grid_bg_read : R.drawable.subscriber_grid_bg_unread);
        tvCircle.setTextColor(Color.WHITE);
        tvCircle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvCircle.setGravity(Gravity.CENTER);
        tvCircle.setTypeface(Typekit.createFromAsset(getContext(), "Montserrat-Regular.ttf"));

        tvCircle.setText(String.valueOf(i + 1));

        tvCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.reportAction(getActivity(), "click num article", "OA liste articles canard", String.valueOf(i + 1));
                if (listener != null) {
                    listener.onArticleSelected(i);
                }
            }
        });
        return tvCircle;
    }

    /**
     * Recolours every circle to its current read state, then picks the status text: the all-read
     * message, or the zero, one or some-read form with the count. The duck and the "yeah" text
     * change only on all-read.
     */
    private void updateStatus() {
        for (int i = 0; i < App.activeEdition.articles.size(); i++) {
            Article article = App.activeEdition.articles.get(i);
            editionCircles.get(i).setBackgroundResource(article.isRead(getActivity()) ? R.drawable.subscriber_grid_bg_read : R.drawable.subscriber_grid_bg_unread);
        }

        boolean allRead = App.activeEdition.allRead(getActivity());
        tvYeah.setVisibility(allRead ? View.VISIBLE : View.INVISIBLE);
        Helper.setImageResource(getActivity(), ivDuck, allRead ? R.drawable.ic_duck_yellow : R.drawable.ic_duck_sad);
        if (allRead) {
            tvStatus.setText(getResources().getString(R.string.subscriber_panel_status_all_read, App.activeEdition.label));
        } else {
            int countRead = App.activeEdition.countRead(getActivity());
            if (countRead == 0) {
                tvStatus.setText(getString(R.string.subscriber_panel_status_zero_read, App.activeEdition.label));
            } else if (countRead == 1) {
                tvStatus.setText(getString(R.string.subscriber_panel_status_one_read, App.activeEdition.label));
            } else {
                tvStatus.setText(getString(R.string.subscriber_panel_status_some_read, countRead, App.activeEdition.label));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is set only when the host implements SubscriberArticleListener; without it,
        // taps do nothing beyond analytics.
        if (context instanceof SubscriberArticleListener) {
            listener = (SubscriberArticleListener) context;
        }
    }
}
