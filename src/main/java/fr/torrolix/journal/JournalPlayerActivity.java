/*
 * Edition viewer. startJournalPlayer packs the NewsPaper and the Date as Serializable extras, and
 * onCreate reads them back under the same keys. It then fills in the edition name, the formatted
 * date and the cover image. The cover address comes from the configuration's
 * newspaperConfiguration, which receives the date and edition exactly as passed, null included.
 */
package fr.torrolix.journal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import fr.torrolix.R;
import fr.torrolix.beans.App;
import fr.torrolix.beans.config.NewspaperConfiguration;
import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.elements.NMActivity;

import java.util.Date;

/**
 * Shows one edition of the newspaper for one date: its name, the date and the cover.
 */
public class JournalPlayerActivity extends NMActivity {

    private static final String EDITION_KEY = "edition";
    private static final String DATE_KEY = "date";

    /**
     * Both may be null: the generic cover is then shown.
     */
    public static void startJournalPlayer(Activity activity, NewsPaper newsPaper, Date date) {
        Intent intent = new Intent(activity, JournalPlayerActivity.class);
        intent.putExtra(EDITION_KEY, newsPaper);
        intent.putExtra(DATE_KEY, date);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal_player);
        // getSerializableExtra returns null for an absent extra; the null checks below turn that
        // into empty text.
        NewsPaper newsPaper = (NewsPaper) getIntent().getSerializableExtra(EDITION_KEY);
        Date date = (Date) getIntent().getSerializableExtra(DATE_KEY);

        ((TextView) findViewById(R.id.tv_journal_player_edition)).setText(newsPaper != null ? newsPaper.display : "");
        ((TextView) findViewById(R.id.tv_journal_player_date)).setText(date != null ? NewspaperConfiguration.DisplayDateSDF.format(date) : "");
        // Glide.with(this) ties the image load to this Activity's lifecycle.
        Glide.with(this).load(App.getConfig(this).newspaperConfiguration.coverUrl(date, newsPaper))
                .into((ImageView) findViewById(R.id.iv_journal_player_cover));
    }
}
