/*
 * Checks AudioCacheService through AudioCacheHost. Each test binds a fresh service, drives it by
 * steps or direct calls, and compares the lines from take with the expected broadcast order. Entry
 * state is read back through the service's CacheStore methods, and exact rows through
 * AudioCacheMap.toFields on service.cache.
 */
package com.pelmedex.aghany_rai;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final AudioCacheHost host = new AudioCacheHost();
	private AudioCacheService service;
	
	@Before
	public void start() {
		service = host.start();
	}
	
	@Test
	public void startDoesNothingElseAndReceiversTakeDownloaderBroadcastsForKnownUris() {
		host.step("START");
		// START yields no broadcast at all.
		assertEquals(emptyList(), host.take());
		
		service.setStatus("u", CacheStatus.QUEUED);
		// A downloader DOWNLOADING for a known uri sets its status to DOWNLOADING and is passed on
		// as the service's own DOWNLOADING. One for an unknown uri is dropped and creates no
		// entry.
		for (String uri : asList("u", "unknown")) {
			host.app.sendBroadcast(new Intent("com.example.aghany_rai.FileDownloader.broadcast.DOWNLOADING")
					.putExtra("com.example.aghany_rai.extra.FROM_URI", uri)
					.putExtra("com.example.aghany_rai.extra.TO_PATH", "/p"));
		}
		host.settle();
		assertEquals(asList("AudioCache.broadcast.STATUS_CHANGE FILE=u STATUS=QUEUED",
				"AudioCache.broadcast.STATUS_CHANGE FILE=u STATUS=DOWNLOADING",
				"AudioCache.broadcast.DOWNLOADING FROM_URI=u TO_PATH=/p"), host.take());
		assertFalse(service.containsItem("unknown"));
	}
	
	@Test
	public void boundServiceUpdatesEntriesAndBroadcastsStatusChanges() {
		service.setStatus("u", CacheStatus.QUEUED);
		service.setProgressWithStatus("u", 40, CacheStatus.DOWNLOADING);
		host.settle();
		assertEquals(asList("AudioCache.broadcast.STATUS_CHANGE FILE=u STATUS=QUEUED",
				"AudioCache.broadcast.STATUS_CHANGE FILE=u STATUS=DOWNLOADING"), host.take());
		assertEquals(40, service.getItem("u").progress);
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus("u"));
		// Reads of an unknown uri answer with the defaults and add no entry.
		assertEquals(CacheStatus.NONE, service.getStatus("unknown"));
		assertEquals("", service.getFilePath("unknown"));
		
		host.step("SAVE_CACHE FILENAME=a.dat");
		// After a save and a load the service holds a map rebuilt from the file, which carries no
		// listener. The READY change below shows that one is attached again.
		host.step("LOAD_CACHE FILENAME=a.dat");
		host.take();
		service.setStatus("u", CacheStatus.READY);
		host.settle();
		assertEquals(asList("AudioCache.broadcast.STATUS_CHANGE FILE=u STATUS=READY"), host.take());
	}
	
	@Test
	public void parcelKeepsEveryEntry() {
		AudioCacheMap cache = new AudioCacheMap();
		cache.setCached("a", true);
		cache.setFilePath("a", "/a");
		cache.setProgressWithStatus("a", 100, CacheStatus.DOWNLOADED);
		cache.setStatus("b", CacheStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		
		AudioCacheMap read = AudioCacheMap.CREATOR.createFromParcel(parcel);
		for (String uri : asList("a", "b")) {
			assertArrayEquals(cache.toFields(uri), read.toFields(uri));
		}
	}
	
	@Test
	public void saveWritesTheNamedOrDefaultFileAndReportsAFailedWrite() {
		host.step("SAVE_CACHE FILENAME=a.dat");
		host.step("SAVE_CACHE");
		host.step("SAVE_CACHE FILENAME=no/such.dat");
		// The second save uses the default name. The third fails because its name holds a path
		// separator, and the service's ERROR carries an empty FILE.
		assertEquals(asList("AudioCache.broadcast.SAVED FILENAME=a.dat",
				"AudioCache.broadcast.SAVED FILENAME=com.example.aghany_rai_cache.dat",
				"AudioCache.broadcast.ERROR FILE="), host.take());
		assertTrue(host.app.getFileStreamPath("a.dat").exists());
		assertTrue(host.app.getFileStreamPath("com.example.aghany_rai_cache.dat").exists());
	}
	
	@Test
	public void loadReplacesTheMapWithEveryEntryOfTheFile() {
		service.setCached("u", true);
		service.setFilePath("u", "/u");
		service.setProgressWithStatus("u", 70, CacheStatus.DOWNLOADED);
		// The row is taken before the save so that the later ERROR status and the new entry v can
		// be told apart after loading.
		String[] saved = ((AudioCacheMap) service.cache).toFields("u");
		host.step("SAVE_CACHE FILENAME=a.dat");
		service.setStatus("u", CacheStatus.ERROR);
		service.setStatus("v", CacheStatus.QUEUED);
		host.settle();
		host.take();
		
		host.step("LOAD_CACHE FILENAME=a.dat");
		assertEquals(asList("AudioCache.broadcast.LOADED FILENAME=a.dat"), host.take());
		// Loading replaces the map rather than merging into it, so v is gone and u has its saved
		// row again.
		assertArrayEquals(saved, ((AudioCacheMap) service.cache).toFields("u"));
		assertFalse(service.containsItem("v"));
		
		host.step("LOAD_CACHE FILENAME=missing.dat");
		// A failed load keeps the current map, so u is still DOWNLOADED.
		assertEquals(asList("AudioCache.broadcast.ERROR FILE="), host.take());
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus("u"));
	}
	
	@Test
	public void requestLoadSavesTheLoadedFileFirstAndSkipsTheLoadedOne() {
		service.setStatus("a", CacheStatus.READY);
		host.step("SAVE_CACHE FILENAME=a.dat");
		service.setStatus("b", CacheStatus.READY);
		host.step("SAVE_CACHE FILENAME=b.dat");
		// Loads a.dat, which drops b from memory although b.dat holds it.
		host.step("requestLoad a.dat");
		assertFalse(service.containsItem("b"));
		host.take();
		
		// Switching files first saves the loaded a.dat, then loads b.dat. Asking again for the
		// file already loaded does nothing.
		host.step("requestLoad b.dat");
		assertEquals(asList("AudioCache.broadcast.SAVED FILENAME=a.dat",
				"AudioCache.broadcast.LOADED FILENAME=b.dat"), host.take());
		assertTrue(service.containsItem("b"));
		host.step("requestLoad b.dat");
		assertEquals(emptyList(), host.take());
	}
	
	@Test
	public void destroySavesTheLoadedMapToItsFile() {
		host.step("SAVE_CACHE FILENAME=a.dat");
		host.step("LOAD_CACHE FILENAME=a.dat");
		service.setStatus("u", CacheStatus.ERROR);
		host.settle();
		host.take();
		// Destroying the service saves to the name last loaded, a.dat, so a new host that loads it
		// sees u's ERROR status.
		host.stop();
		assertEquals(asList("AudioCacheSaver.broadcast.SAVED FILENAME=a.dat"), host.take());
		
		AudioCacheHost next = new AudioCacheHost();
		next.start().requestLoad("a.dat");
		next.settle();
		assertEquals(CacheStatus.ERROR, next.service.getStatus("u"));
	}
}
