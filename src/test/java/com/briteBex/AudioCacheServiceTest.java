/*
 * Robolectric tests of AudioCacheService against a local HTTP server that serves the body "audio"
 * for .mp3 paths and 404 for anything else. Each test resets static state and records local
 * broadcasts. It drives the service by calling onStartCommand directly. It runs the worker
 * services the app started by calling their onHandleIntent on the test thread, then idles the main
 * looper so that replies and broadcasts are delivered.
 */
package com.briteBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every extra key used in the intents and broadcasts.
	 */
	private static final String X = "com.briteBex.extra.";
	private static HttpServer server;
	/**
	 * Both URLs end in .mp3, so both return 200 with the five-byte body.
	 */
	private static String url, url2;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since the last reset, in arrival order.
	 */
	private final List<Intent> got = new ArrayList<>();

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, and the actual port is read back when url is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "audio".getBytes();
			boolean found = exchange.getRequestURI().getPath().endsWith(".mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of -1 tells HttpServer that the 404 has no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			exchange.getResponseBody().write(found ? body : new byte[0]);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		url2 = url.replace("a.mp3", "b.mp3");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	// as in a new process: no maps held, no receivers registered
	@Before
	public void newProcess() throws Exception {
		// Nulling the service's static cacheMaps and the LocalBroadcastManager singleton gives
		// each test an empty map set and a fresh bus, so receivers registered in earlier tests no
		// longer receive anything.
		for (Field field : new Field[] {AudioCacheService.class.getDeclaredField("cacheMaps"),
				LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
		IntentFilter filter = new IntentFilter();
		// STATUS_CHANGE is not among these actions, so status broadcasts are never recorded.
		for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED".split(" ")) {
			filter.addAction("com.briteBex.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	/**
	 * Returns the first match, so an earlier broadcast of the same action shadows later ones until
	 * got is cleared.
	 */
	private Intent got(String action) {
		for (Intent intent : got) {
			if (intent.getAction().endsWith("." + action)) {
				return intent;
			}
		}
		return null;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 polls of 10 ms, about five seconds. On timeout it returns silently and
		// leaves the following assertion to report the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	private AudioCacheService start() {
		// Only create runs here, since command calls onStartCommand directly.
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@SuppressWarnings("unchecked")
	private static AudioCacheService bound(AudioCacheService service) {
		// The binder hands back the same instance, so calls through it act as a bound client's
		// would.
		return ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
	}

	private static Intent action(String action) {
		return new Intent("com.briteBex.AudioCache.action." + action);
	}

	private static Intent download(String uri) {
		return action("DOWNLOAD").putExtra(X + "FROM_URI", uri);
	}

	private static void command(AudioCacheService service, Intent intent) {
		// Every command uses start id 1, and idling the looper delivers anything the service
		// posted.
		service.onStartCommand(intent, 0, 1);
		ShadowLooper.idleMainLooper();
	}

	// the next intent the app started for a service of that class, or null
	private Intent next(Class<?> cls) {
		Intent intent;
		// Intents started for other classes are consumed and skipped.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	// runs the service on the next intent started for it, as its worker thread would
	private <T extends IntentService> Intent run(Class<T> cls) throws Exception {
		Intent intent = next(cls);
		// A fresh instance is built for each intent and handles it synchronously, in place of the
		// worker thread. It is destroyed afterwards, and the looper is idled to deliver its
		// broadcasts.
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
		Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(controller.get(), intent);
		controller.destroy();
		ShadowLooper.idleMainLooper();
		return intent;
	}

	private AudioCacheService downloaded(String uri) throws Exception {
		AudioCacheService service = start();
		command(service, download(uri));
		run(FileDownloader.class);
		return service;
	}

	@Test
	public void downloadsOnceAndNotOffline() throws Exception {
		AudioCacheService service = start();
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		command(service, download(url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
		run(FileDownloader.class);
		String path = got("DOWNLOADED").getStringExtra(X + "TO_PATH");
		assertEquals("audio", new String(Files.readAllBytes(new File(path).toPath())));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
		assertTrue(service.contains(url));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

		command(service, download(url));
		assertEquals(path, got("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertNull(next(FileDownloader.class));

		// A null active network makes the connectivity check report no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		command(service, download(url2));
		assertNull(next(FileDownloader.class));
		assertFalse(service.isTracked(url2));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelsQueuedDownloadAndReportsFailure() throws Exception {
		AudioCacheService service = start();
		command(service, download(url));
		bound(service).cancelDownload(url);
		Intent download = next(FileDownloader.class), cancel = next(FileDownloader.class);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// The cancel goes to onStartCommand while the download intent is still unhandled.
		downloader.onStartCommand(cancel, 0, 2);
		// the worker reaches the queued download after the cancel, then the cancel itself
		downloader.onHandleIntent(download);
		downloader.onHandleIntent(cancel);
		ShadowLooper.idleMainLooper();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);

		// This path lacks .mp3, so the server answers 404. The error broadcast names the URI in
		// FILE, which is the extra Downloads matches failures on.
		String missing = url.replace("a.mp3", "missing");
		command(service, download(missing));
		run(FileDownloader.class);
		Intent error = got("ERROR");
		assertEquals(missing, error.getStringExtra(X + "FILE"));
		assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").startsWith("HTTP 404"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
	}

	@Test
	public void deletesStoredFile() throws Exception {
		// Deletion finishes asynchronously, hence the await. The entry stays tracked after its
		// file is gone.
		AudioCacheService service = downloaded(url);
		String path = service.getFilePath(url);
		command(service, action("DELETE").putExtra(X + "FROM_URI", url));
		await(() -> got("DELETED") != null);
		assertEquals(path, got("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertTrue(service.isTracked(url));
		assertFalse(service.contains(url));
	}

	@Test
	public void savesSwitchesAndLoads() throws Exception {
		// Saves to file "a", then in a fresh process switches to "a" and loads it. It then reloads
		// the current file with a bare LOAD_CACHE.
		AudioCacheService service = start();
		command(service, download(url));
		command(service, action("SAVE_CACHE").putExtra(X + "FILENAME", "a"));
		run(AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath("a").exists());

		// Clears the static maps, so the next service starts as if in a new process.
		newProcess();
		service = start();
		service.setStatus(url2, CacheItem.Status.READY);
		bound(service).switchFile("a");
		run(AudioCacheLoader.class);
		assertEquals("a", got("LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(service.isTracked(url));
		// entries tracked before the first file are merged into it
		assertTrue(service.isTracked(url2));
		got.clear();
		// With no FILENAME, the loader is started for the file switched to last, "a".
		command(service, action("LOAD_CACHE"));
		assertEquals("a", run(AudioCacheLoader.class).getStringExtra(X + "FILENAME"));
		assertNotNull(got("LOADED"));
		assertTrue(service.isTracked(url));

		service = start();
		command(service, action("SAVE_CACHE"));
		command(service, action("LOAD_CACHE"));
		// On this new instance, SAVE_CACHE and LOAD_CACHE without a FILENAME start no worker.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void mergesAndDeletesOtherFileOnce() throws Exception {
		AudioCacheService service = start();
		AudioCacheService bound = bound(service);
		command(service, download(url2));
		command(service, action("SAVE_CACHE").putExtra(X + "FILENAME", "b"));
		run(AudioCacheSaver.class);
		bound.switchFile("a");
		run(AudioCacheLoader.class);
		command(service, download(url));
		bound.mergeAndDeleteLoad("b");
		run(AudioCacheLoader.class);
		assertTrue(service.isTracked(url));
		assertTrue(service.isTracked(url2));
		await(() -> !app.getFileStreamPath("b").exists());
		assertFalse(app.getFileStreamPath("b").exists());
		bound.mergeAndDeleteLoad("b");
		assertNull(next(AudioCacheLoader.class));
	}

	@Test
	public void updaterWritesResultForOtherFile() throws Exception {
		AudioCacheService service = start();
		AudioCacheService bound = bound(service);
		bound.switchFile("a");
		command(service, download(url));
		command(service, download(url.replace("a.mp3", "missing")));
		bound.switchFile("b");
		run(FileDownloader.class);
		run(FileDownloader.class);
		run(AudioCacheUpdater.class);
		assertEquals(url, got("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		assertTrue(AudioCacheLoader.read(app, "a").isStored(url));
		assertFalse(service.isTracked(url));
		// the failed download of the file left still releases the foreground
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void changeBeforeSavedReplyIsSavedLater() throws Exception {
		AudioCacheService service = start();
		service.setStatus(url, CacheItem.Status.READY);
		command(service, action("SAVE_CACHE").putExtra(X + "FILENAME", "a"));
		Intent save = next(AudioCacheSaver.class);
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		Thread.sleep(2);
		service.setStatus(url2, CacheItem.Status.READY);
		Thread.sleep(2);
		ShadowLooper.idleMainLooper();
		command(service, action("SAVE_CACHE").putExtra(X + "FILENAME", "a").putExtra(X + "ONLY_IF_CHANGED", true));
		assertNotNull(next(AudioCacheSaver.class));
	}

	@Test
	public void dropsOldestPastCapacity() throws Exception {
		AudioCacheService service = downloaded(url);
		String path = service.getFilePath(url);
		for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
			bound(service).setStatus("k" + i, CacheItem.Status.READY);
		}
		await(() -> got("DELETED") != null);
		assertEquals(url, got("DELETED").getStringExtra(X + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(service.isTracked(url));
	}
}
