// Stand-in for the ad service: what a full-screen ad tells its listener.
package com.google.android.gms.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdOpened();

    void onAdClosed();
}
