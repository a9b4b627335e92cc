/*
 * Turns a parcelled AudioCacheMap back into a save file on the IntentService worker thread. It
 * writes one toFields row per line, in the map's insertion order, and AudioCacheLoader reads the
 * file back line by line.
 */
package com.pelmedex.aghany_rai;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap under AUDIO_CACHE to the app's private file named by FILENAME, one
 * entry a line with its fields split by tabs, and broadcasts SAVED, or ERROR when the write fails,
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheMap cache = intent.getParcelableExtra("com.example.aghany_rai.extra.AUDIO_CACHE");
		String filename = intent.getStringExtra("com.example.aghany_rai.extra.FILENAME");
		Intent result = new Intent("com.example.aghany_rai.AudioCacheSaver.broadcast.SAVED");
		
		// MODE_PRIVATE replaces any earlier file of that name. A name with a path separator, such
		// as "no/such.dat", makes openFileOutput throw IllegalArgumentException, which is reported
		// as ERROR.
		try (Writer out = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE),
				StandardCharsets.UTF_8)) {
			for (String uri : cache.items.keySet()) {
				out.write(TextUtils.join("\t", cache.toFields(uri)) + "\n");
			}
		} catch (IOException | IllegalArgumentException e) {
			result.setAction("com.example.aghany_rai.AudioCacheSaver.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.aghany_rai.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
