// Stand-in for the ad service: an interstitial's listener; d is told when the ad is shown, e when it is closed.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void d(Ad ad);

    void e(Ad ad);
}
