/*
 * Implemented by AudioCacheMap. Setters create an entry for an unknown uri, getters answer with
 * the CacheItem defaults without creating one, and only the status setters report to the listener.
 */
package com.pelmedex.aghany_rai;

/**
 * The entries of the cache, by uri.
 */
public interface CacheStore {
	void setCached(String uri, boolean value);
	void setFilePath(String uri, String filepath);
	void setStatus(String uri, CacheStatus status);
	void setProgress(String uri, int progress);
	void setProgressWithStatus(String uri, int progress, CacheStatus status);
	boolean isCached(String uri);
	CacheStatus getStatus(String uri);
	String getFilePath(String uri);
	String getTempPath(String uri);
	CacheItem getItem(String uri);
	String getCachePath();
	boolean containsItem(String uri);
	void setListener(CacheListener cacheListener);
	String createFilePath(String uri);
}
