package com.pelmedex.aghany_rai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver for when the cache has been loaded.
 * 
 *
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	/**
	 * Constructor
	 * @param service the Service
	 */
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.example.aghany_rai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
			
			// Results for any file other than the one currently loading are ignored, including an
			// older load replaced by a newer startLoad.
			if (filename != null && filename.equals(service.loadingFile)) {
				// The loaded file becomes the target saved before the next load and in onDestroy.
				service.pendingSaveFile = filename;
				
				AudioCacheMap cache
				  = intent.getParcelableExtra("com.example.aghany_rai.extra.AUDIO_CACHE");
				// The whole map is replaced; entries held only in the previous map are no longer
				// reachable through the service.
				service.cache = cache;
				
				// same file may have been requested again while it was loading
				// so don't load it again immediately
				if (filename.equals(service.pendingLoadFile)) {
					service.pendingLoadFile = "";
				}
				
				// listen to changes in the loaded cache
				cache.setListener(new LoaderCacheListener(this));
				
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if("com.example.aghany_rai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
			
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if("com.example.aghany_rai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
			
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}			
		}
	}
}
