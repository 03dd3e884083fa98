package com.welbenex.suara.hantu.menyeramkan.terlengkap;

/** The steps of a playlist manager's work; the managers store its name() in their preferences. */
public enum PlaylistStatus
{
    /**
     * Stored by name(), so a renamed or removed constant no longer matches statuses already
     * stored.
     */
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
