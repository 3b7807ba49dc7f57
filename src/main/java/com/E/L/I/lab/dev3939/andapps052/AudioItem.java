/*
 * Holds one playlist track and converts it between forms: read and write turn it into a JSON
 * object and back, and writeToParcel with CREATOR carry it across a Parcel in a fixed field order.
 * The type decides how a track is played or shared. matches and areSame identify a track by URI
 * and type alone, so titles and tags never make two items differ.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The track type words of R.array.AudioNNNNNN_track_types. */
    public enum Type {
        /** A sound in the app's assets, under the playlist folder. */
        ASSET,
        /** A remote audio file. */
        URL,
        /** A live SHOUTcast stream. */
        STREAM,
        /** An RSS feed, expanded into its episodes. */
        PODCAST;

        public static Type of(String word) {
            // Trims and upper-cases with Locale.US, so " podcast " gives PODCAST whatever the
            // device locale is; a word that names no constant throws IllegalArgumentException from
            // valueOf.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance with a null URI, an empty title and description, and type URL.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.URL);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /** Not an asset, so sharing it shows its URI. */
    public boolean isStream() {
        return type != Type.ASSET;
    }

    /** The same track: same URI and type. */
    public boolean matches(AudioItem other) {
        // TextUtils.equals counts two null URIs as equal, so two URL items without URIs match each
        // other.
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when either side is null.
        return a != null && a.matches(b);
    }

    static AudioItem read(JsonReader reader) throws IOException {
        // The type defaults to URL when the object has no type key.
        AudioItem item = new AudioItem(null, null, null, Type.URL);
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // A JSON null is skipped whatever its key, so that field keeps its default.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if ("uri".equals(key)) {
                item.uri = reader.nextString();
            } else if ("title".equals(key)) {
                item.title = reader.nextString();
            } else if ("description".equals(key)) {
                item.description = reader.nextString();
            } else if ("artist".equals(key)) {
                item.artist = reader.nextString();
            } else if ("album".equals(key)) {
                item.album = reader.nextString();
            } else if ("year".equals(key)) {
                item.year = reader.nextString();
            } else if ("type".equals(key)) {
                item.type = Type.of(reader.nextString());
            } else {
                // Unknown keys are skipped, so extra fields in the object do not stop the read.
                reader.skipValue();
            }
        }
        reader.endObject();
        return item;
    }

    void write(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("uri").value(uri);
        writer.name("title").value(title);
        writer.name("description").value(description);
        writer.name("artist").value(artist);
        writer.name("album").value(album);
        writer.name("year").value(year);
        // The type is written lower-case, e.g. "asset", which Type.of reads back; null fields are
        // written as JSON null.
        writer.name("type").value(type.name().toLowerCase(Locale.US));
        writer.endObject();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the order of the reads in CREATOR.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The type comes back by its exact constant name, as written by name().
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
