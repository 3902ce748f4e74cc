/*
 * Loading ends FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; expanding and saving
 * have their own in-progress, done and error states.
 */
package com.dalrinor.ringtonemotorola;

/**
 * State of a playlist manager's last request. Its name is kept in the manager's preferences
 * and sent with its broadcasts.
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
