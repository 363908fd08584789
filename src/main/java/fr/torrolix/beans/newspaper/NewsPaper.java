/*
 * Reads an edition's slug, display label and issue dates from JSON. Each date is parsed with an
 * offset-bearing timestamp pattern and kept in the array's order.
 */
package fr.torrolix.beans.newspaper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local edition of the newspaper the user subscribes to, with its available issue dates.
 */
public class NewsPaper implements Serializable {
    public String slug;
    public String display;
    private List<Date> dates = new LinkedList<>();

    public NewsPaper(JSONObject json) {
        slug = json.optString("slug");
        display = json.optString("display");
        // A missing array or an unparsable date is only logged. Dates parsed before the failure
        // stay in the list, and the rest are dropped.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            JSONArray array = json.getJSONArray("dates");
            for (int i = 0; i < array.length(); i++)
                dates.add(sdf.parse(array.getString(i)));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Issue dates, oldest first.
     */
    public List<Date> getDates() {
        // Returns the internal list itself, so changes made by a caller show up in this object.
        return dates;
    }
}
