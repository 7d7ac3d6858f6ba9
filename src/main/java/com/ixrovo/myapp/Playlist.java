package com.ixrovo.myapp;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with its current track and its shuffle and repeat modes. A
 * PlaylistExpander builds it from the resource arrays, a PlaylistLoader keeps it in a file.
 */
public class Playlist {

    /**
     * The track types that the resource arrays name, in lower case: a bundled asset, a local file,
     * a remote file, a live stream, or a remote M3U playlist that expands into its tracks.
     */
    public enum TrackType {
        /**
         * The lower-cased names appear in the resource arrays, and name() goes into saved files,
         * so renaming a constant breaks both.
         */
        ASSET, FILE, URL, STREAM, PLAYLIST;

        boolean isLive() {
            return this == STREAM;
        }

        static TrackType of(String value) {
            // Trimmed and upper-cased with Locale.US, so " playlist" matches even under locales
            // whose casing of 'i' differs. An unknown name throws IllegalArgumentException.
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the list moves on: the user asked, or the current track ended. */
    public enum AdvanceCause { MANUAL, COMPLETED }

    /**
     * Shared by all lists and created lazily by ensureInitialized().
     */
    private static Random random;

    /** The class name of the screen that owns the list. */
    public String id = "";
    public String name = "";
    /** The asset folder of the ASSET tracks. */
    public String folder = "";
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String title, subtitle, description, image, imagePath, author, category, language,
            source, type, version;
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * May lie outside tracks, for example when restored from a file; getItem then returns null.
     */
    private volatile int current;
    /** While shuffled, the play order as indexes into tracks. */
    private List<Integer> order;

    /** Creates the random source of shuffling once; true if it was created by this call. */
    static synchronized boolean ensureInitialized() {
        if (random != null) return false;
        random = new Random();
        return true;
    }

    /** True if a track type of the arrays is one that expands over the network. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only positions present in both arrays are checked; the extra entries of the longer array
        // are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.of(types[i]) == TrackType.PLAYLIST) return true;
        }
        return false;
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    int currentIndex() {
        return current;
    }

    void setCurrentIndex(int index) {
        current = index;
    }

    boolean isCurrentIndex(int index) {
        return index == current;
    }

    AudioItem getCurrentItem() {
        return getItem(current);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) return i;
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            // Returns the first track whose URL is exactly equal, or -1 when none matches.
            if (tracks.get(i).url.equals(url)) return i;
        }
        return -1;
    }

    /** The same list, as its owning screen names it. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same tracks in the same play order. */
    boolean hasSameTracks(Playlist other) {
        if (other == this) return true;
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(other.tracks.get(i))) return false;
        }
        // Shuffled lists count as equal only when they drew the same order; a list that never
        // shuffled differs from one that did.
        return order == null ? other.order == null : order.equals(other.order);
    }

    boolean isEqualTo(Playlist other) {
        return isSamePlaylist(other) && hasSameTracks(other);
    }

    /** Draws a new play order for the shuffle mode; the list itself keeps its order. */
    void shuffle() {
        ensureInitialized();
        List<Integer> newOrder = new ArrayList<>();
        // Holds each index 0..size-1 exactly once.
        for (int i = 0; i < tracks.size(); i++) newOrder.add(i);
        Collections.shuffle(newOrder, random);
        order = newOrder;
    }

