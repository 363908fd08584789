// Stand-in for the Teads SDK 4.x AdSettings (not served here): the page of an ad request.
package tv.teads.sdk.android;

public class AdSettings {

    public static class Builder {

        public Builder pageUrl(String pageUrl) {
            return this;
        }

        public AdSettings build() {
            return new AdSettings();
        }
    }
}
