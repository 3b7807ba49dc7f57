/*
 * An immutable snapshot of a live stream's status; the shared EMPTY instance stands for no data,
 * so callers test for it with == rather than by comparing fields.
 */
package com.E.L.I.lab.dev3939.andapps052;

/** A live stream's status, the seven values of a SHOUTcast /7.html page. */
public class TrackInfo2 {

    /**
     * All counts are zero and the title is empty; a real page of zeros builds a separate object,
     * which does not match empty() by identity.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments are in the order of the page's fields. */
    public TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null is stored as an empty string, which is what backs getSongTitle's guarantee.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** No stream data; compared by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
