/*
 * Builds the remote configuration from one JSON object, with each top-level key filling one nested
 * settings object, read in a fixed order inside a single try block. Every field starts at a
 * default, so a part whose key is not read keeps that default. DFPConfiguration later turns a slot
 * type, an ad unit and page context into a Google ad request, paired with the unit id it stored by
 * name during parsing. LigatusConfiguration turns its two fields into article markup.
 */
package fr.torrolix.beans.config;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.ads.NuggadConfiguration;
import fr.torrolix.beans.config.ads.OutBrainConfiguration;
import fr.torrolix.beans.config.ads.TeadsConfiguration;
import fr.torrolix.helpers.JSONHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote configuration of the app (GET config). Each part keeps its default (disabled, empty)
 * when its key is missing; a malformed part stops the parsing and leaves the later ones at their
 * defaults.
 */
public class Config implements Serializable {

    /**
     * The constant names are the keys read from the "adUnits" JSON object and the keys of the
     * adUnits map. Renaming a constant changes the JSON key that is expected.
     */
    public enum DFPAdUnit { HOME_BANNER, THEMATIC_BANNER, ARTICLE_HEADER_BANNER, INTERSTICIAL }

    /**
     * The lower-cased name is sent as the "slot" targeting value. For example, BANNER_FEED becomes
     * "banner_feed".
     */
    public enum AdSlotType { BANNER, BANNER_FEED, INTERSTICIAL }

    /** 1-based feed positions of pinned or sponsored articles. */
    public static class Positions implements Serializable {
        /**
         * Filled in the JSON array's order, with duplicates kept. It stays empty when the key is
         * not read.
         */
        public List<Integer> positions = new LinkedList<>();
    }

    public static class VideosConfiguration implements Serializable {
        public boolean enabled;
        public int position;
    }

    public static class DisplayRule implements Serializable {
        public int nbItemsBetween;
        public int firstPosition;
    }

    public static class DFPConfiguration implements Serializable {
        private boolean enabled;
        private DisplayRule displayRule = new DisplayRule();
        /**
         * Keyed by DFPAdUnit.name(). It stays empty until the dfpConfiguration part is parsed.
         */
        private Map<String, String> adUnits = new HashMap<>();

        public boolean getEnabled() {
            return enabled;
        }

        public DisplayRule getDisplayRule() {
            return displayRule;
        }

        /**
         * The ad request, with custom targeting for what is given (slot type, position, filter,
         * values, article id and first thematic), and the ad unit id of adUnit.
         */
        public Pair<PublisherAdRequest, String> generateConfig(AdSlotType slotType, DFPAdUnit adUnit, Article article,
                                                               Integer position, String filter, List<String> values) {
            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
            builder.addCustomTargeting("slot", slotType.name().toLowerCase());
            if (position != null)
                builder.addCustomTargeting("pos", String.valueOf(position));
            if (filter != null)
                builder.addCustomTargeting("filter", filter);
            // A null or empty list adds no "values" key. Otherwise the whole list is sent under
            // one key.
            if (values != null && !values.isEmpty())
                builder.addCustomTargeting("values", values);
            if (article != null) {
                builder.addCustomTargeting("article", String.valueOf(article.id));
                // Only the first thematic's slug is sent. An article with no thematics gets no
                // "thematic" key.
                if (!article.thematics.isEmpty())
                    builder.addCustomTargeting("thematic", article.thematics.get(0).slug);
            }
            // adUnits.get gives null for a name with no entry, which is the case whenever the dfp
            // part was never parsed.
            return new Pair<>(builder.build(), adUnits.get(adUnit.name()));
        }
    }

    public static class LigatusConfiguration implements Serializable {
        private boolean enabled;
        private String scriptUrl = "";

        /** The widget markup for article pages, "" when disabled. */
        public String generate() {
            // scriptUrl is placed between single quotes in the src attribute. When disabled, the
            // empty string lets the result be appended without a check.
            return enabled ? "<div class='ligatus'><script type='text/javascript' src='" + scriptUrl + "'></script></div>" : "";
        }
    }

    public static class ViewPayConfiguration implements Serializable {
        public boolean enabled;
        public String id = "";
    }

    public static class FBConfiguration implements Serializable {
        public String id = "";
    }

    public static class MopubConfiguration implements Serializable {
        public String adUnitID = "";
    }

    /** Seconds to wait after an interstitial before showing another. */
    public int secondsBeforeLastInter;
    public Positions pinned = new Positions();
    public Positions nativeAd = new Positions();
    public VideosConfiguration videosConfiguration = new VideosConfiguration();
    public DFPConfiguration dfpConfiguration = new DFPConfiguration();
    public TeadsConfiguration teadsConfiguration = new TeadsConfiguration();
    public NuggadConfiguration nuggadConfiguration = new NuggadConfiguration();
    public OutBrainConfiguration outBrainConfiguration = new OutBrainConfiguration();
    public LigatusConfiguration ligatusConfiguration = new LigatusConfiguration();
    public ViewPayConfiguration viewPayConfiguration = new ViewPayConfiguration();
    public FBConfiguration fbConfiguration = new FBConfiguration();
    public MopubConfiguration mopubConfiguration = new MopubConfiguration();
    public NewspaperConfiguration newspaperConfiguration = new NewspaperConfiguration();

