/*
 * Holds the Outbrain settings read from JSON. start registers the partner key with OBBridge.
 * generate turns an article into the HTML widget markup plus the outbrain.js script tag for
 * embedding. Fields keep their initial values when the JSON leaves them out.
 */
package fr.torrolix.beans.config.ads;

import android.content.Context;

import com.outbrain.OBSDK.OBBridge;

import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OutBrainConfiguration implements Serializable
{
    private boolean enabled;

    public String template = "DemoTemplate";
    public String partnerKey = "YOUR_OUTBRAIN_PARTNER_KEY";
    public String mobileWidget = "MB_2";

    public OutBrainConfiguration()
    {
        super();
    }

    public OutBrainConfiguration(JSONObject jsonObject)
    {
        try {
            enabled = JSONHelper.getBoolean(jsonObject, "enabled");

            // Read on its own, outside the android block, so it replaces the default template with
            // whatever getString returns.
            template = JSONHelper.getString(jsonObject, "template");

            // The widget id and partner key sit in the nested android object. Without that object,
            // the initial values stay.
            if (JSONHelper.controlItem(jsonObject, "android")) {
                JSONObject android = jsonObject.getJSONObject("android");

                mobileWidget = JSONHelper.getString(android, "mobile_widget");
                partnerKey = JSONHelper.getString(android, "partner_key");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void start(Context context)
    {
        // Uses the current partnerKey, so the JSON must be parsed before this is called.
        OBBridge.registerWithPartnerKey(context, partnerKey);
    }

    public String generate(Article article)
    {
        if( ! enabled) {
            // When disabled, it returns an empty string, so callers can append the result without
            // checking.
            return "";
        }

        // Placeholders are filled in order: article URL, widget id, template, App.adId as user id,
        // a fixed app version string, then the partner key.
        return String.format(
                "<div class='OUTBRAIN'" +
                        " data-src='%s'" +
                        " data-widget-id='%s'" +
                        " data-ob-template='%s'" +
                        " data-ob-installation-type='app_js_widget'" +
                        " data-ob-user-id='%s'" +
                        " data-ob-app-ver='%s'" +
                        " data-ob-installation-key='%s'" +
                "></div>" +
                "<script type='text/javascript' src='https://widgets.outbrain.com/outbrain.js'></script>",
                article.url,
                mobileWidget,
                template,
                App.adId,
                "3.9.6",
                partnerKey
        );
    }
}
