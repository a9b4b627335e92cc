/*
 * Rebuilds an AudioCacheMap from a tab-separated save file on the IntentService worker thread and
 * reports the outcome by broadcast. Each line goes through AudioCacheMap.putFields, the inverse of
 * the toFields rows that AudioCacheSaver writes.
 */
package com.pelmedex.aghany_rai;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file named by FILENAME, as AudioCacheSaver wrote it, and broadcasts
 * LOADED with FILENAME and the map under AUDIO_CACHE, or ERROR with FILENAME when the file is
 * missing or can't be read.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
		Intent result = new Intent("com.example.aghany_rai.AudioCacheLoader.broadcast.LOADED");
		
		try (BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput(filename),
				StandardCharsets.UTF_8))) {
			AudioCacheMap cache = new AudioCacheMap();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// A limit of -1 keeps empty fields, so "u\tfalse\t\tNONE\t0" still yields five
				// fields with an empty path. An empty line yields one field, and putFields then
				// fails on index 1.
				cache.putFields(line.split("\t", -1));
			}
			// The map is attached only after every line has parsed, so a failed read never sends a
			// partial map.
			result.putExtra("com.example.aghany_rai.extra.AUDIO_CACHE", cache);
		} catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
			// Reached for a missing file, a line with fewer than five fields, an unknown status
			// name or a progress that is not a number.
			result.setAction("com.example.aghany_rai.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.aghany_rai.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
