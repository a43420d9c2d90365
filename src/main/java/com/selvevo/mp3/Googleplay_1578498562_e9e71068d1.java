/*
 * Opens a store link whose path comes from a string resource, choosing the target by the market
 * MarketLauncher reports: an Amazon app link, an alternative market URL, or Google Play. Each
 * branch passes MarketLauncher.openLink an app-scheme link and a web URL built from the same path.
 * The alternative market passes its one URL for both.
 */
package com.selvevo.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1578498562_e9e71068d1 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String sublink = res.getString(R.string.Googleplay_1578498562_e9e71068d1_sublink);
        if (MarketLauncher.isAmazonMarket()) {
            String amazonLink = MarketLauncher.toAmazonLink(sublink);
            // An empty link means no Amazon link could be built from the path, so the user gets a
            // toast instead.
            if (amazonLink.length() > 0) {
                MarketLauncher.openLink(context
                        , "amzn://apps/" + amazonLink
                        , "http://www.amazon.com/gp/mas/dl/" + amazonLink);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLauncher.isAlternativeMarket()) {
            String altUrl = MarketLauncher.getAlternativeMarketUrl(context, sublink);
            // A null or empty alternative URL does nothing at all, without the toast the Amazon
            // branch shows.
            if (altUrl != null && !altUrl.equals("")) MarketLauncher.openLink(context, altUrl, altUrl);
        }
        else {
            String url;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                url = "http://play.google.com/store/apps/";
            else if (sublink.startsWith("dev?"))
                url = "https://play.google.com/store/apps/";
            else
                url = "http://play.google.com/store/";
            MarketLauncher.openLink(context, "market://" + sublink, url + sublink);
        }
    }
}
