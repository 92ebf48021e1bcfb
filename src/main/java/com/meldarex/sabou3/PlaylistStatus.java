package com.meldarex.sabou3;

/**
 * The status of the PlaylistManager's work, as stored in its preferences and broadcast.
 */
public enum PlaylistStatus
{
	/**
	 * Each stage has running, done, error and cancelled states, but saving has no cancelled state.
	 */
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
