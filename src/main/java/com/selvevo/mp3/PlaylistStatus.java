package com.selvevo.mp3;

/**
 * The step a playlist manager is at, persisted under "STATUS" in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Load steps come first, then expand and save steps, each with its own outcomes.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
