/*
 * Checks Playlist and AudioItem behaviour without services. It covers resource arrays that need
 * expanding, a builder cancelled before building, the cursor wrapping both ways, shuffle keeping
 * the current item, the comparison methods, indexOfUri, and an AudioItem parcel round trip. The
 * build helper makes asset playlists by adding one track per addTracks call.
 */
package com.selvevo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules the screens and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist build(String... files) {
        // Each file serves as both URI and title, with an empty description and type ASSET, under
        // a fixed key.
        final Playlist.Builder builder = new Playlist.Builder("Audio452019/playlist_5", null);
        for (String file : files) builder.addTracks(new String[]{file}, new String[]{file}, new String[]{""}, new String[]{"ASSET"});
        return (builder.build());
    }

    @Test
    public void remotePlaylistsNeedExpandingAndCancelStopsTheBuilder() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio452019_track_types, R.array.Audio452019_track_files));
        final Playlist.Builder builder = new Playlist.Builder(context);
        // Cancelled before withResources runs, so the built playlist is empty.
        builder.cancel();
        final Playlist playlist = builder.withResources(context, R.array.Audio452019_track_files, R.array.Audio452019_track_titles,
                R.array.Audio452019_track_descriptions, R.array.Audio452019_track_types).build();
        assertTrue(builder.isCancelled());
        assertEquals(0, playlist.size());
        // An empty playlist reports -1 as its current index.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void cursorWrapsShuffleKeepsTheCurrentTrackAndComparisons() {
        final Playlist playlist = build("a.ogg", "b.ogg", "c.ogg");
        assertEquals(0, playlist.getCurrentIndex());
        // From index 0, previous wraps to the last item (2), and a MANUAL advance from 2 wraps
        // back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        final AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        // Shuffling reorders around the current item but keeps the same instance current.
        assertSame(current, playlist.getCurrentItem());

        final Playlist same = build("a.ogg", "b.ogg", "c.ogg"), shorter = build("a.ogg");
        Playlist.refreshCache();
        // isSameAs holds between the one-track and three-track playlists under the same key, while
        // matches tells them apart.
        assertTrue(shorter.isSameAs(playlist));
        assertFalse(shorter.matches(playlist));
        assertTrue(same.matches(build("a.ogg", "b.ogg", "c.ogg")));
        // Whether or not the shuffle changed the order, hasSameOrder and matches agree.
        assertEquals(same.hasSameOrder(playlist), same.matches(playlist));
        assertEquals(1, same.indexOfUri("b.ogg"));
        assertFalse(AudioItem.areSame(current, AudioItem.empty()));

        final Parcel parcel = Parcel.obtain();
        current.writeToParcel(parcel, 0);
        // Rewinds to 0 so the CREATOR reads from where writeToParcel began.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(current) && copy.isAsset());
        // The build helper gives no artist, and the copy keeps it null.
        assertNull(copy.artist);
    }
}
