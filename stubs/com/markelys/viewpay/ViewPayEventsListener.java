// Stand-in for the Markelys ViewPay SDK ViewPayEventsListener (not served here). Spellings are the library's.
package com.markelys.viewpay;

public interface ViewPayEventsListener {
    void checkVideoSuccesVP();

    void checkVideoErrorVP();

    void errorVP();

    void closeAdsVP();

    void completeAdsVP();
}
