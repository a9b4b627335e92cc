/*
 * Runs real downloads against an in-process HttpServer, going through AudioCacheService,
 * FileDownloader and the broadcasts between them, with AudioCacheHost playing the platform. The
 * server counts requests, so a file's text shows which request filled it, and requests.get() shows
 * whether a download used the network. The held path lets a test catch a download midway.
 */
package com.pelmedex.aghany_rai;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads through AudioCacheService from an HTTP server on 127.0.0.1 that answers each path with
 * the path and the request's number, as text/html for .html, with 404 for /missing.mp3, and holds
 * the rest of /held.mp3 until released.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private final AudioCacheHost host = new AudioCacheHost();
	private final AtomicInteger requests = new AtomicInteger();
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private AudioCacheService service;
	
	@Before
	public void start() throws IOException {
		// Port 0 asks for any free port, and the port actually bound goes into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The counter rises once per request, so a first request for /a.mp3 has the body
			// "/a.mp31", written twice as "/a.mp31/a.mp31".
			byte[] body = (path + requests.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 sends the body chunked, so the first half reaches the client before
			// the handler waits.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
				out.flush();
				if (path.equals("/held.mp3")) {
					// The headers and first half are flushed before this wait, so the download is
					// accepted and reading while the handler waits.
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(body);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		service = host.start();
	}
	
	@After
	public void stop() {
		// Releases any held answer so that its handler thread ends before the server stops.
		release.countDown();
		server.stop(0);
	}
	
	private String served(String uri) throws IOException {
		return new String(Files.readAllBytes(new File(service.getFilePath(uri)).toPath()), StandardCharsets.UTF_8);
	}
	
	@Test
	public void downloadFetchesIntoTheCacheOnceUnlessOverwritten() throws IOException {
		String a = base + "a.mp3";
		host.step("DOWNLOAD FROM_URI=" + a + " AUTOPLAY=true");
		String path = service.getFilePath(a);
		assertEquals(asList("AudioCache.broadcast.STATUS_CHANGE FILE=" + a + " STATUS=QUEUED",
				"AudioCache.broadcast.STATUS_CHANGE FILE=" + a + " STATUS=DOWNLOADING",
				"AudioCache.broadcast.DOWNLOADING FROM_URI=" + a + " TO_PATH=" + path,
				"AudioCache.broadcast.STATUS_CHANGE FILE=" + a + " STATUS=DOWNLOADED",
				"AudioCache.broadcast.DOWNLOADED AUTOPLAY=true FROM_URI=" + a + " TO_PATH=" + path),
				host.take());
		assertEquals("/a.mp31/a.mp31", served(a));
		assertTrue(service.isCached(a));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(a));
		
		String b = base + "b.mp3";
		host.step("DOWNLOAD FROM_URI=" + b);
		assertEquals("AudioCache.broadcast.DOWNLOADED AUTOPLAY=false FROM_URI=" + b + " TO_PATH="
				+ service.getFilePath(b), host.take().get(4));
		assertEquals("/b.mp32/b.mp32", served(b));
		
		host.step("DOWNLOAD FROM_URI=" + a);
		// A cached uri answers with ALREADY_IN_CACHE and makes no request, so the count stays 2.
		assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE AUTOPLAY=false FROM_URI=" + a + " TO_PATH=" + path,
				host.take().get(1));
		assertEquals(2, requests.get());
		
		host.step("DOWNLOAD FROM_URI=" + a + " OVERWRITE=true");
		// OVERWRITE forces a third request, and the rename leaves no .part file behind.
		assertEquals("/a.mp33/a.mp33", served(a));
		assertFalse(new File(service.getTempPath(a)).exists());
	}
	
	@Test
	public void downloadOfARefusedOrUnacceptableAnswerLeavesNoFile() {
		for (String uri : asList(base + "page.html", base + "missing.mp3")) {
			host.step("DOWNLOAD FROM_URI=" + uri);
			// page.html is answered with 200 but refused for its type, and missing.mp3 fails with
			// its 404. Both count as requests, and neither leaves a file at the path or a .part
			// file.
			assertTrue(host.take().contains("AudioCache.broadcast.STATUS_CHANGE FILE=" + uri + " STATUS=ERROR"));
			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			assertFalse(new File(service.getTempPath(uri)).exists());
		}
		// An empty FROM_URI produces no broadcast and no request.
		host.step("DOWNLOAD FROM_URI=");
		assertEquals(emptyList(), host.take());
		assertEquals(2, requests.get());
	}
	
	@Test
	public void cancelStopsTheRunningDownload() {
		String uri = base + "held.mp3";
		// Called directly so the test can hand the start, wait for DOWNLOADING, and then cancel
		// while the server holds back the rest of the body.
		service.download(uri, false, false);
		host.hand();
		host.idleUntil(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);
		service.cancelDownload(uri);
		// Hands the CANCEL to the running FileDownloader, whose onStartCommand marks the uri.
		// Releasing the server then lets the blocked read return and the loop see the mark.
		host.hand();
		release.countDown();
		host.settle();
		assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());
	}
	
	@Test
	public void deleteRemovesTheFileSoADownloadFetchesItAgain() throws IOException {
		String a = base + "a.mp3";
		host.step("DOWNLOAD FROM_URI=" + a);
		String path = service.getFilePath(a);
		host.take();
		host.step("DELETE FROM_URI=" + a);
		assertEquals(asList("AudioCache.broadcast.STATUS_CHANGE FILE=" + a + " STATUS=READY",
				"AudioCache.broadcast.DELETED FROM_URI=" + a + " TO_PATH=" + path), host.take());
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(a));
		
		host.step("DOWNLOAD FROM_URI=" + a);
		// The body ends in 2, so the delete made the download fetch the uri again.
		assertEquals("/a.mp32/a.mp32", served(a));
		host.take();
		// Deleting a uri that has no entry does nothing.
		host.step("DELETE FROM_URI=" + base + "other.mp3");
		assertEquals(emptyList(), host.take());
		
		// a file that can't be deleted: a folder that holds one
		service.setFilePath(a, new File(path).getParent());
		host.step("DELETE FROM_URI=" + a);
		// The ERROR carries DeleteCompleteListener's message, with the uri as FILE.
		assertEquals(asList("AudioCache.broadcast.ERROR ERROR_MESSAGE=Could not delete "
				+ new File(path).getParent() + " FILE=" + a), host.take());
	}
}
