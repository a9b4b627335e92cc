/*
 * Copies download results from FileDownloader into the service's cache and passes them on. Only
 * URLs that service.cache already contains are handled, and every other URL is ignored.
 * DOWNLOADING and DOWNLOADED set the status, and DOWNLOADED also marks the item cached; both then
 * send a service broadcast. CANCELLED only sets the status, while ERROR sets the status and sends
 * an error broadcast. The cache it writes to may have been replaced by a loaded one in the
 * meantime.
 */
package com.pelmedex.aghany_rai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver for FileDownloader progress and results.
 * 
 *
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	/**
	 * Constructor
	 * @param service the Service
	 */
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.example.aghany_rai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String url = intent.getStringExtra("com.example.aghany_rai.extra.FROM_URI");
			
			if (url != null && url.length() > 0) {
				// The containsItem check skips progress for URLs that the current cache does not
				// contain, for example after a load replaced service.cache.
				if (service.cache.containsItem(url)) {
					String filepath = intent.getStringExtra("com.example.aghany_rai.extra.TO_PATH");
					service.cache.setStatus(url, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(url, filepath);
				}
			}
		}
		
		// This is a separate if, not an else-if, but a DOWNLOADING action matches none of the
		// checks below it, so it is handled only once.
		if ("com.example.aghany_rai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String url = intent.getStringExtra("com.example.aghany_rai.extra.FROM_URI");
			
			if (url != null && url.length() > 0) {
				if (service.cache.containsItem(url)) {
					String filepath = intent.getStringExtra("com.example.aghany_rai.extra.TO_PATH");
					service.cache.setCached(url, true);
					service.cache.setStatus(url, CacheStatus.DOWNLOADED);
					// A missing AUTOPLAY extra counts as false, so the listener is not told to
					// play.
					boolean autoplay = intent.getBooleanExtra("com.example.aghany_rai.extra.AUTOPLAY", false);
					service.broadcastDownloaded(url, filepath, autoplay);
				}
			}
		} else if("com.example.aghany_rai.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("com.example.aghany_rai.extra.FROM_URI");
			
			if (url != null && url.length() > 0) {
				if (service.cache.containsItem(url)) {
					service.cache.setStatus(url, CacheStatus.CANCELLED);
				}
			}
		} else if("com.example.aghany_rai.FileDownloader.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("com.example.aghany_rai.extra.FROM_URI");
			
			if (url != null && url.length() > 0) {
				if (service.cache.containsItem(url)) {
					service.cache.setStatus(url, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.example.aghany_rai.extra.ERROR_MESSAGE");
					// A non-empty message goes out through broadcastFileError, which puts it in
					// the FILE extra. Otherwise the generic error broadcast carries an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						service.broadcastFileError(errorMessage);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}
}
