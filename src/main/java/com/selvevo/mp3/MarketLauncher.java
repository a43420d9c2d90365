package com.selvevo.mp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. This build is for Google Play, so the Amazon and alternative-market checks
 * answer false.
 */
public class MarketLauncher {
    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isAlternativeMarket() {
        return false;
    }

    /** "details?id=PKG" becomes "android?p=PKG"; any other link gives "". */
    public static String toAmazonLink(String sublink) {
        // "details?id=" is 11 characters, so substring(11) keeps just the package:
        // "details?id=PKG" gives "android?p=PKG". A null sublink throws NullPointerException.
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
    }

    /** No alternative market is set up for this build. */
    public static String getAlternativeMarketUrl(Context context, String sublink) {
        return null;
    }

    /**
     * Views the first URI, or the fallback one when no app takes it. The context may be the
     * application, hence a new task.
     */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // The fallback is started the same way. If no app takes it either, the
            // ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
