/*
 * Each constant's name is what gets saved, so renaming or removing a constant makes valueOf throw
 * for names already stored.
 */
package clar.celtic.luna;

/**
 * Where a playlist manager's last job stands. Stored by name in the managers' shared preferences
 * and read back with valueOf.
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
