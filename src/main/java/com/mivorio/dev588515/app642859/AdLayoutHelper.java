/*
 * setupAds returns at once without touching the activity or the layout, so callers may call it any
 * number of times.
 */
package com.mivorio.dev588515.app642859;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it leaves the ad layout empty.
 */
public final class AdLayoutHelper {
    private AdLayoutHelper() {
    }

    public static void setupAds(Activity activity, LinearLayout adLayout) {
    }
}
