package com.pelmedex.aghany_rai;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns the cache map and runs saving and loading through the AudioCacheSaver and AudioCacheLoader
 * services, one file at a time. It relays their results and FileDownloader results as AudioCache
 * broadcasts. The CacheStore methods forward to the map.
 */
public class AudioCacheService extends Service implements CacheStore {
	CacheListener listener;
	CacheStore cache; // the map of cached files
	boolean saving;
	boolean loading;
	private final Handler handler = new Handler();
	
	// receivers for FileDownloader, AudioCacheSaver
	// and AudioCacheLoader broadcasts
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	
	// the file currently being saved or loaded
	String savingFile;
	String loadingFile;
	
	// the file of the loaded cache, and a file waiting to be loaded
	String pendingSaveFile = "";
	/**
	 * pendingSaveFile is the file the current map was loaded from. It is set on LOADED and is the
	 * save target before the next load and in onDestroy. pendingLoadFile is a load waiting for a
	 * save to finish. An empty string means none.
	 */
	String pendingLoadFile = "";
	
	/**
	 * Constructor
	 */
	public AudioCacheService() {
		super();
		cache = new AudioCacheMap();
	}
	
	/**
	 * Request a cache load of the given file. Also sets pendingLoadFile.
	 * 
	 * @param filename the file to load
	 */
	public void requestLoad(String filename) {
		// first save the loaded cache
		if (filename != null && filename.length() > 0) {
			// we want to load a new cache
			
			// do we have a cache to save?
			if (pendingSaveFile != null && pendingSaveFile.length() != 0) {
				// only save pending cache if it isn't the same as what we want to load
				if (!filename.equals(pendingSaveFile)) {
					// The load waits for the saver receiver. On SAVED, CANCELLED or ERROR it calls
					// startLoad with pendingLoadFile, so a failed save never blocks the load.
					pendingLoadFile = filename; // defer load until save is done
					startSave(pendingSaveFile);
				} else {
					// The requested file is already the loaded cache, so nothing is reloaded and
					// any deferred load is dropped.
					pendingLoadFile = "";
				}
			} else {
				// No cache has been loaded yet, so there is nothing to save first.
				startLoad(filename);
			}
		}
	}
	
	/**
	 * Start loading a file into the cache.
	 * 
	 * @param filename the file to load
	 */
	void startLoad(String filename) {
		if (filename != null && filename.length() > 0) {			
			// A repeat request for the file already loading is ignored. A different file starts
			// another load and replaces loadingFile. Results for the older file then no longer
			// match and are ignored by the loader receiver.
			if (cache != null && !filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.aghany_rai.extra.FILENAME", filename);
				loading = true;
				loadingFile = filename;
				startService(intent);
				// When this call is the deferred load itself, it is cleared here so it is not
				// started a second time.
				if (filename.equals(pendingLoadFile)) {
					pendingLoadFile = "";
				}
			}
		}
	}
	
