package com.selvevo.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1578498562_e9e71068d1 {
    public void runIntent(Context c) {
        Resources res = c.getApplicationContext().getResources();
        String packageName = res.getString(R.string.Googleplay_1578498562_e9e71068d1_sublink);
        // The store check decides which link form is used; the string resource holds the
        // Play-style path.
        if (MarketLauncher.isAmazonMarket()) {
            String tag = MarketLauncher.toAmazonLink(packageName);
            // An empty tag means no Amazon link could be built from the path, so the user gets a
            // toast instead.
            if (tag.length() > 0) {
                MarketLauncher.openLink(c
                        , "amzn://apps/" + tag
                        , "http://www.amazon.com/gp/mas/dl/" + tag);
            }
            else {
                Toast.makeText(c, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLauncher.isAlternativeMarket()) {
            String altUrl = MarketLauncher.getAlternativeMarketUrl(c, packageName);
            // A null or empty alternative URL silently does nothing.
            if (altUrl != null && !altUrl.equals("")) MarketLauncher.openLink(c, altUrl, altUrl);
        }
        else {
            String url;
            if (packageName.startsWith("details?") || packageName.startsWith("developer?"))
                url = "http://play.google.com/store/apps/";
            else if (packageName.startsWith("dev?"))
                url = "https://play.google.com/store/apps/";
            else
                url = "http://play.google.com/store/";
            // The market scheme is tried first, with the web URL as the second choice.
            MarketLauncher.openLink(c, "market://" + packageName, url + packageName);
        }
    }
}
