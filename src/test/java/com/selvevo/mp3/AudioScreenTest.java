/*
 * Drives an audio screen through its views and toolbar menu the way a user would, then checks the
 * player, the shown titles and times, toasts and started activities. Each action helper clicks and
 * then pumps the host, so every assertion sees the result of the step before it. The tests lean on
 * inherited fixtures for the app, the screen's resource prefix, the activity controller and the
 * player. Several expect the tracks to be two seconds long, as the time checks show.
 */
package com.selvevo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Opens each audio screen from its start screen entry and runs its jobs by clicking its views and
 * menu, with ScreenHost running the services and serving the station.
 */
public class AudioScreenTest extends ScreenTestCase {
    private void click(int id) {
        view(id).performClick();
        host.pump();
    }

    /**
     * Menu items live on the toolbar, so lookups and actions go through the toolbar's menu rather
     * than the activity's.
     */
    private Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void clickMenu(int id) {
        menu().performIdentifierAction(id, 0);
        host.pump();
    }

    private void playRow(int position) {
        row(position).performClick();
        host.pump();
    }

    @Test
    public void opensFromItsStartEntryWithThePlaylistShown() throws Exception {
        // Builds the playlist straight from the screen's resource arrays, so the adapter can be
        // checked against it row by row.
        Playlist expected = new Playlist.Builder(app).withResources(app, res("_track_files", "array"),
                res("_track_titles", "array"), res("_track_descriptions", "array"), res("_track_types", "array")).build();
        assertEquals(expected.size(), list().getAdapter().getItemCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.getItem(i).title, rowTitle(i));
        }
        // Before anything plays, the title view holds the no-track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysWithItsTitleTimesAndMark() throws Exception {
        playRow(1);
        assertTrue(player().isPlaying());
        assertEquals(rowTitle(1), player().getNowPlayingText());
        assertEquals(rowTitle(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(1).isSelected() && !row(0).isSelected());
        // With the total at 0:02, advancing the main looper by 1000 ms must move the current time
        // to 0:01.
        assertEquals("0:02", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseAndStopButtons() throws Exception {
        // With no row chosen, play starts the first row.
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(rowTitle(0), text(R.id.track_title));
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        // Stop is a menu item, not a button. It clears the title to an empty string rather than
        // the no-track text and resets the time to 0:00.
        clickMenu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPrevChangeThePlayingTrack() throws Exception {
        playRow(0);
        click(R.id.next);
        assertEquals(rowTitle(1), text(R.id.track_title));
        assertTrue(player().isPlaying() && row(1).isSelected());
        click(R.id.prev);
        assertEquals(rowTitle(0), text(R.id.track_title));
        assertTrue(player().isPlaying() && row(0).isSelected());
    }

    @Test
    public void playingRowStaysMarkedWhenReopenedRestartedAndRefreshed() throws Exception {
        playRow(1);
        // Three paths are checked in turn. Path 0 destroys the activity and opens a new one, path
        // 1 stops and restarts the same one, and path 2 refreshes only when the screen offers a
        // refresh item. After each path, row 1 must still be marked and titled.
        for (int path = 0; path < 3; path++) {
            if (path == 0) {
                controller.pause().stop().destroy();
                host.pump();
                open();
            } else if (path == 1) {
                controller.pause().stop();
                host.pump();
                controller.restart().resume();
                host.pump();
            } else if (menu().findItem(R.id.refresh) != null) {
                clickMenu(R.id.refresh);
            }
            assertTrue(row(1).isSelected() && !row(0).isSelected());
            assertEquals(rowTitle(1), text(R.id.track_title));
        }
        // Next after all three paths moves to row 2, which shows the current track is still row 1.
        click(R.id.next);
        assertEquals(rowTitle(2), text(R.id.track_title));
    }

    @Test
    public void seekBarSeeks() throws Exception {
        playRow(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the seek bar listener directly with fromUser true, as a drag would. 1500 ms must
        // then show as 0:01, so the partial second is dropped.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.pump();
        assertEquals(1500, player().getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
        // The first shuffle click turns shuffle on and the first repeat click repeats the current
        // song, each announced by a toast.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Repeat all from the menu then replaces the button's one-track repeat, as the later
        // ALL_TRACKS check shows.
        clickMenu(R.id.repeat_mode_all);
        playRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // Destroying and reopening the screen must bring the shuffle and repeat choices back as
        // checked menu items.
        controller.pause().stop().destroy();
        open();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        clickMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        // From repeat all, the repeat button turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffledListShowsTheOrderItPlaysIn() throws Exception {
        String first = rowTitle(0);
        // Each second click shuffles again, until the first track has changed.
        for (int i = 0; i < 40 && first.equals(player().getPlaylist().getItem(0).title); i++) {
            click(R.id.indicator_shuffle);
        }
        // The first row must follow the shuffled order, so playing it plays the title that row
        // shows.
        String shown = rowTitle(0);
        playRow(0);
        assertEquals(shown, text(R.id.track_title));
    }

    @Test
    public void refreshReExpandsAndSavesTheExpandablePlaylist() throws Exception {
        // The expanded playlist is saved to app storage under the screen prefix plus
        // _playlist.json.
        File saved = app.getFileStreamPath(screen + "_playlist.json");
        boolean expandable = Playlist.isExpandable(app, res("_track_types", "array"), res("_track_files", "array"));
        // The refresh item exists exactly when the playlist is expandable, so screens that are not
        // expandable skip the refresh checks.
        assertEquals(expandable, menu().findItem(R.id.refresh) != null);
        if (expandable) {
            // Deleting the saved file first proves that refresh writes it again.
            assertTrue(saved.delete());
            // Runs the action without pumping, so the item's action view stays expanded while the
            // work is pending and collapses only once the host is pumped.
            menu().performIdentifierAction(R.id.refresh, 0);
            assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
            host.pump();
            assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
            assertTrue(saved.exists());
            // Reading the saved file back must give as many tracks as the list shows.
            Playlist.Loader loader = new Playlist.Loader();
            loader.open(app, saved.getName());
            assertEquals(list().getAdapter().getItemCount(), loader.toPlaylist(app).size());
        }
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        playRow(0);
        clickMenu(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string formatted with the playing title.
        assertEquals(app.getString(R.string.listening_to, rowTitle(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void goToCurrentTrackScrollsToIt() throws Exception {
        int last = list().getAdapter().getItemCount() - 1;
        assertNull(row(last));
        // Prev is expected to make the last track current. Going to the current track must then
        // lay out that row without showing a toast.
        click(R.id.prev);
        clickMenu(R.id.goto_current_track);
        assertNotNull(row(last));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void upGoesToTheStartScreen() throws Exception {
        // The home item must start MainActivity and finish this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
