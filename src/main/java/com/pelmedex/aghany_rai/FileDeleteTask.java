/*
 * Only the first path passed to execute is used.
 */
package com.pelmedex.aghany_rai;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the outcome to its listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCompleteListener listener;
	
	public FileDeleteTask(DeleteCompleteListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(String... filepaths) {
		// File.delete returns false for a missing file, or for a folder that still holds files.
		return new File(filepaths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleteComplete(deleted);
	}
}
