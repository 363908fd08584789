/*
 * Holds a user's title, name, given name and company, either left as empty strings or read from a
 * JSON object key by key; fullName joins the given name and the name.
 */
package fr.torrolix.beans.user;

import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Serializable {
    public String title = "";
    public String name = "";
    public String givenName = "";
    public String company = "";

    public Profile(){}

    /**
     * Keys are read in field order; a JSONException is only printed, and it leaves that field and
     * every later one at its empty default.
     */
    public Profile(JSONObject obj){
        try {
            this.title = JSONHelper.getString(obj, "title");
            this.name = JSONHelper.getString(obj, "name");
            this.givenName = JSONHelper.getString(obj, "givenname");
            this.company = JSONHelper.getString(obj, "company");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String fullName(){
        return String.format("%s %s", givenName, name);
    }
}
