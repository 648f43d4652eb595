/*
 * Names each step state by phase: loading ends fresh, stale, not found, failed or cancelled;
 * expanding ends expanded, failed or cancelled; saving has no cancelled state.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

/**
 * Status of the last playlist manager step. Stored and broadcast by name(), read back with
 * valueOf, so the constant names must not change.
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
