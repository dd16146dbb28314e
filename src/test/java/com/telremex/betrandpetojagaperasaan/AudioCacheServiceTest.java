/*
 * Robolectric tests of AudioCacheService, driven by intents passed straight to onStartCommand and
 * by the AudioCacheApi taken from onBind, against a local HTTP server. A local broadcast receiver
 * records every broadcast, and heardNames reduces them to their action suffixes without
 * STATUS_CHANGE. The tests cover downloads, cache hits, refused and failed responses, cancelling,
 * deleting, saving and loading cache files, switching and merging cache files, eviction and the
 * bound API. Each test clears heard before the step whose broadcasts it checks.
 */
package com.telremex.betrandpetojagaperasaan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.telremex.betrandpetojagaperasaan.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.telremex.betrandpetojagaperasaan.";
	/**
	 * Twenty thousand zero bytes. The server sends the first 8192, flushes, then sends the rest,
	 * so slow.mp3 can be held partway with a partial file on disk.
	 */
	private static final byte[] SONG = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	/**
	 * Holds the second half of slow.mp3 for up to ten seconds. It is released by the cancel test
	 * or by tearDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private AudioCacheApi api;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port, which url() reads back. The cached thread pool keeps a held
		// slow response from blocking other requests.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// missing.mp3 gets a 404 with no body, since -1 means a zero-length response.
			if (path.endsWith("missing.mp3")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// page.mp3 and the root path are served as HTML, which the service is expected to
				// refuse; every other path is served as audio/mpeg.
				exchange.getResponseHeaders().add("Content-Type", path.endsWith("page.mp3") || path.equals("/") ? "text/html; charset=utf-8" : "audio/mpeg");
				exchange.sendResponseHeaders(200, SONG.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(SONG, 0, 8192);
					out.flush();
					if (path.endsWith("slow.mp3")) {
						release.await(10, TimeUnit.SECONDS);
					}
					out.write(SONG, 8192, SONG.length - 8192);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// Each broadcast action is the package prefix plus AudioCache.broadcast. plus the name.
		// Adding the default category lets broadcasts that carry it still match.
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startService();
	}

	@SuppressWarnings("unchecked")
	private void startService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// onBind is called directly rather than through bindService, and the returned binder hands
		// over the API object.
		api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	@After
	public void tearDown() {
		// Frees any server thread still holding slow.mp3 before the receiver is removed and the
		// service and server stop.
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private int command(String action, String extra, String value) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
		if (extra != null) {
			intent.putExtra(PREFIX + "extra." + extra, value);
		}
		// Calls onStartCommand with start id 1 and returns its result. Extra names are the package
		// prefix plus extra. plus the name.
		return service.onStartCommand(intent, 0, 1);
	}

	private List<String> heardNames() {
		List<String> names = new ArrayList<>();
		for (Intent intent : heard) {
			// Keeps the text after the last dot, so ...AudioCache.broadcast.SAVED becomes SAVED.
			// STATUS_CHANGE entries are then dropped so the list holds only outcome broadcasts.
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		names.removeIf("STATUS_CHANGE"::equals);
		return names;
	}

	private String download(String name) throws Exception {
		// Clearing first means heardNames shows only this download's broadcasts.
		heard.clear();
		command("DOWNLOAD", "FROM_URI", url(name));
		Host.runStartedServices();
		return url(name);
	}

	private static AudioCacheMap mapWith(String key) {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus(key, Status.DOWNLOADED);
		map.setAvailable(key, true);
		return map;
	}

	@Test
	public void startCreatesTheNotificationChannel() {
		// 2 is Service.START_NOT_STICKY.
		assertEquals(2, command("START", null, null));
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
	}

	@Test
	public void downloadCachesTheFileAndSavesTheCache() throws Exception {
		api.selectFile("downloads");
		Host.runStartedServices();
		String uri = download("song.mp3");
		assertTrue(api.isDownloaded(uri));
		assertEquals(Status.DOWNLOADED, api.getCacheItem(uri).status);
		assertArrayEquals(SONG, Files.readAllBytes(new File(api.getFilePath(uri)).toPath()));
		// SAVED follows DOWNLOADED because a cache file was selected beforehand, and the saved
		// file must list the URI as downloaded.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), heardNames());
		assertTrue(AudioCacheLoader.read(app, "downloads").isDownloaded(uri));
	}

	@Test
	public void cachedUriAnswersAlreadyInCacheOnlyWhileItsFileExists() throws Exception {
		String uri = download("again.mp3");
		// Downloading a cached URI again only broadcasts ALREADY_IN_CACHE. Once its file is
		// deleted, the URI is fetched again and the service leaves the foreground.
		download("again.mp3");
		assertEquals(List.of("ALREADY_IN_CACHE"), heardNames());
		new File(api.getFilePath(uri)).delete();
		download("again.mp3");
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), heardNames());
		assertTrue(new File(api.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedAndFailedDownloadsEndInError() throws Exception {
		// The empty name asks for the root path, which is served as HTML like page.mp3, so only
		// missing.mp3 errors without a refused-content-type message.
		for (String name : new String[] {"page.mp3", "missing.mp3", ""}) {
			String uri = download(name);
			// Even after a failure the item's path lies in the cache directory, but no file is
			// left there.
			assertEquals(api.getCacheDirectory(), new File(api.getFilePath(uri)).getParent());
			assertEquals(List.of("ERROR"), heardNames());
			assertEquals(!name.startsWith("missing"), heard.stream().filter(intent -> intent.getAction().endsWith("ERROR")).findFirst().get().getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("Refused content type"));
			assertEquals(Status.ERROR, api.getCacheItem(uri).status);
			assertFalse(api.isDownloaded(uri));
			assertFalse(new File(api.getFilePath(uri)).exists());
		}
	}

	@Test
	public void cancelDownloadStopsTheDownloader() throws Exception {
		command("DOWNLOAD", "FROM_URI", url("slow.mp3"));
		// The download is run from the queued intent, and the test waits until the item is
		// DOWNLOADING with its temp file present.
		ServiceController<?> downloader = Host.start(shadowOf(app).getNextStartedService());
		Host.waitFor(() -> api.getCacheItem(url("slow.mp3")).status == Status.DOWNLOADING);
		assertTrue(new File(api.getTempPath(url("slow.mp3"))).exists());
		api.cancelDownload(url("slow.mp3"));
		// cancelDownload queues a further intent, which is handed to the same downloader
		// controller with start id 2. Only then is the stalled response released.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		release.countDown();
		Host.waitFor(() -> api.getCacheItem(url("slow.mp3")).status == Status.CANCELLED);
		assertFalse(api.isDownloaded(url("slow.mp3")));
		// Neither the .part file beside the target nor the target itself may remain.
		assertFalse(new File(api.getFilePath(url("slow.mp3")) + ".part").exists());
		assertFalse(new File(api.getFilePath(url("slow.mp3"))).exists());
	}

	@Test
	public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
		String uri = download("gone.mp3");
		heard.clear();
		command("DELETE", "FROM_URI", uri);
		Host.waitFor(() -> heardNames().contains("DELETED"));
		assertFalse(new File(api.getFilePath(uri)).exists());
		// Deleting keeps the entry but sets it back to READY.
		assertEquals(Status.READY, api.getCacheItem(uri).status);
		assertFalse(api.isDownloaded(uri));
	}

	@Test
	public void savedCacheIsLoadedBackAndAMissingFileIsAnError() throws Exception {
		api.setStatus("http://localhost/kept.mp3", Status.DOWNLOADED);
		api.setAvailable("http://localhost/kept.mp3", true);
		command("SAVE_CACHE", "FILENAME", "saved");
		Host.start(shadowOf(app).getNextStartedService());
		Host.idleWorkers();
		// Changed after the saver wrote, before its SAVED arrives: a save only if changed takes it.
		Thread.sleep(2);
		api.setStatus("http://localhost/later.mp3", Status.QUEUED);
		Host.idle();
		assertEquals(List.of("SAVED"), heardNames());
		Intent again = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved");
		// ONLY_IF_CHANGED is added to the same SAVE_CACHE intent, and the saved file must then
		// hold later.mp3.
		service.onStartCommand(again.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
		Host.runStartedServices();
		assertTrue(AudioCacheLoader.read(app, "saved").contains("http://localhost/later.mp3"));
		// A new service in a new process: nothing registered.
		controller.destroy();
		// registerCacheMap is static, so its registration outlives the destroyed service and is
		// cleared here by hand.
		AudioCacheService.registerCacheMap("saved", null);
		startService();
		heard.clear();
		// Both LOAD_CACHE and selectFile name saved, yet only one LOADED is expected.
		command("LOAD_CACHE", "FILENAME", "saved");
		api.selectFile("saved");
		Host.runStartedServices();
		assertEquals(List.of("LOADED"), heardNames());
		assertTrue(api.isDownloaded("http://localhost/kept.mp3"));
		heard.clear();
		// A file that was never written yields ERROR instead of LOADED.
		command("LOAD_CACHE", "FILENAME", "never-saved");
		Host.runStartedServices();
		assertEquals(List.of("ERROR"), heardNames());
	}

	@Test
	public void selectFileSavesTheOldCacheAndLoadsTheNewOne() throws Exception {
		// second is written beforehand. Switching from first to second must save first's change to
		// its file, then replace the entries in memory with second's.
		AudioCacheSaver.write(app, "second", mapWith("http://localhost/second.mp3"));
		api.selectFile("first");
		Host.runStartedServices();
		api.setStatus("http://localhost/first.mp3", Status.DOWNLOADED);
		api.selectFile("second");
		Host.runStartedServices();
		assertTrue(AudioCacheLoader.read(app, "first").contains("http://localhost/first.mp3"));
		assertTrue(api.isDownloaded("http://localhost/second.mp3"));
		assertFalse(api.containsKey("http://localhost/first.mp3"));
	}

	@Test
	public void loadAndMergeTakesInAnotherCacheFileAndDeletesIt() throws Exception {
		AudioCacheSaver.write(app, "old", mapWith("http://localhost/old.mp3"));
		api.selectFile("current");
		Host.runStartedServices();
		api.setStatus("http://localhost/current.mp3", Status.QUEUED);
		// The merge brings in old's downloaded entry and keeps current's own entry, then deletes
		// the old file. A second merge of the now missing file starts no service.
		api.loadAndMerge("old");
		Host.runStartedServices();
		assertTrue(api.isDownloaded("http://localhost/old.mp3"));
		assertTrue(api.containsKey("http://localhost/current.mp3"));
		Host.waitFor(() -> !app.getFileStreamPath("old").exists());
		api.loadAndMerge("old");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
		api.selectFile("earlier");
		Host.runStartedServices();
		command("DOWNLOAD", "FROM_URI", url("late.mp3"));
		// The download intent is taken while earlier is selected and run only after the switch to
		// later.
		Intent download = shadowOf(app).getNextStartedService();
		api.selectFile("later");
		Host.runStartedServices();
		heard.clear();
		Host.start(download);
		Host.runStartedServices();
		// Only the updater's result is broadcast; the later cache is then saved.
		assertEquals(List.of("DOWNLOADED", "SAVED"), heardNames());
		assertTrue(AudioCacheLoader.read(app, "earlier").isDownloaded(url("late.mp3")));
		assertFalse(api.isDownloaded(url("late.mp3")));
	}

	@Test
	public void evictionDeletesTheOldestFileOrReportsItCouldNot() throws Exception {
		// 0.mp3 has a real file. 1.mp3's path is made a non-empty directory, so deleting it fails.
		File oldest = new File(api.getFilePath("http://localhost/0.mp3"));
		oldest.getParentFile().mkdirs();
		oldest.createNewFile();
		api.setStatus("http://localhost/0.mp3", Status.DOWNLOADED);
		File stuck = new File(api.getFilePath("http://localhost/1.mp3"), "inside");
		stuck.mkdirs();
		api.setStatus("http://localhost/1.mp3", Status.DOWNLOADED);
		// Keys 0 through defaultCacheSize()+1 are two more than the cache holds, so the two oldest
		// keys, 0 and 1, are evicted.
		for (int i = 2; i <= AudioCacheService.defaultCacheSize() + 1; i++) {
			api.setStatus("http://localhost/" + i + ".mp3", Status.QUEUED);
		}
		Host.waitFor(() -> heardNames().size() == 2);
		// Eviction of 0 broadcasts DELETED. Eviction of 1 broadcasts ERROR with the
		// unable_to_delete_file text naming its path, since stuck.getParent() is that path.
		assertEquals(List.of("DELETED", "ERROR"), heardNames());
		assertFalse(oldest.exists());
		assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getParent()), heard.stream().filter(intent -> intent.getAction().endsWith("ERROR")).findFirst().get().getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertFalse(api.containsKey("http://localhost/0.mp3"));
	}

	@Test
	public void boundApiReadsAndChangesItems() throws Exception {
		String uri = "http://localhost/bound.mp3";
		assertFalse(api.containsKey(uri));
		api.setStatus(uri, Status.QUEUED);
		// Only QUEUED and DOWNLOADING change the status, so exactly two raw broadcasts are
		// expected, and the second carries the status name and the URI.
		api.setProgress2(uri, 10);
		api.setStatusWithProgress(uri, 50, Status.DOWNLOADING);
		api.setAvailable(uri, true);
		Host.waitFor(() -> heard.size() == 2);
		assertEquals("DOWNLOADING", heard.get(1).getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals(uri, heard.get(1).getStringExtra(PREFIX + "extra.FILE"));
		CacheItem item = api.getCacheItem(uri);
		assertEquals(50, item.progress);
		assertTrue(api.containsKey(uri) && api.isDownloaded(uri));
		// The file path is the URL's last segment inside the cache directory. The temp path stays
		// empty until a download has run, after which it starts with the file path.
		assertEquals(new File(api.getCacheDirectory(), "bound.mp3").getPath(), api.getFilePath(uri));
		assertEquals("", api.getTempPath(uri));
		download("temp.mp3");
		assertTrue(api.getTempPath(url("temp.mp3")).startsWith(api.getFilePath(url("temp.mp3"))));
	}
}
