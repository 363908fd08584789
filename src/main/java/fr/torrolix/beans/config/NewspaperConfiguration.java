package fr.torrolix.beans.config;

import fr.torrolix.beans.newspaper.NewsPaper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Where the newspaper covers are: coverBaseUrl + slug + "/" + yyyy-MM-dd + ".jpg" for an edition
 * and a date, coverBaseUrl + "default.jpg" for the generic cover.
 */
public class NewspaperConfiguration implements Serializable {

    public static final SimpleDateFormat DisplayDateSDF = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRANCE);

    private String coverBaseUrl = "";

    public NewspaperConfiguration() {
        super();
    }

    public NewspaperConfiguration(JSONObject json) {
        coverBaseUrl = json.optString("coverBaseUrl");
    }

    public String coverUrl(Date date, NewsPaper newsPaper) {
        if (date == null || newsPaper == null)
            return coverBaseUrl + "default.jpg";
        return coverBaseUrl + newsPaper.slug + "/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + ".jpg";
    }
}
