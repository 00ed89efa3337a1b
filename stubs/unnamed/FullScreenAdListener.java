// Stand-in for the ad service: what a full-screen ad tells its listener.
package unnamed;

public interface FullScreenAdListener {
    void onAdLoaded();

    void onAdOpened();

    void onAdClosed();
}
