/*
 * A mutable record whose fields AudioCacheMap sets directly. empty() makes a fresh instance each
 * time, so changes to it never reach the map.
 */
package com.pelmedex.aghany_rai;

/**
 * One uri's entry in the cache.
 */
public class CacheItem {
	boolean cached;
	String filePath = "";
	CacheStatus status = CacheStatus.NONE;
	int progress;
	
	/**
	 * The entry of a uri that isn't in the cache: not cached, no path, NONE, 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
