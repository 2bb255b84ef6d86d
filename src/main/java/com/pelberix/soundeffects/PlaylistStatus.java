package com.pelberix.soundeffects;

/**
 * The state of a screen's PlaylistManager. Its name() travels in the STATUS extra and preference and is
 * read back with valueOf, so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
