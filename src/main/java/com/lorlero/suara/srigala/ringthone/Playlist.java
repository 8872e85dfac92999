/*
 * Keeps each track once, in original order, with a second list that maps each shuffled position to
 * a track, and resolves every position through the shuffle mode in force. The current track is
 * held as a track index, not a position, so reshuffling or switching modes keeps the same track
 * current while its position changes. PlaylistBuilder fills a playlist from a screen's resource
 * arrays and the .m3u asset files they name; PlaylistLoader writes a playlist to a private JSON
 * file and reads it back. AudioService drives the moves and writes the playback state into it.
 */
package com.lorlero.suara.srigala.ringthone;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, in their original order and, when shuffled, in a shuffled order.
 * Positions (getItem, getCurrentIndex, ...) follow the order of the shuffle mode in force.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL: the user skips; TRACK_COMPLETED: the player reached the end of the track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Set by PlaylistBuilder(Context): the managers' builders read the .m3u files through it. */
    private static Context appContext;

    /**
     * Compared by isSamePlaylist; a built playlist also uses it as its asset folder.
     */
    public String id;
    public String title;
    public String assetFolder;
    public String ownerClassName;
    public String author, url, description, version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set by AudioService.setState and not saved to JSON, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Original order; shuffled and current refer into it by index.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /** shuffled[position] = index in tracks. */
    private final List<Integer> shuffled = new ArrayList<>();
    /** Index in tracks of the current track, -1 = none. */
    private int current = -1;

    /**
     * Only the builder and fromJson create playlists.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Appends the track and maps the next shuffled slot to it, keeping shuffled a permutation of
     * the track indices; a third track adds 2.
     */
    private void add(AudioItem item) {
        shuffled.add(tracks.size());
        tracks.add(item);
    }

    /**
     * Turns a position into a track index: with shuffled [2, 0, 1], SHUFFLE position 0 is track 2,
     * while SEQUENTIAL position 0 is track 0.
     */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffled.get(position) : position;
    }

    public int size() {
        return tracks.size();
    }

    /**
     * Throws for a position outside 0..size()-1.
     */
    public AudioItem getItem(int index) {
        return tracks.get(trackAt(index));
    }

    /**
     * Maps the stored track index back to a position by a linear search: with shuffled [2, 0, 1]
     * and track 0 current, SHUFFLE gives 1.
     */
    public int getCurrentIndex() {
        if (current < 0) {
            return -1;
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffled.indexOf(current) : current;
    }

    public AudioItem getCurrentItem() {
        return current < 0 ? null : tracks.get(current);
    }

    public void setCurrentIndex(int index) {
        // An invalid position, -1 included, clears the current track.
        current = isValidIndex(index) ? trackAt(index) : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == getCurrentIndex();
    }

    /**
     * First position in the current order holding the same track, so a duplicated track gives its
     * earlier position; -1 if none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (getItem(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            // TextUtils.equals treats two null uris as equal.
            if (TextUtils.equals(getItem(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getTrackUri(int index) {
        return getItem(index).uri;
    }

    /** Same playlist (same id), whatever the object; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** True when both list the same tracks at the same positions. */
    public boolean hasSameOrder(Playlist other) {
        // Positions are compared in each playlist's own shuffle mode, so the same tracks shuffled
        // differently don't match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).isSameTrack(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new shuffled order; the original order is kept for SEQUENTIAL. */
    public void shuffle() {
        // Only the position map changes, and the current track stays current; in SEQUENTIAL mode
        // the new order shows once the mode becomes SHUFFLE.
        Collections.shuffle(shuffled);
    }

    // At the ends: ALL_TRACKS wraps; ONE_TRACK wraps on MANUAL moves and replays the track on
    // other reasons; OFF leaves no current track (-1), which tells the player the playlist has
    // ended. From no current track, next starts at the first track and previous at the last.
    public void moveToNext(AdvanceReason reason) {
        // With 3 tracks at position 2: OFF gives -1, ALL_TRACKS and a MANUAL move under ONE_TRACK
        // give 0, and ONE_TRACK after TRACK_COMPLETED stays at 2. An empty playlist ends at -1,
        // since position 0 is invalid there.
        int index = getCurrentIndex();
        if (index >= 0 && repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return;
        }
        if (index < 0) {
            index = 0;
        } else if (index < size() - 1) {
            index++;
        } else {
            index = repeatMode == RepeatMode.OFF ? -1 : 0;
        }
        setCurrentIndex(index);
    }

    public void moveToPrevious() {
        // ONE_TRACK wraps like ALL_TRACKS here: 3 tracks at position 0 give -1 with OFF and 2
        // otherwise. When empty, size() - 1 is -1, so nothing becomes current.
        int index = getCurrentIndex();
        if (index < 0) {
            index = size() - 1;
        } else if (index > 0) {
            index--;
        } else {
            index = repeatMode == RepeatMode.OFF ? -1 : size() - 1;
        }
        setCurrentIndex(index);
    }

    /** True when any of the tracks is of type "playlist" (an .m3u file to expand). */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // Only the type array is read, each code matched through TrackType.fromCode.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.fromCode(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson() throws JSONException {
        // current is saved as a track index together with the shuffled map, so both the current
        // track and the shuffled order survive a reload; a null field is left out by put and comes
        // back null through text().
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("assetFolder", assetFolder);
        json.put("ownerClassName", ownerClassName);
        json.put("author", author);
        json.put("url", url);
        json.put("description", description);
        json.put("version", version);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("current", current);
        json.put("shuffled", new JSONArray(shuffled));
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("trackType", item.trackType.name());
            items.put(track);
        }
        json.put("tracks", items);
        return json;
    }

    /**
     * An unknown mode or track type name makes valueOf throw IllegalArgumentException, which load
     * reports as a failed file.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(text(json, "id"), text(json, "title"));
        playlist.assetFolder = text(json, "assetFolder");
        playlist.ownerClassName = text(json, "ownerClassName");
        playlist.author = text(json, "author");
        playlist.url = text(json, "url");
        playlist.description = text(json, "description");
        playlist.version = text(json, "version");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject track = items.getJSONObject(i);
            AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                    AudioItem.TrackType.valueOf(track.getString("trackType")));
            item.artist = text(track, "artist");
            item.album = text(track, "album");
            item.year = text(track, "year");
            // add builds an identity map first, which the saved map then overwrites slot by slot.
            playlist.add(item);
        }
        JSONArray shuffled = json.getJSONArray("shuffled");
        for (int i = 0; i < shuffled.length(); i++) {
            playlist.shuffled.set(i, shuffled.getInt(i));
        }
        // Restored as a raw track index; a saved -1 means no current track.
        playlist.current = json.getInt("current");
        return playlist;
    }

    private static String text(JSONObject json, String name) throws JSONException {
        // A missing key and a JSON null both give null.
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Builds a playlist from the screen's track arrays; an entry of type "playlist" is an .m3u
     * file in the asset folder (the playlist id) and adds the tracks it names.
     */
    public static class PlaylistBuilder {
        public String id;
        public String ownerClassName;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author, url, description, version;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private Context context;
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        /**
         * Kept as the static context, so builders made later with an id and title can open the
         * .m3u assets; the title stays null.
         */
        public PlaylistBuilder(Context context) {
            this.context = context.getApplicationContext();
            this.title = null;
            appContext = this.context;
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            // Null until some builder has been made with a Context; with a null context, .m3u
            // entries add nothing.
            this.context = appContext;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            this.context = context;
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * The four arrays are parallel and walked by the length of files, so the others must be at
         * least that long. A cancel stops at the next entry, and tracks added so far stay.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromCode(trackTypes[i]);
                // An .m3u entry is replaced in place by the tracks it lists.
                if (type == AudioItem.TrackType.PLAYLIST) {
                    addPlaylistFile(files[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            running = false;
            return this;
        }

        /** Adds the tracks of an .m3u file; a file that can't be read adds nothing. */
        private void addPlaylistFile(String file, String trackDescription) {
            if (context == null) {
                return;
            }
            // The .m3u file is read from the asset folder named by the id: id x and file y.m3u
            // open x/y.m3u.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(id + "/" + file), StandardCharsets.UTF_8))) {
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // An #EXTINF line titles the next track with the text after its first comma,
                    // so "#EXTINF:-1,Song" titles the next uri Song; without a comma, that track
                    // is titled by its uri.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // http and https lines become FILE tracks and all others ASSET tracks;
                        // each takes the description of its .m3u entry.
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        items.add(new AudioItem(line, trackTitle != null ? trackTitle : line, trackDescription,
                                remote ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET));
                        trackTitle = null;
                    }
                }
            } catch (IOException e) {
                // Tracks read before the failure stay added.
                Log.w("Playlist", "Can't read " + id + "/" + file, e);
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            // The id also serves as the asset folder that AudioService puts in front of asset
            // uris.
            playlist.assetFolder = id;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.url = url;
            playlist.description = description;
            playlist.version = version;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            // A SHUFFLE builder yields a shuffled order at once.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            built = true;
            return playlist;
        }

        public void cancel() {
            // Checked between entries and between .m3u lines; build() still works afterwards.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not built yet. */
        public boolean isPending() {
            // Also true again once addTracks returns, until build() or cancel().
            return !running && !built && !cancelled;
        }
    }

    /** Saves a playlist as JSON in the app's private files, and loads it back. */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Written by the managers' main thread to cancel a load. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** Time of the saved file, epoch ms. */
        public long lastModified;

        /**
         * Given for save(); replaced when load() parses a file.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved playlist; throws FileNotFoundException when there is none. A file that is
         * not a playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            // A missing file gives lastModified 0 here, before openFileInput throws.
            lastModified = context.getFileStreamPath(filename).lastModified();
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                // Cancellation is checked once per chunk of up to 4096 chars; a cancelled read
                // returns with the old playlist and the state left CANCELLED.
                while ((count = reader.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                // Any read failure, FileNotFoundException included, leaves the state FAILED before
                // it is rethrown.
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                // A cancel during parsing keeps the parsed playlist but withholds the DONE state.
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.w("Playlist", "Not a playlist: " + filename, e);
                state = LoaderState.FAILED;
            }
        }

        /** The playlist loaded by load(). */
        public Playlist read(Context context) throws IOException {
            // Works only after a finished load or save; after save, this is the playlist that was
            // saved.
            if (state != LoaderState.DONE) {
                throw new IOException("No playlist loaded");
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // A JSON failure is reported as an IOException, so callers handle a single
                // exception type.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }
}