    public Config(JSONObject json) {
        // Read before the try block, so it survives a malformed later part. optInt gives 0 when
        // the key is absent.
        secondsBeforeLastInter = json.optInt("secondsBeforeLastInter");
        // One try block covers every part. The first JSONException skips all later parts, which
        // keep the defaults assigned at their declarations.
        try {
            // controlItem decides whether the key is read at all. Once it is, getJSONObject still
            // throws if the value is not an object.
            if (JSONHelper.controlItem(json, "pinned"))
                pinned.positions = positions(json.getJSONObject("pinned"));
            if (JSONHelper.controlItem(json, "nativeAd"))
                nativeAd.positions = positions(json.getJSONObject("nativeAd"));
            if (JSONHelper.controlItem(json, "videosConfiguration")) {
                JSONObject videos = json.getJSONObject("videosConfiguration");
                videosConfiguration.enabled = JSONHelper.getBoolean(videos, "enabled");
                videosConfiguration.position = JSONHelper.getInt(videos, "position");
            }
            if (JSONHelper.controlItem(json, "dfpConfiguration")) {
                JSONObject dfp = json.getJSONObject("dfpConfiguration");
                // enabled is written before displayRule and adUnits are read. If either of those
                // throws, DFP stays enabled with a partial rule and an incomplete or empty ad unit
                // map.
                dfpConfiguration.enabled = JSONHelper.getBoolean(dfp, "enabled");
                JSONObject rule = dfp.getJSONObject("displayRule");
                dfpConfiguration.displayRule.nbItemsBetween = JSONHelper.getInt(rule, "nbItemsBetween");
                dfpConfiguration.displayRule.firstPosition = JSONHelper.getInt(rule, "firstPosition");
                JSONObject units = dfp.getJSONObject("adUnits");
                // Each constant's name is looked up in the adUnits object, so the JSON is read for
                // one key per constant, such as "HOME_BANNER".
                for (DFPAdUnit unit : DFPAdUnit.values())
                    dfpConfiguration.adUnits.put(unit.name(), JSONHelper.getString(units, unit.name()));
            }
            if (JSONHelper.controlItem(json, "teadsConfiguration"))
                teadsConfiguration = new TeadsConfiguration(json.getJSONObject("teadsConfiguration"));
            if (JSONHelper.controlItem(json, "nuggadConfiguration"))
                nuggadConfiguration = new NuggadConfiguration(json.getJSONObject("nuggadConfiguration"));
            if (JSONHelper.controlItem(json, "outBrainConfiguration"))
                outBrainConfiguration = new OutBrainConfiguration(json.getJSONObject("outBrainConfiguration"));
            if (JSONHelper.controlItem(json, "ligatusConfiguration")) {
                JSONObject ligatus = json.getJSONObject("ligatusConfiguration");
                ligatusConfiguration.enabled = JSONHelper.getBoolean(ligatus, "enabled");
                ligatusConfiguration.scriptUrl = JSONHelper.getString(ligatus, "scriptUrl");
            }
            if (JSONHelper.controlItem(json, "viewPayConfiguration")) {
                JSONObject viewPay = json.getJSONObject("viewPayConfiguration");
                viewPayConfiguration.enabled = JSONHelper.getBoolean(viewPay, "enabled");
                viewPayConfiguration.id = JSONHelper.getString(viewPay, "id");
            }
            if (JSONHelper.controlItem(json, "fbConfiguration"))
                fbConfiguration.id = JSONHelper.getString(json.getJSONObject("fbConfiguration"), "id");
            if (JSONHelper.controlItem(json, "mopubConfiguration"))
                mopubConfiguration.adUnitID = JSONHelper.getString(json.getJSONObject("mopubConfiguration"), "adUnitID");
            if (JSONHelper.controlItem(json, "newspaperConfiguration"))
                newspaperConfiguration = new NewspaperConfiguration(json.getJSONObject("newspaperConfiguration"));
        } catch (JSONException e) {
            // The exception is only logged. The constructor still returns an object holding
            // whatever was read before the failure.
            e.printStackTrace();
        }
    }

    private static List<Integer> positions(JSONObject json) throws JSONException {
        List<Integer> list = new LinkedList<>();
        // A missing "positions" array or a non-integer entry throws, which ends the constructor's
        // parsing at this part.
        JSONArray array = json.getJSONArray("positions");
        for (int i = 0; i < array.length(); i++)
            list.add(array.getInt(i));
        return list;
    }
}
