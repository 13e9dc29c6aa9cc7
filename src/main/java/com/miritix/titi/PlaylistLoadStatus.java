/*
 * Lists the phases of loading, expanding and saving a playlist, each with its running, success and
 * failure outcomes, plus UNKNOWN.
 */
package com.miritix.titi;

/**
 * The state of a playlist manager's last job. The names are stored in preferences (name/valueOf)
 * and must not change.
 */
public enum PlaylistLoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
