// Stand-in for the ad service: a plain view where the AdChoices icon would be.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {

    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
    }
}
