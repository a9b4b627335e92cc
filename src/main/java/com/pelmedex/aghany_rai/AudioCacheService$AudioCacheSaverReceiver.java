/*
 * Finishes a cache save started by AudioCacheService.startSave. For a SAVED, CANCELLED or ERROR
 * broadcast whose filename equals service.savingFile, it sends the matching service broadcast,
 * clears saving and savingFile, and then starts any load that requestLoad put off into
 * pendingLoadFile until the save was done. The three branches run the same steps in the same
 * order; only the broadcast differs. The receiver shares savingFile, saving and pendingLoadFile
 * directly with the service.
 */
package com.pelmedex.aghany_rai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver for when a save completes.
 * 
 *
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	/**
	 * Constructor
	 * @param service the Service
	 */
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.example.aghany_rai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
			
			// Broadcasts for any file other than the one being saved are dropped, so a late result
			// from an earlier save cannot clear the state of the current one.
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				
				// check if there's a pending load
				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					// startLoad sets loadingFile and starts the loader, whose result comes back
					// through the loader receiver. A pending name equal to loadingFile starts
					// nothing.
					service.startLoad(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		} else if("com.example.aghany_rai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
			
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				
				// check if there's a pending load
				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.startLoad(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		} else if("com.example.aghany_rai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
			
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				
				// check if there's a pending load
				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.startLoad(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		}
	}
}
