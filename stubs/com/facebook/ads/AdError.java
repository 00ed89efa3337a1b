// Stand-in for the ad service: the stand-in ads never fail, so no error is made.
package com.facebook.ads;

public class AdError {
}
