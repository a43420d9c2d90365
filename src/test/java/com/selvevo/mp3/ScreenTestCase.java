package com.selvevo.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * What the screen tests share: each test runs on every audio screen of screens() (another screen
 * joins them all by one row), opened from its start screen entry through ScreenHost before the
 * test and closed with the host's services after it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTestCase {
    /**
     * Each run is named after its screen, so a failing case reads as the screen it ran on.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry is a resource-name prefix; res() looks up resources named after it.
        return Arrays.asList(new Object[][]{{"Audio452019"}, {"Audio452025"}, {"Audio452027"}, {"Audio452029"}, {"Audio452031"}, {"Audio452033"}});
    }

    @ParameterizedRobolectricTestRunner.Parameter
    public String screen;
    final Application app = RuntimeEnvironment.getApplication();
    ScreenHost host;
    ActivityController<? extends Activity> controller;
    Activity activity;

    /** Sets what a test class needs before the host starts and the screen opens. */
    void prepare() {
    }

    @Before
    public void start() throws Exception {
        // Runs before the host exists, so a test class's executor and data source overrides are in
        // place before the screen starts any work.
        prepare();
        host = new ScreenHost();
        open();
    }

    /** The screen and the services leave no receivers behind in the app's LocalBroadcastManager. */
    @After
    public void close() {
        // Takes the activity through its whole lifecycle down to destroy, so the screen
        // unregisters its receivers.
        controller.pause().stop().destroy();
        host.destroyServices();
    }

    @AfterClass
    public static void stopServers() {
        // The servers outlive each test and stop once, after the class's last test.
        ScreenHost.stopServers();
    }

    int res(String suffix, String type) {
        // getIdentifier gives 0 when no resource has that name, and getString(0) then throws.
        return app.getResources().getIdentifier(screen + suffix, type, app.getPackageName());
    }

    void open() throws Exception {
        controller = host.open(app.getString(res("_activity_title", "string")));
        activity = controller.get();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    View row(int position) {
        // Null for a position the layout has not placed, so callers use only rows that are laid
        // out.
        return list().getLayoutManager().findViewByPosition(position);
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    AudioService player() {
        return (AudioService) host.service(AudioService.class.getName());
    }

    /** Long-presses the row and clicks its context menu's entry of that text, then runs the services it started. */
    void choose(int position, int textRes) {
        pick(position, textRes);
        host.pump();
    }

    /** Long-presses the row and clicks its context menu's entry of that text; false when it has none. */
    boolean pick(int position, int textRes) {
        row(position).performLongClick();
        // The context menu shows as an AlertDialog, and the latest dialog is the one the
        // long-press just opened.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(textRes).equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                // Runs what the click posted to the main thread before the caller looks at the
                // screen.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }
}
