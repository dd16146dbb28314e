package com.telremex.betrandpetojagaperasaan;

/**
 * The states a playlist manager persists and broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	/**
	 * Grouped by loading, expanding and saving, each with its outcomes.
	 */
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
