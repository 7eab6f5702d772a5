/*
 * States a playlist manager moves through while loading, expanding and saving, each step with its
 * own error and cancel state.
 */
package com.alvodor.dev41191;

/**
 * The playlist managers' status, kept in shared preferences by its name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
