/*
 * Runs on the main thread from FileDeleteTask.onPostExecute.
 */
package com.pelmedex.aghany_rai;

/**
 * Takes the outcome of deleting a cached file: the entry is marked not cached and READY and
 * DELETED is broadcast, or an ERROR with a message when the file could not be deleted.
 */
public class DeleteCompleteListener {
	private final AudioCacheService service;
	private final String uri;
	private final String filepath;
	
	public DeleteCompleteListener(AudioCacheService service, String uri, String filepath) {
		this.service = service;
		this.uri = uri;
		this.filepath = filepath;
	}
	
	void onDeleteComplete(boolean deleted) {
		if (deleted) {
			// setStatus runs before broadcastDeleted, so receivers get STATUS_CHANGE READY ahead
			// of DELETED. A failed delete leaves the entry unchanged.
			service.setCached(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, filepath);
		} else {
			service.broadcastErrorMessage(uri, "Could not delete " + filepath);
		}
	}
}
