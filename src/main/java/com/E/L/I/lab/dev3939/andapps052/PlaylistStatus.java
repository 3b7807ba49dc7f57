/*
 * Loading, expanding and saving each have an in-progress and an error constant; loading and
 * expanding also have a cancelled one.
 */
package com.E.L.I.lab.dev3939.andapps052;

/** A PlaylistManager's status, kept by name in its SharedPreferences and sent in its broadcasts. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    ERROR_SAVING,
    SAVED
}
