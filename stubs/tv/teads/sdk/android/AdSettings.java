// Stand-in for the Teads SDK 4.x AdSettings (not served here): the page URL of an ad request.
package tv.teads.sdk.android;

public class AdSettings {
    public final String pageUrl;

    private AdSettings(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public static class Builder {
        private String pageUrl;

        public Builder pageUrl(String pageUrl) {
            this.pageUrl = pageUrl;
            return this;
        }

        public AdSettings build() {
            return new AdSettings(pageUrl);
        }
    }
}
