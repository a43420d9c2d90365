package com.selvevo.mp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * Base of every screen: sets the layout through the setContentView() hook, puts a Toolbar above
 * it when isToolbarEnabled(), and navigates Up to the first class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Holds no state, so one shared instance can serve every activity.
     */
    public static class ActivityHelper {
        /**
         * Up is offered when the activity names a parent screen; every screen uses the same
         * ("material") navigation style, so the theme does not change the answer.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            // The cast needs an AndromoActivity; any other Activity throws ClassCastException.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    /**
     * setContentView() runs right after super.onCreate, so the views exist once a subclass's
     * onCreate returns from super.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    public void setContentView(int layoutResID) {
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        // The frame holds the toolbar and a toolbar_content container, and the screen's own layout
        // is inflated into that container.
        super.setContentView(R.layout.toolbar_frame);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.toolbar_content));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // setSupportActionBar runs first so getSupportActionBar is non-null. The Up arrow shows
        // only when isParentReachable() is true, which the base never returns.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /** The subclass has its views by now, so it gets the toolbar's colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar background must be a ColorDrawable or the cast throws. No foreground
            // color is known here, so -1 is passed.
            onToolbarSwatchReady(((ColorDrawable) findViewById(R.id.toolbar).getBackground()).getColor(), -1);
        }
    }

    /** Called with the toolbar's background and foreground colours; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The base adds no menu items of its own, so the inflater and the flag go unused. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP reuses an existing instance of the parent and closes the screens above it.
            // This screen is finished as well.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when ads may load late; the AdManager stand-in never asks for it. */
    public void onDelayedAdLoad() {
    }

    /**
     * The empty default means no parent, so Up is not offered.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
