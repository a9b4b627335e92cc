/*
 * Reports through the service held by the given receiver, exactly as ServiceCacheListener does.
 */
package com.pelmedex.aghany_rai;

/**
 * Broadcasts each status change of a loaded cache through the loader receiver's service.
 */
public class LoaderCacheListener extends ServiceCacheListener {
	public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
