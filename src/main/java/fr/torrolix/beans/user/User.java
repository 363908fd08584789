package fr.torrolix.beans.user;

import fr.torrolix.beans.newspaper.NewsPaper;
import fr.torrolix.beans.subscribers.SubscriberEdition;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user. A user with at least one newspaper subscription is a subscriber.
 */
public class User {
    public String email;
    public String token;
    public Profile profile = new Profile();
    public List<NewsPaper> subscriptions = new LinkedList<>();
    public List<SubscriberEdition> subscriberEditions = new LinkedList<>();

    public User(JSONObject json) {
        email = json.optString("email");
        token = json.optString("token");
        try {
            profile = new Profile(json.getJSONObject("profile"));
            JSONArray array = json.getJSONArray("subscriptions");
            for (int i = 0; i < array.length(); i++)
                subscriptions.add(new NewsPaper(array.getJSONObject(i)));
            array = json.getJSONArray("subscriberEditions");
            for (int i = 0; i < array.length(); i++)
                subscriberEditions.add(new SubscriberEdition(array.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSubscribed() {
        return !subscriptions.isEmpty();
    }

    /**
     * The most recent edition that can be read already, or null.
     */
    public SubscriberEdition lastReadableSubscriberEdition() {
        SubscriberEdition last = null;
        for (SubscriberEdition edition : subscriberEditions)
            if (edition.isReady())
                last = edition;
        return last;
    }

    /**
     * The edition shown first in the newspaper tab: the first subscription, or null.
     */
    public NewsPaper defaultEdition() {
        return subscriptions.isEmpty() ? null : subscriptions.get(0);
    }
}