    /** The play order's position of the current track; in sequential mode, the index itself. */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return current;
        // The order is redrawn when it is missing or its size no longer matches tracks. A change
        // of tracks that keeps the size keeps the old order.
        if (order == null || order.size() != tracks.size()) shuffle();
        // A current outside tracks gives -1, so advance() then moves to position 0.
        return order.indexOf(current);
    }

    private int trackAt(int position) {
        // In SHUFFLE mode order must be ready, which position() ensures before the callers use
        // this.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track of the play order; false when a finished track has no next one
     * (repeat off, last track). A finished track repeats itself in ONE_TRACK mode; a manual move
     * wraps around.
     */
    boolean advance(AdvanceCause cause) {
        if (tracks.isEmpty()) return false;
        // The current track stays as it is, and true means it plays again. A manual move still
        // advances.
        if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return true;
        int next = position() + 1;
        if (next >= tracks.size()) {
            // A finished last track stops with repeat OFF; a manual move wraps to the first
            // position.
            if (cause == AdvanceCause.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = 0;
        }
        // Example: order [2,0,1] with current 0 gives position 1; next is 2, so current becomes 1.
        current = trackAt(next);
        return true;
    }

    /** Moves to the previous track of the play order, wrapping around only when repeating all. */
    void previous() {
        if (tracks.isEmpty()) return;
        int previous = position() - 1;
        // Without ALL_TRACKS the first position is kept, which in shuffle mode is order[0] rather
        // than index 0.
        if (previous < 0) previous = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        current = trackAt(previous);
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     * Tracks of type PLAYLIST are fetched and replaced by the entries of their remote M3U list,
     * so build() does network work when the arrays hold one.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id = "";
        public String name = "";
        public String folder = "";
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title, subtitle, description, image, imagePath, author, category, language,
                source, type, version;
        /** Tracks that the built list starts with. */
        public List<AudioItem> tracks = new ArrayList<>();

        private final List<String[]> entries = new ArrayList<>();
        private volatile State state = State.PENDING;

        /** An expander for the list of the given screen. */
        public PlaylistExpander(Context context) {
            // The id is the screen's class name, which isSamePlaylist compares.
            this(context.getClass().getName(), "");
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are parallel: titles, descriptions and types must be at least as long as
            // files, or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** The list, or null when a remote list could not be fetched or the expander was cancelled. */
        public Playlist build() {
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.image = image;
            playlist.imagePath = imagePath;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.source = source;
            playlist.type = type;
            playlist.version = version;
            // Preset tracks come before every entry of the arrays.
            playlist.tracks.addAll(tracks);
            try {
                for (String[] entry : entries) {
                    // Cancel is checked between entries; a cancel during a fetch ends its read
                    // loop, and the check below discards the result.
                    if (isCancelled()) return null;
                    TrackType trackType = TrackType.of(entry[3]);
                    if (trackType == TrackType.PLAYLIST) {
                        // A remote list's entries take the place of its PLAYLIST entry, keeping
                        // the array order. One failed fetch fails the whole build.
                        playlist.tracks.addAll(fetch(entry[0], entry[1], entry[2]));
                    } else {
                        playlist.tracks.add(new AudioItem(entry[0], entry[1], entry[2], trackType));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The state still becomes DONE below, so a failure shows only as the null result.
                playlist = null;
            }
            if (isCancelled()) return null;
            state = State.DONE;
            return playlist;
        }

        /**
         * The tracks of a remote M3U list: each entry's title comes from its #EXTINF line, or else
         * from the list's own title; a length of -1 there marks a live stream.
         */
        private List<AudioItem> fetch(String url, String title, String description) throws IOException {
            List<AudioItem> items = new ArrayList<>();
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Both timeouts turn a stalled server into an IOException instead of blocking build()
            // indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String entryTitle = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives live true and title "Radio"; "#EXTINF:215,Song"
                        // gives live false. With no comma, the rest is the length and there is no
                        // title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(),
                                entryTitle == null || entryTitle.isEmpty() ? title : entryTitle,
                                description, live ? TrackType.STREAM : TrackType.URL));
                        // The #EXTINF values apply only to the next URI line.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return items;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a private file that also holds the time of saving.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, a malformed one leaves
         * hasError() true.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Reading stops early on cancel, and the check below then returns without parsing.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // This includes the FileNotFoundException from openFileInput, since the catch
                // covers the resource's creation too.
                state = LoadState.ERROR;
                throw e;
            }
            if (state == LoadState.CANCELLED) return;
            try {
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.getLong("savedAt");
                playlist = fromJson(file.getJSONObject("playlist"));
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.ERROR;
            }
        }

        /**
         * Returns the list given to the constructor or the last one loaded; otherwise null.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // Needs a playlist, either from the constructor or from a successful load.
                JSONObject file = new JSONObject().put("savedAt", timestamp).put("playlist", toJson(playlist));
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /**
         * Only these fields are kept: the shuffle order and the descriptive fields are not, so a
         * loaded shuffled list draws a fresh order.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("album", item.album).put("artist", item.artist)
                        .put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("current", playlist.current)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.name = json.getString("name");
            playlist.folder = json.getString("folder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Restored without a range check; an out-of-range value makes getItem return null.
            playlist.current = json.getInt("current");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("url"), track.getString("title"),
                        track.getString("description"), TrackType.valueOf(track.getString("type")));
                item.album = track.getString("album");
                item.artist = track.getString("artist");
                item.year = track.getString("year");
                playlist.tracks.add(item);
            }
            return playlist;
        }
    }
}
