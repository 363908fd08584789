// Stand-in for the Teads SDK 4.x AdFailedReason (not served here): why an ad did not load.
package tv.teads.sdk.android;

public class AdFailedReason {
}
