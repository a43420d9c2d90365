/*
 * Tests MainActivity's start screen: the last entry opens the market link when some app takes the
 * market scheme and the web page otherwise, and image views keep their drawable's aspect ratio.
 * clickStore fakes installed viewers through the shadow package manager before the activity is
 * built, so intent resolution sees them. measure() checks AspectRatioImageView with a 100x50
 * drawable under exact measure specs.
 */
package com.selvevo.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs a viewer for each scheme, clicks the store entry and returns the intent it sent. */
    private Intent clickStore(String... schemesWithApp) {
        // Each scheme gets its own fake package named after it, with an ACTION_VIEW filter in the
        // default category, which startActivity resolution requires.
        for (String scheme : schemesWithApp) {
            ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
        // With activity checking on, starting an intent that no registered activity resolves
        // throws ActivityNotFoundException instead of being recorded.
        shadowOf(app).checkActivities(true);
        ListView entries = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.entries);
        // The last entry of the list is taken as the store entry.
        shadowOf(entries).performItemClick(entries.getCount() - 1);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void storeEntryOpensTheMarket() throws Exception {
        // With viewers for both schemes, the market link is the one sent.
        Intent sent = clickStore("market", "http");
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://details?id=com.selvevo.mp3", sent.getDataString());
    }

    @Test
    public void storeEntryOpensTheWebPageWhereNoAppTakesTheMarketLink() throws Exception {
        // Only an http viewer exists, so the market link cannot be resolved and the web URL is
        // sent.
        assertEquals("http://play.google.com/store/apps/details?id=com.selvevo.mp3", clickStore("http").getDataString());
    }

    @Test
    public void headerKeepsItsDrawablesAspectRatio() {
        ImageView header = (ImageView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.header);
        Drawable d = header.getDrawable();
        // Cross-multiplying compares width/height with intrinsicWidth/intrinsicHeight exactly in
        // integers, with no rounding from division.
        assertEquals(header.getMeasuredWidth() * d.getIntrinsicHeight(), header.getMeasuredHeight() * d.getIntrinsicWidth());
        assertEquals(320, header.getMeasuredWidth());
    }

    @Test
    public void heightDrivenAndFitInsideBothKeepTheRatio() {
        // The drawable is 100x50, a 2:1 ratio. With "height", the height of 100 drives the width
        // to 200, overriding the exact 500. With "width|height" in a 300x300 box, width 300 gives
        // height 150, which fits, while height 300 would need width 600.
        assertEquals("200x100", measure("height", 500, 100));
        assertEquals("300x150", measure("width|height", 300, 300));
    }

    private String measure(String stretch, int width, int height) {
        // The stretch mode comes in as the aspectStretch attribute, as a layout would pass it.
        AspectRatioImageView view = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectStretch, stretch).build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(50);
        view.setImageDrawable(d);
        // Both specs are EXACTLY, so any size that differs from the given box comes from the
        // view's own ratio logic.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
