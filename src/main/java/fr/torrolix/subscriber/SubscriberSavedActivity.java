/*
 * Saved-articles screen. onCreate copies App.savedArticles and builds the matching list of titles
 * for a plain ArrayAdapter. A tap passes the article at the same position to
 * ArticleDetailActivity.
 */
package fr.torrolix.subscriber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fr.torrolix.R;
import fr.torrolix.articleDetail.ArticleDetailActivity;
import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.elements.NMActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the titles of App.savedArticles; a tap opens that article.
 */
public class SubscriberSavedActivity extends NMActivity {

    public static void startSubscriberSaved(Activity activity) {
        activity.startActivity(new Intent(activity, SubscriberSavedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriber_saved);

        // This is a copy, so list positions stay matched to articles even if App.savedArticles
        // changes while the screen is open. A tap at position 2 opens articles.get(2), the third
        // title shown.
        final List<Article> articles = new ArrayList<>(App.savedArticles);
        List<String> titles = new ArrayList<>();
        for (Article article : articles) {
            titles.add(article.title);
        }

        ListView lv = findViewById(R.id.lv_subscriber_saved);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail screen gets the one-entry list ["default"], with "default" as the
                // current entry.
                ArrayList<String> lstArticle = new ArrayList<>();
                lstArticle.add("default");
                ArticleDetailActivity.startArticleActivity(SubscriberSavedActivity.this, articles.get(position), "default", lstArticle);
            }
        });
    }
}
