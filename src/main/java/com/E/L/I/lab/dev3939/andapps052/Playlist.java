/*
 * Keeps one screen's ordered tracks and current position, and moves that position under the
 * shuffle and repeat modes. PlaylistExpander gathers tracks from parallel arrays, fetching RSS
 * feeds for podcast entries, and build() copies them into a new Playlist whose current index
 * starts at -1. PlaylistLoader saves a playlist as a JSON header followed by the playlist object,
 * and reads it back in two calls: load() for the header, then getPlaylist() for the body,
 * reopening the same file. Both helpers keep a volatile state so another thread can cancel them
 * mid-run.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the screen's shuffle and repeat modes and the
 * player state. Built by a PlaylistExpander, or read back by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL is the user's next button; COMPLETED is the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The class name of the screen that owns the playlist. */
    public String id;
    /** The screen's key, e.g. "Audio106652/playlist_520699_57219_106652". */
    public String name;
    /** The asset folder: the directory part of the key. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String options;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Only code inside Playlist fills this list: build() copies the expander's tracks in and
     * getPlaylist() reads them from the file.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; it holds until setCurrentIndex gets a valid index or previous or
     * advance moves it, and advance can set it back to -1 at the end.
     */
    private int currentIndex = -1;

    /**
     * Private, so playlists come only from PlaylistExpander.build() and
     * PlaylistLoader.getPlaylist().
     */
    private Playlist() {
    }

    /** True when the types array holds a podcast entry, which only the PlaylistManager can expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesArrayId);
        String[] files = r.getStringArray(filesArrayId);
        // Stops at the shorter array, so a type without a matching file entry is never checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.PODCAST == AudioItem.Type.of(types[i]))
                return true;
        }
        return false;
    }

    /** Called before the playlists are compared; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, including the -1 of no current track, gives null rather than
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored and the old selection stays, e.g. setCurrentIndex(3) on a
        // three-track list changes nothing.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that AudioItem.matches accepts wins; later duplicates are never
            // found.
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** Moves the selection back; at the start it wraps with ALL_TRACKS and stays otherwise. */
    public void previous() {
        if (items.isEmpty())
            return;
        // From no current track (-1) or the first one, the selection goes to the last track under
        // ALL_TRACKS and to index 0 otherwise; e.g. four tracks at 0 with ALL_TRACKS gives 3.
        if (currentIndex > 0)
            currentIndex--;
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
    }

    /**
     * Moves the selection on. ONE_TRACK keeps the track when it has ended; ALL_TRACKS wraps at the
     * end. Otherwise the end keeps the last track on MANUAL and leaves no current track on COMPLETED.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty())
            return;
        // The currentIndex check lets a repeat-one playlist with no current track still start at
        // index 0 when a track completes.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1)
            return;
        // With three tracks: 1 goes to 2; 2 goes to 0 under ALL_TRACKS, stays 2 on MANUAL, or
        // becomes -1 on COMPLETED; -1 goes to 0.
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = 0;
        else if (reason != AdvanceReason.MANUAL)
            currentIndex = -1;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // The remembered track is found again by List.indexOf, which compares with equals, so the
        // current index follows it to its new position.
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** Same playlist: the same id. */
    public boolean matches(Playlist other) {
        // Two null ids also match, since TextUtils.equals treats them as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order, as after sharing one shuffle. */
    public boolean hasSameOrder(Playlist other) {
        // Tracks are compared pair by pair with AudioItem.matches; a size difference fails at
        // once.
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        }
        return true;
    }

    private static String folderOf(String key) {
        if (key == null)
            return null;
        // Cuts at the last slash: "Audio106652/playlist_520699_57219_106652" gives "Audio106652",
        // a key with no slash gives an empty folder and a null key gives null.
        int slash = key.lastIndexOf('/');
        return slash >= 0 ? key.substring(0, slash) : "";
    }

    /**
     * Reads and writes a playlist file in the app's private files: a header holding the save time
     * in milliseconds, then the playlist. Setting state to CANCELLED from another thread stops it.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set on another thread is seen by the running load, getPlaylist
         * or save, which check it between steps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The save time read by load. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by load and used by getPlaylist, so load must run first on the same loader.
         */
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Refuses to run once cancelled; otherwise marks the loader RUNNING, even after an earlier
         * DONE or FAILED.
         */
        private boolean start() {
            if (state == LoaderState.CANCELLED)
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Never overwrites CANCELLED, so a cancel that races the end of a run still shows.
         */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        private JsonReader open(Context context) throws IOException {
            JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            // Lenient mode lets the reader take the file's two top-level values, the header and
            // then the playlist.
            reader.setLenient(true);
            return reader;
        }

        /** Reads the header only; a header without a timestamp fails without throwing. */
        public void load(Context context, String filename) throws IOException {
            this.filename = filename;
            if (!start())
                return;
            JsonReader reader = open(context);
            try {
                boolean found = false;
                reader.beginObject();
                while (reader.hasNext()) {
                    if ("timestamp".equals(reader.nextName())) {
                        timestamp = reader.nextLong();
                        found = true;
                    } else {
                        reader.skipValue();
                    }
                }
                // Success returns the state to PENDING; getPlaylist sets DONE after reading the
                // body.
                finish(found ? LoaderState.PENDING : LoaderState.FAILED);
            } catch (IllegalStateException | NumberFormatException e) {
                finish(LoaderState.FAILED);
            } finally {
                reader.close();
            }
        }

        /** Reads the playlist after the header that load read; null when cancelled. */
        public Playlist getPlaylist(Context context) throws IOException {
            if (!start())
                return null;
            JsonReader reader = open(context);
            try {
                // Skips the header object that load already read, since the file is reopened from
                // its start.
                reader.skipValue();
                Playlist p = new Playlist();
                int current = -1;
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // A null value leaves the field at its default, e.g. a null shuffleMode keeps
                    // SEQUENTIAL.
                    if (reader.peek() == android.util.JsonToken.NULL) {
                        reader.skipValue();
                    } else if ("id".equals(key)) {
                        p.id = reader.nextString();
                    } else if ("name".equals(key)) {
                        p.name = reader.nextString();
                    } else if ("folder".equals(key)) {
                        p.folder = reader.nextString();
                    } else if ("description".equals(key)) {
                        p.description = reader.nextString();
                    } else if ("author".equals(key)) {
                        p.author = reader.nextString();
                    } else if ("category".equals(key)) {
                        p.category = reader.nextString();
                    } else if ("options".equals(key)) {
                        p.options = reader.nextString();
                    } else if ("shuffleMode".equals(key)) {
                        // An unknown enum name throws IllegalArgumentException, which the catch
                        // below turns into FAILED and an IOException.
                        p.shuffleMode = ShuffleMode.valueOf(reader.nextString());
                    } else if ("repeatMode".equals(key)) {
                        p.repeatMode = RepeatMode.valueOf(reader.nextString());
                    } else if ("currentIndex".equals(key)) {
                        current = reader.nextInt();
                    } else if ("items".equals(key)) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Cancellation is checked before each track; the partial playlist is
                            // dropped and the state stays CANCELLED.
                            if (isCancelled())
                                return null;
                            p.items.add(AudioItem.read(reader));
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // Applied after the items are read so the index can be checked against them; an
                // out-of-range saved index leaves -1.
                p.setCurrentIndex(current);
                finish(LoaderState.DONE);
                // Checked again because a cancel can land between finish and return.
                return isCancelled() ? null : p;
            } catch (IllegalStateException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                reader.close();
            }
        }

        /** Writes the header with the current time, then the playlist. A cancelled write leaves no file. */
        public void save(Context context, String filename) throws IOException {
            // A cancelled loader throws before opening the file, so an existing file is left as it
            // was.
            if (!start())
                throw new IOException("Cancelled");
            boolean written = false;
            // MODE_PRIVATE replaces any earlier file of this name.
            Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                // Two top-level values, so two writers: the header line, then the playlist.
                new JsonWriter(out).beginObject().name("timestamp").value(System.currentTimeMillis()).endObject().flush();
                // The newline only separates the two values; the lenient reader skips it as
                // whitespace.
                out.write('\n');
                JsonWriter writer = new JsonWriter(out);
                writer.beginObject();
                writer.name("id").value(playlist.id);
                writer.name("name").value(playlist.name);
                writer.name("folder").value(playlist.folder);
                writer.name("description").value(playlist.description);
                writer.name("author").value(playlist.author);
                writer.name("category").value(playlist.category);
                writer.name("options").value(playlist.options);
                writer.name("shuffleMode").value(playlist.shuffleMode.name());
                writer.name("repeatMode").value(playlist.repeatMode.name());
                writer.name("currentIndex").value(playlist.currentIndex);
                writer.name("items").beginArray();
                for (AudioItem item : playlist.items) {
                    // Cancelling between tracks throws, and the finally block deletes the
                    // half-written file.
                    if (isCancelled())
                        throw new IOException("Cancelled");
                    item.write(writer);
                }
                writer.endArray();
                writer.endObject();
                writer.flush();
                written = true;
            } finally {
                out.close();
                // Any exception or cancel before written is set removes the file, so a reader
                // never finds a partial playlist.
                if (!written)
                    context.deleteFile(filename);
            }
            // Reached only after a full write; finish keeps CANCELLED if one arrived meanwhile.
            finish(LoaderState.DONE);
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * A screen fills it from its resource arrays; the PlaylistManager from strings, and there each
     * podcast entry, an RSS feed URL, becomes the feed's episodes as url tracks.
     */
    public static class PlaylistExpander {

        public String key;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String options;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Uses PlaylistLoader's states; volatile so cancel() from another thread stops the loops
         * in expand and readFeed.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The open feed connection, kept so cancel() can disconnect it and end a blocked read.
         */
        private volatile HttpURLConnection connection;

        /**
         * Takes nothing from the context; className and key stay null until set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.className = id;
            this.key = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops a running expansion; may be called from any thread. */
        public void cancel() {
            // State is set before disconnecting, so the IOException the disconnect causes is seen
            // as a cancel, not a failure.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public PlaylistExpander withResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesId), r.getStringArray(titlesId),
                    r.getStringArray(descriptionsId), r.getStringArray(typesId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A cancelled expander stays cancelled; any other state, DONE included, runs again and
            // appends to the tracks already gathered.
            if (isCancelled())
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            // files sets the count, so titles, descriptions and trackTypes must be at least as
            // long; a podcast entry uses only its file, the feed URL.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.of(trackTypes[i]);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // One bad feed fails the whole expansion and build() then returns null; an
                        // error caused by cancel() is not reported.
                        if (!isCancelled()) {
                            e.printStackTrace();
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (!isCancelled())
                state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                InputStream in = c.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                String title = null, description = null, url = null, text = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Text is reset at every start tag, so at an end tag it holds only the
                        // text right before it.
                        text = null;
                        // A new item clears the previous item's fields, so nothing carries over
                        // between episodes.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = description = url = null;
                        } else if (inItem && "enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText();
                    } else if (event == XmlPullParser.END_TAG && inItem) {
                        // Only end tags inside an item count, so the channel's own title and
                        // description are ignored.
                        if ("title".equals(tag)) {
                            title = text;
                        } else if ("description".equals(tag)) {
                            description = text;
                        } else if ("item".equals(tag)) {
                            inItem = false;
                            // An item without an enclosure URL adds no track.
                            if (url != null)
                                items.add(new AudioItem(url, title, description, AudioItem.Type.URL));
                        }
                    }
                }
            } finally {
                // Cleared before disconnecting so a later cancel() does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, with whatever tracks it has so far.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled())
                return null;
            Playlist p = new Playlist();
            p.id = className;
            p.name = key;
            p.folder = folderOf(key);
            p.description = description;
            p.author = author;
            p.category = category;
            p.options = options;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The new playlist gets its own list holding the same AudioItem objects, and starts
            // with no current track.
            p.items.addAll(items);
            return p;
        }
    }
}
