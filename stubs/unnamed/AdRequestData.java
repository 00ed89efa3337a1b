// Stand-in for the ad service: an ad request; the stand-in needs nothing in it.
package unnamed;

public class AdRequestData {

    public static class Builder {
        public AdRequestData build() {
            return new AdRequestData();
        }
    }
}
