/*
 * A mutable tag holder; any field stays null when no reader sets it.
 */
package com.E.L.I.lab.dev3939.andapps052;

/** The tags of an asset or a remote file. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
}
