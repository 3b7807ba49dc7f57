/*
 * STREAM is the only constant and the default PodcastPreferences returns.
 */
package com.E.L.I.lab.dev3939.andapps052;

/** How a screen plays its tracks. */
public enum PlayerType {
    STREAM
}
