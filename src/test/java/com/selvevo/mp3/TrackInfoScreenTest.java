package com.selvevo.mp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens each audio screen from its start screen entry, picks "Track info" from a row's context
 * menu and reads the track-info dialog, with ScreenHost serving the station and its status page.
 */
public class TrackInfoScreenTest extends ScreenTestCase {
    /**
     * AsyncTask work queues here and runs only on runAll().
     */
    private final PausedExecutorService lookups = new PausedExecutorService();

    @Override
    void prepare() {
        // The lookups wait for lookup(), so the test can give tags or cancel before they run
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        // Every asset descriptor is one source, "asset", under which the tests give the asset's tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    /** Long-clicks the first row of that type, picks "Track info" from its context menu and returns its item. */
    private AudioItem trackInfo(AudioItem.TrackType type) {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        int position = 0;
        // Precondition: the playlist holds an item of that type.
        while (adapter.getItem(position).type != type) {
            position++;
        }
        choose(position, R.string.audio_context_menu_track_info);
        return adapter.getItem(position);
    }

    /** Runs the lookup; the progress dialog is gone and the track-info dialog shows these texts ("" where hidden). */
    private List<String> lookup() {
        // Runs the queued background lookups, then pump delivers their results to the screen.
        lookups.runAll();
        host.pump();
        // Dialog 3 is the progress dialog, 2 the track-info dialog.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        List<String> texts = new ArrayList<String>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            // Hidden fields count as "", so the lists compare only what stayed on screen.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        dialog.dismiss();
        return texts;
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() throws Exception {
        AudioItem asset = trackInfo(AudioItem.TrackType.ASSET);
        // The tags are given after the pick but before lookup(), which the paused executor allows.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ALBUM, "Asset album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2001");
        // The empty fifth field is the station status, hidden for an asset.
        assertEquals(Arrays.asList(asset.title, "Asset artist", "Asset album", "2001", "", asset.description), lookup());

        AudioItem file = trackInfo(AudioItem.TrackType.FILE);
        // A remote file's tags are keyed by its uri.
        ShadowMediaMetadataRetriever.addMetadata(file.uri, METADATA_KEY_ARTIST, "Remote artist");
        assertEquals(Arrays.asList(file.title, "Remote artist", "", "", "", file.description), lookup());
    }

    @Test
    public void liveStreamShowsTheStationsStatus() throws Exception {
        AudioItem stream = trackInfo(AudioItem.TrackType.STREAM);
        String nl = System.getProperty("line.separator");
        // The figures must match the status page ScreenHost serves; lines join with the platform
        // line separator.
        String status = String.join(nl, app.getString(R.string.metadata_status_online),
                app.getString(R.string.metadata_current_listeners, 3, 2), app.getString(R.string.metadata_peak_listeners, 5),
                app.getString(R.string.metadata_max_listeners, 50), app.getString(R.string.metadata_bitrate, 128));
        // The title gains a blank line and then the current song.
        assertEquals(Arrays.asList(stream.title + nl + nl + "Live song, live", "", "", "", status, stream.description), lookup());
    }

    @Test
    public void failingStationOrTagReadShowsTitleAndDescription() throws Exception {
        // Stopping the servers before the pick makes the station unreachable, so its lookup fails.
        ScreenHost.stopServers();
        AudioItem stream = trackInfo(AudioItem.TrackType.STREAM);
        assertEquals(Arrays.asList(stream.title, "", "", "", "", stream.description), lookup());

        AudioItem file = trackInfo(AudioItem.TrackType.FILE);
        // The tag read for this file throws, as for an unreadable track.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.uri), new IllegalArgumentException());
        assertEquals(Arrays.asList(file.title, "", "", "", "", file.description), lookup());
    }

    @Test
    public void anAssetLookupRestoredBeforeThePlaylistLoadsEndsItsProgressDialog() throws Exception {
        trackInfo(AudioItem.TrackType.ASSET);
        // Rotated with the progress dialog up: the platform restores it before the host runs the
        // playlist's load
        activity = controller.recreate().get();
        // Puts back the progress dialog the platform would restore; the lookup's end must still
        // dismiss it.
        activity.showDialog(3);
        lookups.runAll();
        host.pump();
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        trackInfo(AudioItem.TrackType.STREAM);
        // Cancels before the lookup runs; when it later completes, neither dialog may show.
        shadowOf(activity).getDialogById(3).cancel();
        host.pump();
        lookups.runAll();
        host.pump();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
