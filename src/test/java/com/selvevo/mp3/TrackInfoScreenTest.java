package com.selvevo.mp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Opens each audio screen from its start screen entry, picks "Track info" from a row's context
 * menu and reads the track-info dialog, with ScreenHost serving the station and its status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio452019"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService lookups = new PausedExecutorService();
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackInfoScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void startHost() {
        host = new ScreenHost();
        // The lookups wait for lookup(), so the test can give tags or cancel before they run
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        // Every asset descriptor is one source: the default transform reads FileDescriptor.fd by reflection, which Java 17 refuses
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.destroyServices();
    }

    @AfterClass
    public static void stopServers() {
        ScreenHost.stopServers();
    }

    private void open() throws Exception {
        controller = host.open(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())));
        activity = controller.get();
    }

    /** Long-clicks the first row of that type, picks "Track info" from its context menu and returns its item. */
    private AudioItem trackInfo(AudioItem.TrackType type) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        int position = 0;
        while (adapter.getItem(position).type != type) {
            position++;
        }
        list.getLayoutManager().findViewByPosition(position).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (app.getString(R.string.audio_context_menu_track_info).equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        host.pump();
        return adapter.getItem(position);
    }

    /** Runs the lookup; the progress dialog is gone and the track-info dialog shows these texts ("" where hidden). */
    private List<String> lookup() {
        lookups.runAll();
        host.pump();
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        List<String> texts = new ArrayList<String>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        dialog.dismiss();
        return texts;
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() throws Exception {
        open();
        AudioItem asset = trackInfo(AudioItem.TrackType.ASSET);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ALBUM, "Asset album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2001");
        assertEquals(Arrays.asList(asset.title, "Asset artist", "Asset album", "2001", "", asset.description), lookup());

        AudioItem file = trackInfo(AudioItem.TrackType.FILE);
        ShadowMediaMetadataRetriever.addMetadata(file.uri, METADATA_KEY_ARTIST, "Remote artist");
        assertEquals(Arrays.asList(file.title, "Remote artist", "", "", "", file.description), lookup());
    }

    @Test
    public void liveStreamShowsTheStationsStatus() throws Exception {
        open();
        AudioItem stream = trackInfo(AudioItem.TrackType.STREAM);
        String nl = System.getProperty("line.separator");
        String status = String.join(nl, app.getString(R.string.metadata_status_online),
                app.getString(R.string.metadata_current_listeners, 3, 2), app.getString(R.string.metadata_peak_listeners, 5),
                app.getString(R.string.metadata_max_listeners, 50), app.getString(R.string.metadata_bitrate, 128));
        assertEquals(Arrays.asList(stream.title + nl + nl + "Live song", "", "", "", status, stream.description), lookup());
    }

    @Test
    public void failingStationOrTagReadShowsTitleAndDescription() throws Exception {
        open();
        ScreenHost.stopServers();
        AudioItem stream = trackInfo(AudioItem.TrackType.STREAM);
        assertEquals(Arrays.asList(stream.title, "", "", "", "", stream.description), lookup());

        AudioItem file = trackInfo(AudioItem.TrackType.FILE);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.uri), new IllegalArgumentException());
        assertEquals(Arrays.asList(file.title, "", "", "", "", file.description), lookup());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        open();
        trackInfo(AudioItem.TrackType.STREAM);
        shadowOf(activity).getDialogById(3).cancel();
        host.pump();
        lookups.runAll();
        host.pump();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
