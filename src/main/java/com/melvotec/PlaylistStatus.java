/*
 * Orders each outcome group after its in-progress step: LOADING, EXPANDING and SAVING each precede
 * their results, and UNKNOWN belongs to no group.
 */
package com.melvotec;

/**
 * The step that a playlist manager is at, or how its last step ended. The managers store the
 * name in their preferences and send it with their broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
