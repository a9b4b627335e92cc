/*
 * Fetches one uri for each DOWNLOAD intent on the IntentService worker. The body streams into the
 * ".part" file, which is renamed to toPath only when the whole body has arrived, so a partial
 * download never sits at the final path. A CANCEL intent takes two routes: onStartCommand on the
 * main thread marks the uri at once, and the read loop checks that mark between reads. The queued
 * copy of the CANCEL later clears the mark. Every outcome is a broadcast built by result.
 */
package com.pelmedex.aghany_rai;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP, one download at a time, into TO_PATH's temporary file and moves it
 * to TO_PATH when complete. It broadcasts DOWNLOADING, DOWNLOADED, ERROR or CANCELLED, each with
 * FROM_URI. A CANCEL with FROM_URI stops that uri's running download.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.example.aghany_rai.FileDownloader.action.CANCEL";
	
	// the uris whose downloads are to stop, set as each CANCEL arrives
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL is acted on as it arrives, so that it reaches the running download. It is
		// queued too, to drop the mark once no download of that uri can still see it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.example.aghany_rai.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.example.aghany_rai.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The worker takes one intent at a time, so by now every download queued before this
			// CANCEL has finished, and one queued after it runs unmarked. A not-yet-begun download
			// of the uri queued ahead of the CANCEL can still see the mark.
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra("com.example.aghany_rai.extra.TO_PATH");
		File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept",
					intent.getStringExtra("com.example.aghany_rai.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Integer division keeps the hundreds digit. For example, 200 and 206 give 2 and pass,
			// 404 gives 4 and fails, and -1 for an answer that is not valid HTTP gives 0.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// the Content-Type less any parameters
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			List<String> badTypes =
					intent.getStringArrayListExtra("com.example.aghany_rai.extra.UNACCEPTABLE_MIME_TYPES");
			// "text/html; charset=utf-8" becomes "text/html", and a missing header becomes "null".
			// The match is exact and case-sensitive.
			if (badTypes != null && badTypes.contains(type)) {
				throw new IOException("Unacceptable type " + type);
			}
			
			// DOWNLOADING is sent only once the answer is accepted, so a refused answer produces
			// ERROR alone.
			Intent downloading = result("DOWNLOADING", fromUri);
			downloading.putExtra("com.example.aghany_rai.extra.TO_PATH", toPath);
			sendBroadcast(downloading);
			
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				// The mark is checked after each read returns, so a read that blocks delays the
				// cancel. A chunk read when the mark is seen is not written.
				for (int count = in.read(buffer); count != -1 && !cancelled.contains(fromUri); count = in.read(buffer)) {
					out.write(buffer, 0, count);
				}
			}
			// Both streams are closed by now. toPath is deleted as well, which removes any earlier
			// complete file there.
			if (cancelled.remove(fromUri)) {
				temp.delete();
				new File(toPath).delete();
				sendBroadcast(result("CANCELLED", fromUri));
				return;
			}
			if (!temp.renameTo(new File(toPath))) {
				throw new IOException("Cannot move " + temp + " to " + toPath);
			}
			
			Intent downloaded = result("DOWNLOADED", fromUri);
			downloaded.putExtra("com.example.aghany_rai.extra.TO_PATH", toPath);
			downloaded.putExtra("com.example.aghany_rai.extra.AUTOPLAY",
					intent.getBooleanExtra("com.example.aghany_rai.extra.AUTOPLAY", false));
			sendBroadcast(downloaded);
		} catch (IOException e) {
			// Same cleanup as a cancel. A null message is sent as the text "null".
			temp.delete();
			new File(toPath).delete();
			Intent error = result("ERROR", fromUri);
			error.putExtra("com.example.aghany_rai.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			sendBroadcast(error);
		}
	}
	
	private static Intent result(String broadcast, String fromUri) {
		Intent intent = new Intent("com.example.aghany_rai.FileDownloader.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.aghany_rai.extra.FROM_URI", fromUri);
		return intent;
	}
}
