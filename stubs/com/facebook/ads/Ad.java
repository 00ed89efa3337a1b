// Stand-in for the ad service: no network and no content. An ad that a listener hears of.
package com.facebook.ads;

public interface Ad {
}
