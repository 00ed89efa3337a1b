// Stand-in for the ad service: a full-screen ad that loads at once, and when shown is opened and closed at once.
package unnamed;

import android.content.Context;

public class FullScreenAd {

    private FullScreenAdListener listener;
    private boolean loaded;

    public FullScreenAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(FullScreenAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestData request) {
        loaded = true;
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
