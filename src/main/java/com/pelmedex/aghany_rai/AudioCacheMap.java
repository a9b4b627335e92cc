/*
 * Keeps each uri's CacheItem and is the store that the cache service edits, parcels to the saver
 * and gets back from the loader. Writes go through edit, which creates the entry on first use.
 * Reads go through getItem, which never adds one, so only a setter makes containsItem true.
 * setStatus is the only place that notifies the listener. toFields and putFields define the
 * five-field row that both the parcel and the save file use.
 */
package com.pelmedex.aghany_rai;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by uri. A setter creates the entry of an unknown uri; a getter of an unknown
 * uri answers as CacheItem.empty() does. The listener is told each new status and isn't parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	// a download is written here, beside its file path, until it is complete
	static final String TEMP_SUFFIX = ".part";
	
	/**
	 * A LinkedHashMap keeps entries in the order they were first set, so parcels and save files
	 * list them in that order and a reload rebuilds the same order.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * A map rebuilt from a parcel or a file starts with none, so its status changes go unreported
	 * until setListener is called.
	 */
	private CacheListener listener;
	
	private CacheItem edit(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}
	
	private void statusChanged(String uri, CacheStatus status) {
		if (listener != null) {
			listener.onStatusChange(uri, status);
		}
	}
	
	@Override
	public void setCached(String uri, boolean value) {
		edit(uri).cached = value;
	}

	@Override
	public void setFilePath(String uri, String filepath) {
		edit(uri).filePath = filepath;
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		edit(uri).status = status;
		statusChanged(uri, status);
	}

	@Override
	public void setProgress(String uri, int progress) {
		edit(uri).progress = progress;
	}

	@Override
	public void setProgressWithStatus(String uri, int progress, CacheStatus status) {
		// Progress is stored before setStatus fires the listener, so a listener that reads the
		// entry sees the new progress.
		edit(uri).progress = progress;
		setStatus(uri, status);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public String getTempPath(String uri) {
		// For a uri with no entry the path is "", so the result is just ".part".
		return getFilePath(uri) + TEMP_SUFFIX;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.pelmedex.aghany_rai/cache").getPath();
	}

	@Override
	public boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public void setListener(CacheListener cacheListener) {
		listener = cacheListener;
	}

	/**
	 * A file in the cache folder named from the uri: the same for one uri, different for two.
	 */
	@Override
	public String createFilePath(String uri) {
		return new File(getCachePath(),
				UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}
	
	/**
	 * One entry as the fields that a Parcel and a saved cache file hold.
	 */
	String[] toFields(String uri) {
		CacheItem item = getItem(uri);
		// Example: an entry for "a" cached at "/a" with DOWNLOADED and 100 gives {"a", "true",
		// "/a", "DOWNLOADED", "100"}. putFields reads the same indexes, so the two must change
		// together.
		return new String[] { uri, String.valueOf(item.cached), item.filePath, item.status.name(),
				String.valueOf(item.progress) };
	}
	
	/**
	 * Puts the entry that toFields gave.
	 */
	void putFields(String[] fields) {
		// The entry is created before the fields are parsed, so a bad status name or progress
		// throws after the earlier fields are already set.
		CacheItem item = edit(fields[0]);
		item.cached = Boolean.parseBoolean(fields[1]);
		item.filePath = fields[2];
		item.status = CacheStatus.valueOf(fields[3]);
		item.progress = Integer.parseInt(fields[4]);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count comes first so that createFromParcel knows how many arrays to read back in the
		// same order.
		dest.writeInt(items.size());
		for (String uri : items.keySet()) {
			dest.writeStringArray(toFields(uri));
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap cache = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				cache.putFields(source.createStringArray());
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
