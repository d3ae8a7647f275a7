package com.cyritix.top60simpleringtones;

/*
* The status of the playlist manager's last load, save or expansion. Its names are saved in the
* manager's preferences and read back with valueOf.
*/
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
