/*
 * Returned from the service's onBind, so a client casts the IBinder to CacheBinder and calls
 * getService, as AudioCacheHost.start does.
 */
package com.pelmedex.aghany_rai;

import android.os.Binder;

/**
 * Hands a bound client the AudioCacheService.
 */
public class CacheBinder extends Binder {
	private final AudioCacheService service;
	
	public CacheBinder(AudioCacheService service) {
		this.service = service;
	}
	
	public AudioCacheService getService() {
		return service;
	}
}
