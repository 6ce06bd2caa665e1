/*
 * Lists the stages of loading, expanding and saving, each followed by its outcomes, plus UNKNOWN.
 */
package com.ralronia.alkahefmoaqly44;

/**
 * Where the playlist manager's work stands; stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
