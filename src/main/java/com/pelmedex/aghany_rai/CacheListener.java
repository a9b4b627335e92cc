/*
 * Called by AudioCacheMap.setStatus once the new status is stored, on the caller's thread.
 */
package com.pelmedex.aghany_rai;

/**
 * Told by a CacheStore when the status of an entry changes.
 */
public interface CacheListener {
	void onStatusChange(String uri, CacheStatus status);
}
