package com.selvevo.mp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current index, -1 for none), its playback modes and the
 * metadata the playlist managers carry over when they expand it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * Bumped by refreshCache; a playlist whose comparison key is from an earlier generation builds
     * it again.
     */
    private static int cacheGeneration;

    public String id, name, title, subtitle, description, author, url, artwork, genre, version, sortOrder;
    public int position;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The assets folder that holds the ASSET tracks.
     */
    public String folder = "audio";
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    private String key;
    /**
     * This starts at -1 while cacheGeneration starts at 0 and only grows, so the first key() call
     * always builds the key.
     */
    private int keyGeneration = -1;

    /**
     * True when a track of the arrays is of a type the manager's EXPAND must fetch (M3U).
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        // The loop runs over the files array, so types needs at least as many entries or types[i]
        // throws. It returns at the first M3U.
        for (int i = 0; i < res.getStringArray(filesRes).length; i++) {
            if (AudioItem.TrackType.M3U.name().equals(types[i])) return (true);
        }
        return (false);
    }

    /**
     * Makes every playlist build its comparison key again before the next matches().
     */
    public static void refreshCache() {cacheGeneration++;}

    private String key() {
        if (keyGeneration != cacheGeneration) {
            // String.valueOf lets a null id give "null" instead of throwing. With id "a" and uris
            // u1, u2 the key is "a\nu1\nu2".
            final StringBuilder builder = new StringBuilder(String.valueOf(id));
            // The key holds the tracks as of its build. Later changes, such as shuffle(), are not
            // seen until refreshCache() bumps the generation.
            for (AudioItem item : items) builder.append('\n').append(item.uri);
            key = builder.toString();
            keyGeneration = cacheGeneration;
        }
        return (key);
    }

    /**
     * Same id and the same tracks in the same order, by the keys cached since refreshCache().
     */
    public boolean matches(Playlist playlist) {return ((null != playlist) && key().equals(playlist.key()));}

    /**
     * The same playlist (same id), whatever tracks it holds now.
     */
    public boolean isSameAs(Playlist playlist) {return ((null != playlist) && (null != id) && id.equals(playlist.id));}

    public boolean hasSameOrder(Playlist playlist) {
        // Lists of different sizes never match. Tracks are compared one by one with
        // AudioItem.isSameAs, not by uri.
        if ((null == playlist) || (playlist.size() != size())) return (false);
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) return (false);
        }
        return (true);
    }

    public int size() {return (items.size());}

    /**
     * Out-of-range indexes give null, so getCurrentItem() is null while the cursor is -1.
     */
    public AudioItem getItem(int index) {return (isValidIndex(index) ? items.get(index) : null);}

    public boolean isValidIndex(int index) {return ((0 <= index) && (index < items.size()));}

    public int getCurrentIndex() {return (currentIndex);}

    /**
     * The index is not checked here; an out-of-range one only makes getCurrentItem() return null.
     */
    public void setCurrentIndex(int index) {currentIndex = index;}

    public boolean isCurrentIndex(int index) {return (index == currentIndex);}

    public AudioItem getCurrentItem() {return (getItem(currentIndex));}

    /**
     * Unlike getItem, the index is not checked, so an out-of-range one throws
     * IndexOutOfBoundsException.
     */
    public String getItemUri(int index) {return (items.get(index).uri);}

    /**
     * Matching uses AudioItem.equals; the result is -1 when the item is absent.
     */
    public int indexOf(AudioItem item) {return (items.indexOf(item));}

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Duplicate uris give the first index. An item with a null uri throws
            // NullPointerException here.
            if (items.get(i).uri.equals(uri)) return (i);
        }
        return (-1);
    }

    /**
     * Moves the cursor to the next track, from the last one back to the first.
     */
    public void advance(AdvanceReason reason) {if (0 < size()) currentIndex = (currentIndex + 1) % size();}

    /**
     * From the first track, or from -1, the cursor goes to the last. With 3 tracks, 0 gives 2 and
     * 2 gives 1. An empty list is left alone.
     */
    public void previous() {if (0 < size()) currentIndex = ((0 < currentIndex) ? currentIndex : size()) - 1;}

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        // The current item is taken before shuffling so indexOf can find where it landed. With no
        // current item the cursor stays -1, and duplicates resolve to the first copy.
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // The cached key still has the old order until refreshCache(), so matches() compares
        // against it.
        currentIndex = items.indexOf(current);
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). An M3U
     * entry is expanded into the tracks of the remote playlist it names, so addTracks must not run
     * on the main thread for those; cancel() stops it between tracks. A remote playlist that cannot
     * be read makes build() return null.
     */
    public static class Builder {
        public String playlistKey, ownerClassName, name, title, subtitle, description, author, url, artwork, genre,
                version, sortOrder;
        public int position;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These are volatile because cancel(), isExpanding() and isPending() may run on another
         * thread while addTracks works.
         */
        private volatile boolean cancelled, expanding, built;
        /**
         * Set when a remote playlist could not be read; it ends addTracks early and makes build()
         * return null.
         */
        private boolean failed;

        public Builder(Context context) {}

        public Builder(String id, String name) {
            playlistKey = id;
            this.name = name;
        }

        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            return (addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes)));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            // The loop stops at the first cancel or failure. The titles, descriptions and types
            // arrays must be at least as long as files.
            for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                // A type name that is not a TrackType throws IllegalArgumentException.
                final AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.M3U) addRemoteTracks(files[i], descriptions[i]);
                else items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            expanding = false;
            return (this);
        }

        /**
         * Adds the entries of the M3U playlist at address; an "#EXTINF:-1,Title" line before an
         * entry marks a live stream.
         */
        private void addRemoteTracks(String address, String description) {
            try {
                final BufferedReader in = new BufferedReader(new InputStreamReader(new URL(address).openStream(), "UTF-8"));
                try {
                    String line, info = null;
                    // cancel() is seen between lines only; it does not interrupt a blocked
                    // readLine.
                    while (!cancelled && (null != (line = in.readLine()))) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // This keeps the text after "#EXTINF:", e.g. "-1,Title". It applies to
                            // the next entry line only.
                            info = line.substring(8);
                        } else if ((0 < line.length()) && !line.startsWith("#")) {
                            // Relative entries resolve against the playlist address:
                            // ".../list/a.m3u" with "b.mp3" gives ".../list/b.mp3". The title is
                            // the info after its first comma, or the whole info when it has no
                            // comma. A duration starting with "-" makes the track a STREAM.
                            items.add(new AudioItem(new URL(new URL(address), line).toString(),
                                    (null != info) ? info.substring(info.indexOf(',') + 1) : line, description,
                                    ((null != info) && info.startsWith("-")) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                            // Cleared so one EXTINF line never labels a later entry.
                            info = null;
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A malformed entry line throws MalformedURLException, an IOException, so it also
                // fails the whole build.
                failed = true;
            }
        }

        public Playlist build() {
            // Set even on failure, so isPending() turns false either way.
            built = true;
            if (failed) return (null);
            final Playlist playlist = new Playlist();
            playlist.id = playlistKey;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.author = author;
            playlist.url = url;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.version = version;
            playlist.sortOrder = sortOrder;
            playlist.position = position;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are copied into the playlist's own list, so later addTracks calls do not
            // change it.
            playlist.items.addAll(items);
            // The cursor starts on the first track, or at -1 when there are no tracks.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return (playlist);
        }

        public void cancel() {cancelled = true;}

        public boolean isCancelled() {return (cancelled);}

        public boolean isExpanding() {return (expanding);}

        /**
         * True until build() has run.
         */
        public boolean isPending() {return (!built);}
    }

    /**
     * Reads (Loader()) or writes (Loader(Playlist)) a playlist as a JSON file in the app's files
     * dir, stamped with the time it was saved.
     */
    public static class Loader {
        public enum LoaderAbortMode { ABORT }

        /**
         * Set from another thread to stop open() between reads.
         */
        public volatile LoaderAbortMode abortMode;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * This is null for reading; save() needs a playlist and throws NullPointerException
         * without one.
         */
        private final Playlist playlist;
        /**
         * It holds the JSON read by open() until toPlaylist() takes it; isPending() tests it.
         */
        private volatile JSONObject json;
        private volatile boolean running;
        private boolean failed;

        public Loader() {this(null);}

        public Loader(Playlist playlist) {this.playlist = playlist;}

        /**
         * Reads the file; open() throws FileNotFoundException when it is missing. A file that is no
         * playlist leaves hasFailed() true.
         */
        public void open(Context context, String file) throws IOException {
            // The finally clears running even when the read throws.
            running = true;
            try {
                // A missing file throws FileNotFoundException here, before any parsing.
                final InputStream in = context.openFileInput(file);
                final ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[4096];
                    // abortMode is checked before each 4 KiB read. An aborted read leaves json
                    // null and failed false.
                    for (int n; !isCancelled() && (0 < (n = in.read(buffer))); ) data.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    final JSONObject read = new JSONObject(data.toString("UTF-8"));
                    // timestamp is read before json is set, so a file without it fails and
                    // isPending() stays false.
                    timestamp = read.getLong("timestamp");
                    json = read;
                }
            } catch (JSONException e) {
                // Only JSON errors are caught here; I/O errors reach the caller.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * Makes the playlist read by open().
         */
        public Playlist toPlaylist(Context context) throws IOException {
            // This needs a successful open() first; with json null the first optString throws
            // NullPointerException.
            try {
                final Playlist loaded = new Playlist();
                // A key missing from the file gives null; save() does not write null fields, since
                // JSONObject.put with null drops the key.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.url = json.optString("url", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.genre = json.optString("genre", null);
                loaded.version = json.optString("version", null);
                loaded.sortOrder = json.optString("sortOrder", null);
                // A missing position gives 0.
                loaded.position = json.optInt("position");
                // Both modes are required. A missing key becomes an IOException, while an unknown
                // name throws IllegalArgumentException unwrapped.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // Each track needs uri and type; title and description may be missing.
                    final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                // The cursor, folder and playbackState are not in the file, so a loaded playlist
                // starts at its first track.
                loaded.currentIndex = loaded.items.isEmpty() ? -1 : 0;
                // Clearing json ends isPending(); a second call throws NullPointerException.
                json = null;
                return (loaded);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String file) throws IOException {
            running = true;
            try {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                // open() requires this timestamp, which is the time of saving.
                final JSONObject out = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("author", playlist.author).put("url", playlist.url).put("artwork", playlist.artwork)
                        .put("genre", playlist.genre).put("version", playlist.version)
                        .put("sortOrder", playlist.sortOrder).put("position", playlist.position)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8 to match the decoding in open().
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                // A JSON error reaches the caller as an IOException, like a write failure.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {return (null != abortMode);}

        public boolean hasFailed() {return (failed);}

        public boolean isRunning() {return (running);}

        /**
         * True between open() and toPlaylist().
         */
        public boolean isPending() {return (null != json);}
    }
}
