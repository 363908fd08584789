package fr.torrolix.uiElements;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import fr.torrolix.beans.articles.Article;

/**
 * TextView used as an article badge.
 */
public class NMTextView extends AppCompatTextView {

    public NMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the badge text in capitals when allCaps is true.
     */
    public void setBadge(Article.Badge badge, boolean allCaps) {
        setAllCaps(allCaps);
    }
}
