/*
 * Lists the phases and outcomes a playlist manager reports for loading, expanding and saving, with
 * UNKNOWN before any of them.
 */
package com.welriRia;

/**
 * The status of a playlist manager's last load, expansion or save, as it broadcasts and stores it.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
