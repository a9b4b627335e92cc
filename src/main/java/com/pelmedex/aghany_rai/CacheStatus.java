/*
 * Statuses are stored by name() and read back by valueOf, so renaming a constant breaks loading
 * earlier save files.
 */
package com.pelmedex.aghany_rai;

/**
 * The state of one uri's entry in the cache.
 */
public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
