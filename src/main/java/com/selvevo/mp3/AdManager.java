package com.selvevo.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads and shows nothing.
 */
public class AdManager {
    /**
     * Both methods have empty bodies, so any argument, including null, is accepted.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refreshAds() {
    }
}
