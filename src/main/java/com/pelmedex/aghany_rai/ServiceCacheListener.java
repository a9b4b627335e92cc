/*
 * Turns each status change it is told of into a broadcastStatusChange call, which receivers see as
 * STATUS_CHANGE with FILE and STATUS extras.
 */
package com.pelmedex.aghany_rai;

/**
 * Broadcasts each status change of the cache as the service's STATUS_CHANGE.
 */
public class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;
	
	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onStatusChange(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
	}
}
