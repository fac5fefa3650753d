/*
 * Steps and outcomes of loading, expanding and saving a playlist, plus a catch-all UNKNOWN.
 */
package com.elnolor.arianag;

/**
 * What a playlist manager last did, kept in its preferences so that any component can read it.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