	/**
	 * Start saving the cache to the given file.
	 * 
	 * @param filename the file to save to
	 */
	void startSave(String filename) {		
		if (filename != null && filename.length() > 0) {
			// The same file is never saved twice at once. savingFile is what the saver receiver
			// matches results against.
			if (cache != null && !filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The cast throws if cache is any CacheStore other than an AudioCacheMap.
				intent.putExtra("com.example.aghany_rai.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				intent.putExtra("com.example.aghany_rai.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				startService(intent);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new CacheBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// A null cache or the EMPTY map is replaced with a new map before the listener is
		// attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		
		// now create receivers and register them
		if (downloaderReceiver == null) { 
			IntentFilter downloaderFilter =
				new IntentFilter("com.example.aghany_rai.FileDownloader.broadcast.DOWNLOADED");
			
			downloaderFilter.addAction("com.example.aghany_rai.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.aghany_rai.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.aghany_rai.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		if (saverReceiver == null) {			
			IntentFilter saverFilter = 
				new IntentFilter("com.example.aghany_rai.AudioCacheSaver.broadcast.SAVED");
			
			saverFilter.addAction("com.example.aghany_rai.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.aghany_rai.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// Starts with no save in progress. startSave refuses any file equal to savingFile.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = 
				new IntentFilter("com.example.aghany_rai.AudioCacheLoader.broadcast.LOADED");
			
			loaderFilter.addAction("com.example.aghany_rai.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.aghany_rai.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * Register a receiver for broadcasts sent from within this application.
	 * 
	 * @param receiver the receiver to register
	 * @param filter   the filter for the receiver
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33. It limits these receivers to broadcasts
		// from this app. Older releases have only the two-argument form without that flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile before the final save below lets that save run even if the same
			// file was mid-save. Its result is no longer received, because the saver receiver was
			// just unregistered.
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// save the cache
		startSave(pendingSaveFile);
		
		// remove the listener
		if (cache != null) {
			// Detaches the listener so the dropped map no longer calls back into this service.
			cache.setListener(null);
		}
		
		// clear the cache
		cache = null;
	}
	
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		// START and SET_ITEM do nothing beyond starting the service.
		if (action.equals("com.example.aghany_rai.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.example.aghany_rai.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// This default cache file is used whenever SAVE_CACHE or LOAD_CACHE arrives
				// without a file name.
				filename = "com.example.aghany_rai_cache.dat";
			}
			startSave(filename);
		} else if (action.equals("com.example.aghany_rai.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.example.aghany_rai_cache.dat";
			}
			startLoad(filename);
		} else if (action.equals("com.example.aghany_rai.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.example.aghany_rai.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.example.aghany_rai.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.aghany_rai.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.aghany_rai.extra.AUTOPLAY", false);
			download(uri, overwrite, autoplay);
		} else if (action.equals("com.example.aghany_rai.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.example.aghany_rai.extra.FROM_URI");
			deleteItem(uri);
		}
		
		// The service is not recreated after being killed, and unfinished start intents are not
		// redelivered.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Every CacheStore call forwards to cache. After onDestroy sets cache to null, setters do
	 * nothing and getters return false, NONE, "" or CacheItem.empty().
	 */
	@Override
	public void setCached(String uri, boolean value) {
		if (cache != null) {
			cache.setCached(uri, value);
		}
	}

	@Override
	public void setFilePath(String uri, String filepath) {
		if (cache != null) {
			cache.setFilePath(uri, filepath);
		}
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public void setProgressWithStatus(String uri, int progress,
			CacheStatus status) {
		if (cache != null) {
			cache.setProgressWithStatus(uri, progress, status);
		}
	}

	@Override
	public boolean isCached(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		} else {
			return false;
		}
	}

	@Override
	public CacheStatus getStatus(String uri) {
		if (cache != null) {
        	return cache.getStatus(uri);
        } else {
        	return CacheStatus.NONE;
        }
	}

	@Override
	public String getFilePath(String uri) {
		if (cache != null) {
        	return cache.getFilePath(uri);
        } else {
        	return "";
        }
	}
	
	@Override
	public String getTempPath(String uri) {
		if (cache != null) {
			return cache.getTempPath(uri);
        } else {
        	return "";
        }
	}

	@Override
	public CacheItem getItem(String uri) {
		if (cache != null) {
        	return cache.getItem(uri);
        } else {
        	return CacheItem.empty();
        }
	}

	@Override
	public String getCachePath() {
		if (cache != null) {
			return cache.getCachePath();
        } else {
        	return "";
        }
	}

	@Override
	public boolean containsItem(String uri) {
		if (cache != null) {
			return cache.containsItem(uri);
        } else {
        	return false;
        }
	}

	/**
	 * The listener is only stored here and is never passed to the map. The map keeps the listener
	 * set in onCreate or by the loader receiver.
	 */
	@Override
	public void setListener(CacheListener cacheListener) {
		listener = cacheListener;
	}

	@Override
	public String createFilePath(String uri) {
		if (cache != null) {
			return cache.createFilePath(uri);
        } else {
        	return "";
        }
	}
	
	/**
	 * Download the given file to the cache.
	 * 
	 * @param uri			the URI to download from
	 * @param overwrite		whether or not to overwrite the file if it already exists
	 * @param autoplay		whether or not to automatically play the file after download
	 * @return true if the file may be downloaded or already exists, false otherwise
	 */
	public boolean download(String uri, boolean overwrite, boolean autoplay) {
		// Returns false for a null or empty uri, after onDestroy, or when offline with no usable
		// cached copy.
		if (cache != null && uri != null && uri.length() > 0) {				
			// if we don't want to overwrite but we actually already have the file
			if (!overwrite && cache.isCached(uri)) {
				String filepath = cache.getFilePath(uri);
				File file = new File(filepath);
				if (file.exists()) {
					// Instead of downloading, the entry is marked READY and ALREADY_IN_CACHE is
					// broadcast with the existing path. The autoplay flag is carried along so the
					// receiver can act on it.
					cache.setStatus(uri, CacheStatus.READY);
					// let the user know it's already downloaded
					Intent intent = new Intent();
					intent.setAction("com.example.aghany_rai.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.aghany_rai.extra.FROM_URI", uri);
					intent.putExtra("com.example.aghany_rai.extra.TO_PATH", filepath);
					intent.putExtra("com.example.aghany_rai.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					
					return true;
				}
			}
			
			// When offline, the status is left unchanged and the method returns false.
			if (NetworkUtils.isConnected()) {
				// set status to queued
				cache.setStatus(uri, CacheStatus.QUEUED);
				// if it doesn't exist, create it
				new File(cache.getCachePath()).mkdirs();
				// create the file path for the download
				String filepath = cache.createFilePath(uri);
				// The path is stored before FileDownloader starts, and TO_PATH is read back from
				// the map, so the downloader writes where the map points.
				cache.setFilePath(uri, filepath);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.aghany_rai.extra.FROM_URI", uri);
				intent.putExtra("com.example.aghany_rai.extra.TO_PATH", cache.getFilePath(uri));
				intent.putExtra("com.example.aghany_rai.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.aghany_rai.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.example.aghany_rai.extra.OVERWRITE", false); // handled in this method
				ArrayList<String> badTypes = new ArrayList<String>();
				badTypes.add("text/html");
				intent.putStringArrayListExtra("com.example.aghany_rai.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				
				startService(intent);
				
				return true;
			} 
		}
		
		return false;
	}
	
	/**
	 * Delete a file from the cache
	 * 
	 * @param uri the URI of the file to delete
	 */
	public boolean deleteItem(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			// Deletion needs both a connection and a cached entry; otherwise it returns false with
			// no change. It returns true even when the stored path is empty and nothing is done.
			if (NetworkUtils.isConnected() && cache.isCached(uri)) {
				String filepath = cache.getFilePath(uri);
				// first check if it really exists
				if (filepath != null && filepath.length() > 0) {
					File file = new File(filepath);
					if (file.exists()) {
						// The file is removed by FileDeleteTask. The listener receives both the
						// uri and the path.
						new FileDeleteTask(new DeleteCompleteListener(this, uri, filepath))
							.execute(filepath);
					} else { // actually not cached
						// The file is already gone, so the entry is marked not cached. A later
						// download() then fetches it again.
						setCached(uri, false);
						setStatus(uri, CacheStatus.READY);
					}
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only a download in DOWNLOADING status is sent CANCEL. Any other status, including QUEUED, is
	 * left untouched.
	 */
	public void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheStatus status = cache.getStatus(uri);
	        if (status != CacheStatus.QUEUED) {
	        	if (status == CacheStatus.DOWNLOADING) {
					Intent intent =	new Intent("com.example.aghany_rai.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.example.aghany_rai.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Every AudioCache broadcast carries CATEGORY_DEFAULT. A receiving filter must list it,
	 * because every category on an intent must appear in the filter.
	 */
	final void broadcastDownloaded(String uri, String filepath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.FROM_URI", uri);
		intent.putExtra("com.example.aghany_rai.extra.TO_PATH", filepath);
		intent.putExtra("com.example.aghany_rai.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String uri, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.FROM_URI", uri);
		intent.putExtra("com.example.aghany_rai.extra.TO_PATH", filepath);
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name, and the uri goes under FILE rather than FROM_URI.
	 */
	final void broadcastStatusChange(String uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.STATUS", status.name());
		intent.putExtra("com.example.aghany_rai.extra.FILE", uri);
		sendBroadcast(intent);
	}

	/**
	 * 
	 * Broadcast that a cached file has been deleted.
	 * 
	 * @param uri the URI of the deleted file
	 * @param filepath the path of the deleted file
	 */
	final void broadcastDeleted(String uri, String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.FROM_URI", uri);
		intent.putExtra("com.example.aghany_rai.extra.TO_PATH", filepath);
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcast that saving or loading the cache was cancelled.
	 * 
	 * @param filename the cache file
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcast that the cache has been saved.
	 * 
	 * @param filename the cache file
	 */
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcast an error
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * All error broadcasts share the ERROR action and differ only in their extras. broadcastError
	 * sends an empty FILE and no message.
	 */
	final void broadcastErrorMessage(String filename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.aghany_rai.extra.FILE", filename);
		sendBroadcast(intent);
	}
	
	final void broadcastFileError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.example.aghany_rai.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.FILE", file);
		sendBroadcast(intent);
	}
}
